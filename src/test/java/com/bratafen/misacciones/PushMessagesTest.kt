/*
 * Drives MyFcmService's onMessageReceived with data payloads and checks what it leaves behind in
 * shared preferences, the DAO, Robolectric's shadow NotificationManager and the subscribed topics.
 * Each test starts from freshDatabaseAndBackend, seeds holdings or preferences, pushes one payload
 * through push, then polls with waitFor until the effect shows. Notifications are looked up by id:
 * 1 for stops on canal1, 2 for sync on canal3, and 11 onward for messages on canal2_1. The token,
 * topic and channel tests go through launch, which opens ActivityIni as if from a canal2_1 tap.
 */
package com.bratafen.misacciones

import android.app.Notification
import android.app.NotificationManager
import app.coins.NotificationHelper
import app.coins.SymbolRecord
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Locale

/** Push messages delivered to MyFcmService (built by Robolectric), the token, topics and channels. */
@RunWith(RobolectricTestRunner::class)
class PushMessagesTest {
    @Before
    fun setUp() = freshDatabaseAndBackend()

    @Test
    fun fechoraStoresQuotesAndNotifiesCrossedStopsOnce() {
        // holdFunds is needed first: a quote only counts for holdings that are already stored with
        // stops.
        holdFunds()
        // Parsed below with the default locale, so the expected millis follow the test machine's
        // time zone.
        val fechora = "2024-05-02T10:30"
        val quotes = arrayOf("fechora" to fechora, "FIMA PREMIUM A" to "50|0.1|1714608000|8",
            "SBS AHORRO PESOS A" to "25|0.2|1714608000|8", "FONDO X" to "50|0|1714608000|8",
            "USD_APP" to "1010.5|1050|1714680000|5", "MERVAL" to "1385000|1.75|1714680000|1")
        push(*quotes)
        // The notification is posted last, so once it exists the preferences and prices checked
        // below have been written.
        waitFor { notification(1) != null }
        assertEquals(SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault()).parse(fechora)!!.time, prefs.getLong("fechora", 0))
        assertEquals("1010.5|1050|1714680000|5", prefs.getString("USD_APP", ""))
        // Only the first pipe field of MERVAL is kept, with a fixed prefix: 1385000 becomes "S&P
        // MERV: 1385000".
        assertEquals("S&P MERV: 1385000", prefs.getString("merv", ""))
        // SBS AHORRO PESOS A has sl 0, so only the two holdings with a stop loss come back, each
        // priced at the pushed 50.
        assertEquals(mapOf("FIMA PREMIUM A" to 50.0, "FONDO X" to 50.0),
            io { dao.getOpenWithStopLoss() }.associate { it.simbolo to it.currentPrice })

        val n = notification(1)!!
        assertEquals("canal1", n.channelId)
        // 50 is at or under FIMA's stop loss 52, and 25 is at or over SBS's stop gain 22. FONDO X,
        // with 50 between 10 and 100, is left out. Lines use the SymbolRecord names, not the
        // symbols.
        assertEquals("Stop loss:\nFIMA Premium Clase A: bajó a 52.0\nStop gain:\nSBS Ahorro Pesos Clase A: subió a 22.0\n",
            n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        val tap = shadowOf(n.contentIntent).savedIntent
        // 8 and 3 equal the type and cartera given to the FIMA holding in holdFunds.
        assertEquals(listOf("canal1", 8, 3), listOf(tap.getStringExtra(FROM), tap.getIntExtra(DATA1, 0), tap.getIntExtra(DATA2, 0)))
        // Reread on every call, so the second check sees rows as they are after the repeat push.
        val flags = { io { dao.getAllItems() }.associate { it.simbolo to listOf(it.sla, it.sga) } }
        val notified = mapOf("FIMA PREMIUM A" to listOf(true, false), "SBS AHORRO PESOS A" to listOf(false, true),
            "FONDO X" to listOf(false, false))
        assertEquals(notified, flags())

        // Same quotes again: the sla and sga flags are already set, so no holding is newly
        // crossed.
        push(*quotes)
        // The repeat push takes down the earlier stop notification rather than leaving it. The
        // settle then gives a late re-post time to appear.
        waitFor { notification(1) == null }
        settle(200)
        assertNull("not repeated", notification(1))
        assertEquals(notified, flags())
    }

    @Test
    fun fechoraWithStopAlertsOffNotifiesNothing() {
        holdFunds()
        // commit, not apply, so the service reads the change at once.
        prefs.edit().putBoolean(app.getString(R.string.pref_key_alertas_stops), false).commit()
        // An older canal1 notification, which the push is expected to withdraw even with stop
        // alerts off.
        NotificationHelper.showNotification("t", "old stop", null, "canal1", null, null)
        push("fechora" to "2024-05-02T10:30", "FIMA PREMIUM A" to "50|0.1|1714608000|8")
        waitFor { notification(1) == null }
        // The quote is still saved as a price row, but no holding is flagged.
        assertEquals(1, io { dao.countPrices("FIMA PREMIUM A", 8) })
        assertTrue(io { dao.getAllItems() }.none { it.sla || it.sga })
    }

