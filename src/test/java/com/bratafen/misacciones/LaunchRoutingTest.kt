/*
 * Starts ActivityIni through ini() with different intent extras and checks where it leads: the
 * splash and then main, main opened on a portfolio from a notification, a message dialog, a sync
 * import asked for or done directly, and a blocking minimum-version dialog. Each test starts from
 * freshDatabaseAndBackend. The route is read from the next started activity's intent, dialogs
 * through shownDialog, and imported rows through dao queries polled with waitFor.
 */
package com.bratafen.misacciones

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import app.coins.NotificationHelper
import backend.LocalBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** ActivityIni's launch routes, the minimum-version check and the sync import, run from its intents. */
@RunWith(RobolectricTestRunner::class)
class LaunchRoutingTest {
    @Before
    fun setUp() = freshDatabaseAndBackend()

    @Test
    fun plainLaunchShowsSplashThatRefreshesPricesThenOpensMain() {
        val ini = ini()
        val splash = ini.supportFragmentManager.findFragmentByTag("ini") as InterstitialFragment
        // A plain launch passes the interstitial_ini text to the splash as "arp".
        assertEquals(app.getString(R.string.interstitial_ini), splash.requireArguments().getString("arp"))
        val next = LaunchApp.waitForNextActivity(ini)!!
        assertEquals(ActivityMain::class.java.name, next.component!!.className)
        assertNull(next.getStringExtra(FROM))
        // The splash's refresh stores USD_APP, whose buy rate from the local backend is 1010.5.
        waitFor { prefs.getString("USD_APP", "")!!.startsWith("1010.5|") }
        assertTrue(LocalBackend.requests("/valoresapp") > 0)
    }

    @Test
    fun canal1OpensMainOnThePortfolioOfData2() {
        // Posted first so that the canal1 launch can be seen withdrawing it; the test expects it
        // under notification id 1.
        NotificationHelper.showNotification("t", "stop", null, "canal1", null, null)
        val ini = ini(FROM to "canal1", DATA1 to 8, DATA2 to 3)
        assertNull("stop notification withdrawn", shadowOf(nm).getNotification(1))
        // Launches from a notification pass no "arp" text to the splash.
        assertNull(ini.supportFragmentManager.findFragmentByTag("ini")!!.requireArguments().getString("arp"))
        val next = LaunchApp.waitForNextActivity(ini)!!
        assertEquals("canal1", next.getStringExtra(FROM))
        assertEquals(3, next.getIntExtra(DATA2, 0))
        val main = Robolectric.buildActivity(ActivityMain::class.java, next).setup().get()
        settle()
        // DATA2 (3) reaches main, which opens the InvestmentFragment for type 3 with the overview
        // one step back.
        assertEquals(3, (main.supportFragmentManager.findFragmentById(R.id.fragment_container) as InvestmentFragment).type)
        assertEquals("overview kept underneath for Back", 1, main.supportFragmentManager.backStackEntryCount)
    }

    @Test
    fun canal2_1ShowsTheMessageThenMain() {
        val ini = ini(FROM to "canal2_1", DATA1 to "Mañana no abre el mercado")
        val dialog = ini.shownDialog()
        assertEquals("Mañana no abre el mercado", dialog.message)
        // Only the negative button is visible, and no splash is shown until the message is
        // dismissed.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).visibility)
        assertNull(ini.supportFragmentManager.findFragmentByTag("ini"))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        settle()
        assertEquals(ActivityMain::class.java.name, shadowOf(ini).nextStartedActivity.component!!.className)
    }

    @Test
    fun canal3AsksBeforeImporting() {
        // "como" = "E" asks with the msg_sincr_elim wording; declining goes on to the splash and
        // imports nothing.
        val refused = ini(FROM to "canal3", "como" to "E", "r1" to ROW10)
        val ask = refused.shownDialog()
        assertEquals(app.getString(R.string.msg_sincr, app.getString(R.string.msg_sincr_elim)), ask.message)
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        settle()
        assertNotNull(refused.supportFragmentManager.findFragmentByTag("ini"))
        assertEquals(0, io { dao.getAllItems() }.size)

        val accepted = ini(FROM to "canal3", "r1" to ROW10)
        // Without "como" the question uses the msg_sincr_agreg wording, and nothing is imported
        // before the positive answer.
        assertEquals(app.getString(R.string.msg_sincr, app.getString(R.string.msg_sincr_agreg)), accepted.shownDialog().message)
        assertEquals(0, io { dao.getAllItems() }.size)
        accepted.shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        waitFor { io { dao.getAllItems() }.size == 1 }
        assertNotNull(accepted.supportFragmentManager.findFragmentByTag("ini"))
    }

