/*
 * Each test starts from a fresh database and backend and calls a task that works asynchronously.
 * waitFor then polls until the effect shows in preferences or in the DAO. LocalBackend's request
 * counters show which calls actually reached the server.
 */
package app.coins

import android.content.Context
import android.net.ConnectivityManager
import backend.LocalBackend
import com.bratafen.misacciones.BackendClient
import com.bratafen.misacciones.MyApp
import com.bratafen.misacciones.await
import com.bratafen.misacciones.dao
import com.bratafen.misacciones.freshDatabaseAndBackend
import com.bratafen.misacciones.io
import com.bratafen.misacciones.prefs
import com.bratafen.misacciones.settle
import com.bratafen.misacciones.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Config, symbol and price fetches through the app's own tasks, answered by LocalBackend. */
@RunWith(RobolectricTestRunner::class)
class BackendFetchTest {
    @Before
    fun setUp() = freshDatabaseAndBackend()

    @Test
    fun remoteConfigLandsInPreferences() {
        TaskGetConfig().actualizar()
        // The task returns before writing, so the test polls until the key is filled, then checks
        // the three stored values.
        waitFor { prefs.getString("p_u_l", "") != "" }
        assertEquals("https://api.example/logos/", prefs.getString("p_u_l", ""))
        assertEquals(300000L, prefs.getLong("p_a_p", 0))
        assertEquals(8, prefs.getInt("p_a_l", 0))
    }

    @Test
    fun symbolSyncFillsTablesAndFreshnessHoldsBackASecondSync() {
        // The image base is set first because every stored stock image is expected to start with
        // it.
        prefs.edit().putString("p_u_l", "https://api.example/logos/").commit()
        TaskGetSimb("t", false).actualizarSimb(intArrayOf(1, 3, 4))
        waitFor { io { dao.countByType(1) } > 0 && io { dao.countByType(4) } > 0 }
        assertEquals(3, io { dao.countByType(1) })
        assertEquals(2, io { dao.countByType(3) })
        assertEquals(6, io { dao.countByType(4) })
        val stocks = dao.observeSymbolsByType(1).await { it.isNotEmpty() }
        assertTrue(stocks.all { it.image!!.startsWith("https://api.example/logos/") })
        // psa1 holds a nonzero time once type 1 has synced; the steps below show it decides
        // whether a later sync asks again.
        assertNotEquals(0L, prefs.getLong("psa1", 0))

        TaskGetSimb("t", false).actualizarSimb(intArrayOf(1, 3, 4))
        // A second unforced sync of the same types should do nothing, so the test waits a fixed
        // time and checks that no new request arrived.
        settle(1000)
        assertEquals(1, LocalBackend.requests("/simbapp"))
        assertEquals(1, LocalBackend.requests("/api/v3/coins/markets"))

        // a forced sync, and one last run on this day a year ago, ask again
        TaskGetSimb("t", true).actualizarSimb(intArrayOf(3))
        waitFor { LocalBackend.requests("/simbapp") == 2 }
        // Moving psa1 back a year makes type 1 stale, so an unforced sync of it requests again.
        prefs.edit().putLong("psa1", java.util.GregorianCalendar().apply { add(java.util.Calendar.YEAR, -1) }.timeInMillis).commit()
        TaskGetSimb("t", false).actualizarSimb(intArrayOf(1))
        waitFor { LocalBackend.requests("/simbapp") == 3 }
    }

    @Test
    fun priceFetchStoresEveryAskedSymbolAndSkipsUnknown() {
        var result = -1
        val task = PciosFetchTask(InvestmentFilter())
        task.callback = { result = it }
        // After the first entry, each item is a symbol|type pair. The unknown symbol is left
        // without a price row while the call still reports 200.
        task.fetchPcios(listOf("t", "GGAL|1", "AAPL|3", "NOPE|1", "BITCOIN|4"))
        waitFor { result != -1 }
        assertEquals(200, result)
        assertEquals(1, io { dao.countPrices("GGAL", 1) })
        assertEquals(1, io { dao.countPrices("AAPL", 3) })
        assertEquals(0, io { dao.countPrices("NOPE", 1) })
        assertEquals(1, io { dao.countPrices("BITCOIN", 4) })
        // Besides prices, the same fetch writes a line under the "merv" key.
        assertEquals("S&P MERV: 1385000", prefs.getString("merv", ""))
    }

    @Test
    fun openPositionsPricedWithFciDateAndDay() {
        val fund = com.bratafen.misacciones.Investment.TYPES.create(1).apply {
            type = 8; cartera = 8; simbolo = "FIMA PREMIUM A"; cant = 100.0; fechaIni = 1_700_000_000_000L
        }
        io { dao.insertItems(fund) }
        var result = -1
        // With these filter flags on, the open type 8 operation is priced even though no symbol
        // pair was passed.
        val task = PciosFetchTask(InvestmentFilter().setIncludeOthers(true).setIncludeFci(true))
        task.callback = { result = it }
        task.fetchPcios(listOf("t"))
        waitFor { result != -1 }
        assertEquals(200, result)
        assertEquals(1, io { dao.countPrices("FIMA PREMIUM A", 8) })
        // A successful fetch also records fechora, stores the current day of the year under pudf,
        // and leaves a non-empty USD_APP value.
        assertNotEquals(0L, prefs.getLong("fechora", 0))
        assertEquals(AppUtils.currentDayOfYear(), prefs.getInt("pudf", 0))
        assertTrue(prefs.getString("USD_APP", "")!!.isNotEmpty())
    }

    @Test
    fun errorPaths() {
        // failNext(3) makes the next three requests fail. One postSimbaApp call reaching the
        // server three times shows it retries, ending with code 500 and no body.
        LocalBackend.failNext(3)
        val failed = BackendClient().postSimbaApp("{\"pfcm\":\"t\",\"tipo\":[1]}")
        assertEquals(500, failed.code)
        assertNull(failed.body)
        assertEquals(3, LocalBackend.requests("/simbapp"))

        val cm = MyApp.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, fetchConfig returns code 2 without making a request, and
        // TaskGetConfig stores nothing.
        shadowOf(cm).setActiveNetworkInfo(null)
        assertEquals(2, BackendClient().fetchConfig("{\"pfcm\":\"t\"}").code)
        TaskGetConfig().actualizar()
        settle(500)
        assertFalse(prefs.contains("p_u_l"))
        assertEquals(0, LocalBackend.requests("/config"))
    }
}