    @Test
    fun sincrShowsImportNotificationWhoseActionImportsAtOnce() {
        // ROW10 travels through both intents unchanged, and "como" only through the tap.
        push("sincr" to "1", "como" to "E", "r1" to ROW10)
        waitFor { notification(2) != null }
        val n = notification(2)!!
        assertEquals("canal3", n.channelId)
        assertEquals(app.getString(R.string.notif_sincr), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(app.getString(R.string.msg_sincr, app.getString(R.string.msg_sincr_elim)),
            n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        val tap = shadowOf(n.contentIntent).savedIntent
        // The tap opens the app without importing (DATA1 false). The "sincr" key is not copied,
        // but r1 and "como" are.
        assertEquals(listOf("canal3", false, ROW10, "E"),
            listOf(tap.getStringExtra(FROM), tap.getBooleanExtra(DATA1, false), tap.getStringExtra("r1"), tap.getStringExtra("como")))
        assertFalse(tap.hasExtra("sincr"))
        val action = n.actions.single()
        assertEquals(app.getString(R.string.btn_import), action.title.toString())
        val import = shadowOf(action.actionIntent).savedIntent
        // The action button carries the same row with DATA1 true, which makes ActivityIni import
        // immediately.
        assertEquals(listOf("canal3", true, ROW10), listOf(import.getStringExtra(FROM), import.getBooleanExtra(DATA1, false), import.getStringExtra("r1")))

        Robolectric.buildActivity(ActivityIni::class.java, import).setup()
        waitFor { io { dao.getAllItems() }.map { it.simbolo } == listOf("AAPL") }
        // Importing also cancels the sync notification.
        assertNull("sync notification withdrawn", notification(2))
    }

    @Test
    fun alertNotificationTapShowsItsOwnMessage() {
        // Each alert gets a new id, 11 then 12, so the second does not replace the first.
        push("alert" to "Hoy el mercado cierra a las 14")
        waitFor { notification(11) != null }
        push("alert" to "Nuevo panel disponible")
        waitFor { notification(12) != null }
        val first = notification(11)!!
        assertEquals("canal2_1", first.channelId)
        assertEquals("Hoy el mercado cierra a las 14", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val tap = shadowOf(first.contentIntent).savedIntent
        assertEquals("canal2_1", tap.getStringExtra(FROM))
        // Opening ActivityIni from the first notification's tap must show the first text, not the
        // latest one.
        val ini = Robolectric.buildActivity(ActivityIni::class.java, tap).setup().get()
        assertEquals("Hoy el mercado cierra a las 14", ini.shownDialog().message)
    }

    @Test
    fun adsFreeExpiryIsStoredAndNotifiedOnlyWithAMessage() {
        // One day ahead of now.
        val until = System.currentTimeMillis() + 86_400_000L
        push("ads_free_caduca" to until.toString())
        waitFor { prefs.getLong("pac", 0) == until }
        // "mañana" is not a number, so "pac" keeps the first value and the message is dropped with
        // it.
        push("ads_free_caduca" to "mañana", "ads_free_msj" to "x")
        settle(300)
        assertEquals(until, prefs.getLong("pac", 0))
        // Covers both pushes: the first had no "ads_free_msj", the second a bad date.
        assertTrue("silent without a message, none for a bad date", shadowOf(nm).allNotifications.isEmpty())

        push("ads_free_caduca" to (until + 1).toString(), "ads_free_msj" to "Tu período sin anuncios vence mañana")
        waitFor { notification(11) != null }
        // A valid date with a message both updates "pac" and posts a canal2_1 notification whose
        // tap carries the text in DATA1.
        assertEquals(until + 1, prefs.getLong("pac", 0))
        val n = notification(11)!!
        assertEquals("canal2_1", n.channelId)
        val tap = shadowOf(n.contentIntent).savedIntent
        assertEquals(listOf("canal2_1", "Tu período sin anuncios vence mañana"), listOf(tap.getStringExtra(FROM), tap.getStringExtra(DATA1)))
    }

    @Test
    fun vamStoresConfigAndRateThresholds() {
        // p_a_i is malformed on purpose, and p_r_d and p_r_l belong to the rate preferences file.
        push("vam" to "3", "vau" to "2", "p_a_i" to "x", "p_a_l" to "4", "p_a_p" to "7",
            "p_u_l" to "https://cdn.example/", "p_r_d" to "3", "p_r_l" to "6")
        waitFor { prefs.getInt("vam", 0) == 3 }
        assertEquals(2, prefs.getInt("vau", 0))
        // The bad p_a_i is skipped without stopping the keys after it.
        assertFalse("malformed value skipped alone", prefs.contains("p_a_i"))
        assertEquals(4, prefs.getInt("p_a_l", 0))
        // p_a_p is stored as a Long times 60_000: 7 becomes 420_000.
        assertEquals(420_000L, prefs.getLong("p_a_p", 0))
        assertEquals("https://cdn.example/", prefs.getString("p_u_l", ""))
        val rate = app.getSharedPreferences("com.bratafen.rateapp.rate", 0)
        // p_r_d and p_r_l land in the rate file under its wada and wala keys.
        assertEquals(listOf(3, 6), listOf(rate.getInt("com.bratafen.rateapp.wada", 0), rate.getInt("com.bratafen.rateapp.wala", 0)))
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }

    @Test
    fun newTokenIsStoredAndSentWithTheConfigRequest() {
        var before: String? = null
        // Before any token has been received, the callback gets "-".
        MyFcmService.fetchFcmToken { before = it }
        assertEquals("-", before)
        // A fresh service instance receives the token, the way FCM would deliver it.
        Robolectric.buildService(MyFcmService::class.java).create().get().onNewToken("token-sin-anuncios")
        assertEquals("token-sin-anuncios", prefs.getString("com.bratafen.misacciones.MyFcmService.pfii", null))
        // the backend answers this token with p_a_i=-1 (stubs/server/data.json byToken)
        launch()
        waitFor { prefs.getInt("p_a_i", 0) == -1 }
    }

    @Test
    fun topicsFollowPositionsAndAreDroppedOnClose() {
        // Type 1 and type 4 holdings. Subscriptions follow which types are held.
        val stock = Investment.TYPES.create(1).apply { type = 1; cartera = 1; simbolo = "GGAL"; cant = 1.0; fechaIni = 1L }
        val coin = Investment.TYPES.create(1).apply { type = 4; cartera = 4; simbolo = "BITCOIN"; cant = 1.0; fechaIni = 1L }
        io { dao.insertItems(stock, coin) }
        launch()
        // With both types held, pstp is set and both tpc_cryptos and tpc_gen are subscribed.
        waitFor { pstp() && "tpc_cryptos" in topics() && "tpc_gen" in topics() }

        io { dao.deleteAllInvestments() }
        launch()
        // With no positions left, a new launch drops pstp and unsubscribes tpc_cryptos.
        waitFor { !pstp() && "tpc_cryptos" !in topics() }

        io { dao.insertItems(coin) }
        launch()
        // Holding only the type 4 coin subscribes tpc_cryptos without setting pstp.
        waitFor { !pstp() && "tpc_cryptos" in topics() }
        io { dao.deleteAllInvestments() }

        io { dao.insertItems(stock, coin) }
        launch()
        waitFor { pstp() && "tpc_cryptos" in topics() }
        // Closing ActivityMain drops tpc_cryptos while positions remain.
        Robolectric.buildActivity(ActivityMain::class.java).setup().destroy()
        waitFor { "tpc_cryptos" !in topics() }
        assertTrue("alerts on: paneles kept", pstp())

        // With stop alerts off, closing ActivityMain also clears pstp.
        prefs.edit().putBoolean(app.getString(R.string.pref_key_alertas_stops), false).commit()
        Robolectric.buildActivity(ActivityMain::class.java).setup().destroy()
        waitFor { !pstp() }
    }

    @Test
    fun launchCreatesTheNotificationChannels() {
        launch()
        // Stops and sync channels are high importance, and the message channel is default.
        assertEquals(mapOf("canal1" to NotificationManager.IMPORTANCE_HIGH, "canal3" to NotificationManager.IMPORTANCE_HIGH,
            "canal2_1" to NotificationManager.IMPORTANCE_DEFAULT), nm.notificationChannels.associate { it.id to it.importance })
    }

    /** Three open FCI holdings: one whose stop loss the quote 50 crosses, one whose stop gain 25 crosses, one untouched. */
    private fun holdFunds() {
        // The SymbolRecord names are the display names that appear in the stop notification text.
        io {
            dao.updateSymbols(listOf(SymbolRecord("FIMA PREMIUM A", 8, "FIMA Premium Clase A", null),
                SymbolRecord("SBS AHORRO PESOS A", 8, "SBS Ahorro Pesos Clase A", null), SymbolRecord("FONDO X", 8, "Fondo X", null)))
            dao.insertItems(fund(3, "FIMA PREMIUM A", sl = 52.0, sg = 0.0), fund(8, "SBS AHORRO PESOS A", sl = 0.0, sg = 22.0),
                fund(8, "FONDO X", sl = 10.0, sg = 100.0))
        }
    }

    /**
     * Type 8 holding of 10 units opened at 30. Only the wallet, symbol and stops vary between
     * calls.
     */
    private fun fund(wallet: Int, symbol: String, sl: Double, sg: Double) = Investment.TYPES.create(1).apply {
        type = 8; cartera = wallet; simbolo = symbol; cant = 10.0; fechaIni = 1_700_000_000_000L; precioIni = 30.0
        this.sl = sl; this.sg = sg
    }

    /**
     * A new service is created for each push, so nothing can carry over in service fields between
     * payloads.
     */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(MyFcmService::class.java).create().get().onMessageReceived(RemoteMessage(mapOf(*data)))

    /**
     * Null when no notification with that id is posted.
     */
    private fun notification(id: Int): Notification? = shadowOf(nm).getNotification(id)

    /**
     * Opens ActivityIni with the extras of a canal2_1 tap, which sends the config request and
     * refreshes topics.
     */
    private fun launch() = ini(FROM to "canal2_1")

    private fun pstp() = prefs.getBoolean("pstp", false)
}