    @Test
    fun syncImportPutsEveryFieldInItsColumnAndAdds() {
        io { dao.insertItems(Investment.TYPES.create(1).apply { type = 1; cartera = 1; simbolo = "YPFD"; cant = 1.0; fechaIni = 1L }) }
        // With DATA1 true the import runs without asking, the toast counts both rows, and the
        // existing YPFD row is kept because no "como" is given.
        ini(FROM to "canal3", DATA1 to true, "a" to ROW13, "b" to ROW10)
        assertEquals(app.getString(R.string.cant_sincr, 2), ShadowToast.getTextOfLatestToast())
        waitFor { io { dao.getAllItems() }.size == 3 }
        val rows = io { dao.getAllItems() }.associateBy { it.simbolo }
        assertTrue("rows added to the kept one", "YPFD" in rows)
        with(rows.getValue("GGAL")) {
            // ROW13's fields are expected in this order: trimmed and upper-cased symbol, type
            // code, opening date, quantity with its thousands comma dropped, opening price,
            // commission, sl, sg, posis, divid, closing date, closing price, closing commission.
            assertEquals(listOf(1, 1, -1), listOf(type, cartera, posis)) // old code 10 -> 1
            assertEquals(listOf(1_700_000_000_000L, 1_710_000_000_000L), listOf(fechaIni, fechaFin))
            assertEquals(listOf(1234.5, 100.5, 1.5, 90.0, 120.0, 2.5, 130.25, 1.75),
                listOf(cant, precioIni, comisIni, sl, sg, divid, precioFin, comisFin))
        }
        with(rows.getValue("AAPL")) {
            assertEquals(listOf(3, 3, 1), listOf(type, cartera, posis))
            assertEquals(listOf(5.0, 9000.0, 10.0), listOf(cant, precioIni, comisIni))
            assertTrue(isOpen)
        }
    }

    @Test
    fun syncImportReplacesWithEAndRefusesBadPayloads() {
        io { dao.insertItems(Investment.TYPES.create(1).apply { type = 1; cartera = 1; simbolo = "YPFD"; cant = 1.0; fechaIni = 1L }) }
        // "E" deletes the existing rows first, so only the imported AAPL remains.
        ini(FROM to "canal3", DATA1 to true, "como" to "E", "b" to ROW10)
        waitFor { io { dao.getAllItems() }.map { it.simbolo } == listOf("AAPL") }

        // The test expects this ten-field row to be refused with sincr_error_msj, and a
        // three-field row with a non-numeric date with sincr_error_sin_datos.
        val refused = ini(FROM to "canal3", DATA1 to true, "a" to "5|1|1700000000000|1|1|0|0|0|1|0")
        assertEquals(app.getString(R.string.sincr_error_msj), refused.shownDialog().message)
        val empty = ini(FROM to "canal3", DATA1 to true, "a" to "GGAL|1|no-date")
        assertEquals(app.getString(R.string.sincr_error_sin_datos), empty.shownDialog().message)
        empty.shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        // After that error the launch goes on to a splash without ad text.
        assertNull("splash without ad", empty.supportFragmentManager.findFragmentByTag("ini")!!.requireArguments().getString("arp"))
        settle(200)
        // Neither refused payload changed the stored rows.
        assertEquals(listOf("AAPL"), io { dao.getAllItems() }.map { it.simbolo })
    }

    @Test
    fun tooOldVersionAsksToUpdateThenStoreOrClose() {
        // The test expects this stored "vam" value to make the launch show the minimum_version
        // dialog instead of the splash.
        prefs.edit().putInt("vam", 2).putString("p_u_l", "https://api.example/logos/").commit()
        // With checkActivities on, starting an intent that no installed activity resolves throws,
        // so which URI gets opened depends on the handlers installed by answer.
        shadowOf(app).checkActivities(true)
        val market = Uri.parse("market://details?id=${app.packageName}")
        val web = Uri.parse("https://play.google.com/store/apps/details?id=${app.packageName}")
        answer("https", "browser")

        val noStore = ini()
        assertEquals(app.getString(R.string.minima_version), noStore.shownDialog().message)
        assertNull(noStore.supportFragmentManager.findFragmentByTag("ini"))
        noStore.shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertTrue(noStore.isFinishing)
        // With only a browser present, the positive answer opens the web store page and finishes
        // the activity.
        assertEquals(web, shadowOf(noStore).nextStartedActivity.data)

        answer("market", "store")
        val withStore = ini()
        withStore.shownDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        // Once a market handler exists, the market: URI is opened instead.
        assertEquals(market, shadowOf(withStore).nextStartedActivity.data)

        val no = ini()
        no.shownDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        settle()
        // The negative answer finishes the activity without starting anything.
        assertTrue(no.isFinishing)
        assertNull(shadowOf(no).nextStartedActivity)
    }

    /** The stand-in always reports Play services present, so checkRequirements' error dialog and
     *  unsupported toast cannot be reached without changing it; only the install-result toast can. */
    @Test
    fun playServicesInstallResultToasts() {
        val ini = ini()
        assertNotNull("services present: the launch goes on", ini.supportFragmentManager.findFragmentByTag("ini"))
        // Request code 1 with RESULT_CANCELED (0) shows the playservices_install toast.
        ini.onActivityResult(1, 0, null)
        assertEquals(app.getString(R.string.playservices_install), ShadowToast.getTextOfLatestToast())
        val shown = ShadowToast.shownToastCount()
        ini.onActivityResult(1, -1, null)
        // RESULT_OK (−1) shows no toast, so the count stays the same.
        assertEquals(shown, ShadowToast.shownToastCount())
    }

    /** Installs an app whose activity answers VIEW intents of [scheme]. */
    private fun answer(scheme: String, pkg: String) = ComponentName(pkg, "$pkg.Main").let {
        // Registering the activity and a VIEW filter for the scheme makes the package manager
        // resolve such URIs to it.
        shadowOf(app.packageManager).addActivityIfNotPresent(it)
        shadowOf(app.packageManager).addIntentFilterForActivity(it,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme(scheme) })
    }
}

/**
 * Thirteen fields: the symbol has a trailing space and the quantity a thousands comma, and the
 * import is expected to normalise both.
 */
private const val ROW13 = "ggal |10|1700000000000|1,234.5|100.5|1.5|90|120|-1|2.5|1710000000000|130.25|1.75"
