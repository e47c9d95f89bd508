/*
 * Robolectric tests of ActivityMain's menu actions against a fresh database and LocalBackend.
 * startMain gives a clean main screen, saveOperations stores two operations covering the awkward
 * CSV cases, and pickDocument plays the system picker. Export tests read the written file back
 * line by line. Import tests compare DAO rows and dialog text, and backend counters show which
 * fetches an action causes.
 */
package com.bratafen.misacciones

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.preference.PreferenceManager
import app.coins.PortfolioEntry
import app.coins.PriceRecord
import backend.LocalBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

/** ActivityMain's menu jobs: CSV export and import, reset quotes, sync code. */
@RunWith(RobolectricTestRunner::class)
class CsvAndMenuTest {
    /**
     * The export's first line: the bracketed column names, in the same order every data line
     * follows.
     */
    private val header = "[cartera],[tipo],[simbolo],[posis],[moneda],[cant],[fecha_ini],[precio_Ini]," +
        "[comis_Ini],[factor_moneda_ini],[fecha_fin],[precio_fin],[comis_fin],[factor_moneda_fin],[sl],[sg],[divid],[otros_datos]"

    @Before
    fun setUp() = freshDatabaseAndBackend()

    /** The main screen as the launcher reaches it, with the start's intent, requests and toasts cleared. */
    private fun startMain(): ActivityMain = (LaunchApp.start().get() as ActivityMain).also {
        settle(200)
        // Drains every activity request the start made, so later checks see only the action's own
        // picker.
        while (shadowOf(it).nextStartedActivityForResult != null) continue
        // Clears the backend counters and toasts so that assertions count only what the test
        // itself triggers.
        LocalBackend.reset()
        ShadowToast.reset()
    }

    /**
     * Gives midnight of the date in the default time zone, as epoch milliseconds; Locale.US keeps
     * parsing independent of the device language.
     */
    private fun day(text: String) = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(text)!!.time

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** A closed long in dollars, with notes of two lines, a comma and quotes, and an open short (opened in the fin columns) with no currency. */
    private fun saveOperations(customPortfolio: Int) {
        // The note holds a comma, quotes and a line break, so the export has to quote the cell and
        // double its quotes. moneda carries a currency and two factors separated by bars.
        val closedLong = Investment.TYPES.create(1).apply {
            type = 1; cartera = 1; simbolo = "GGAL"; cant = 10.0
            fechaIni = day("2024-03-15"); precioIni = 100.5; comisIni = 1.5
            fechaFin = day("2024-04-20"); precioFin = 120.0; comisFin = 2.0
            sl = 90.0; sg = 150.0; divid = 5.0; otrosDatos = "nota, \"1\"\nfin"; moneda = "USD|1000.0|1100.0"
        }
        // Only the closing columns are set, so the open date and price stay at their defaults,
        // which the export writes as an empty date and 0.0.
        val openShort = Investment.TYPES.create(-1).apply {
            type = 2; cartera = customPortfolio; simbolo = "AL30"; cant = 3.0
            fechaFin = day("2024-05-02"); precioFin = 9000.0; comisFin = 3.0
        }
        io { dao.insertList(listOf(closedLong, openShort)) }
    }

    /** Runs the menu action and answers the picker it opens with [uri], as the system would. */
    private fun pickDocument(main: ActivityMain, menuId: Int, uri: Uri): ShadowActivity.IntentForResult {
        shadowOf(main).clickMenuItem(menuId)
        var request: ShadowActivity.IntentForResult? = null
        // The request may not start at once, so the test polls for it, then answers with RESULT_OK
        // and the URI as the data.
        waitFor { request = shadowOf(main).nextStartedActivityForResult; request != null }
        shadowOf(main).receiveResult(request!!.intent, Activity.RESULT_OK, Intent().setData(uri))
        return request!!
    }

    /**
     * Covers every stored field except the id, so rows from different inserts can compare equal.
     */
    private fun rows() = io { dao.getAllItems() }.map {
        listOf(it.cartera, it.type, it.simbolo, it.posis, it.moneda, it.cant, it.fechaIni, it.precioIni, it.comisIni,
            it.fechaFin, it.precioFin, it.comisFin, it.sl, it.sg, it.divid, it.otrosDatos)
    }

    @Test
    fun exportWritesOneLinePerOperationToThePickedDocument() {
        val main = startMain()
        val custom = io { dao.insertGroup(PortfolioEntry(0, "Mi cartera")) }.toInt()
        saveOperations(custom)
        val file = File.createTempFile("export", ".csv")

        val request = pickDocument(main, R.id.action_csv_export, Uri.fromFile(file))
        assertEquals(4, request.requestCode)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        assertEquals("text/csv", request.intent.type)
        waitFor { toast() == "Listo" }

        val acc = main.getString(R.string.cart_acc)
        // Lines are split on CRLF only, so the note's bare line feed stays inside its quoted cell.
        // The short without a currency comes out as ARS with factors 1.0. The custom portfolio
        // appears by its name, while portfolio 1 appears as the cart_acc string.
        assertEquals(listOf(header,
            "Mi cartera,Bono,AL30,short,ARS,3.0,,0.0,0.0,1.0,2024-05-02,9000.0,3.0,1.0,0.0,0.0,0.0,",
            "$acc,Acción,GGAL,long,USD,10.0,2024-03-15,100.5,1.5,1000.0,2024-04-20,120.0,2.0,1100.0,90.0,150.0,5.0,\"nota, \"\"1\"\"\nfin\""),
            file.readText().split("\r\n"))
    }

    @Test
    fun exportWithoutOperationsOrWithoutPicker() {
        val main = startMain()
        // With no operations, the export stops at a toast and starts no picker.
        shadowOf(main).clickMenuItem(R.id.action_csv_export)
        waitFor { toast() != null }
        assertEquals("La cartera está vacía", toast())
        assertNull(shadowOf(main).nextStartedActivityForResult)

        saveOperations(2)
        // From here on, starting an activity that nothing resolves fails, so each fallback is
        // tried in turn: picker, then viewer, then share, then the error toast.
        shadowOf(main.application).checkActivities(true)
        // No document picker, but a viewer: the file goes through the FileProvider.
        val viewer = ComponentName("viewer.app", "viewer.app.View")
        shadowOf(main.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(main.packageManager).addIntentFilterForActivity(viewer, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("content"); addDataType("*/*")
        })
        shadowOf(main).clickMenuItem(R.id.action_csv_export)
        var view: Intent? = null
        waitFor { view = shadowOf(main).nextStartedActivity; view != null }
        assertEquals(Intent.ACTION_VIEW, view!!.action)
        // Without a picker, the file is written under csv in the app's files directory and offered
        // through the FileProvider URI.
        assertEquals("content://com.bratafen.misacciones.fileprovider/csv/mis_inver.csv", view!!.data.toString())
        val written = File(main.filesDir, "csv/mis_inver.csv").readText()
        assertTrue(written.startsWith(header + "\r\n"))
        // The file holds the header plus two operation lines; the note's bare line feed adds no
        // CRLF split.
        assertEquals(3, written.split("\r\n").size)

        // Nor a viewer: the text is shared.
        shadowOf(main.packageManager).clearIntentFilterForActivity(viewer)
        val sharer = ComponentName("share.app", "share.app.Send")
        shadowOf(main.packageManager).addActivityIfNotPresent(sharer)
        shadowOf(main.packageManager).addIntentFilterForActivity(sharer, IntentFilter(Intent.ACTION_SEND, "text/plain").apply {
            addCategory(Intent.CATEGORY_DEFAULT)
        })
        shadowOf(main).clickMenuItem(R.id.action_csv_export)
        var share: Intent? = null
        waitFor { share = shadowOf(main).nextStartedActivity; share != null }
        assertEquals(Intent.ACTION_SEND, share!!.action)
        assertEquals(written, share!!.getStringExtra(Intent.EXTRA_TEXT))

        // Nothing answers at all.
        shadowOf(main.packageManager).clearIntentFilterForActivity(sharer)
        ShadowToast.reset()
        shadowOf(main).clickMenuItem(R.id.action_csv_export)
        waitFor { toast() != null }
        assertEquals("No se pudo generar el archivo CSV", toast())
    }

    @Test
    fun importReadsBackAnExportCreatingItsPortfoliosAndFetchesTheirData() {
        val main = startMain()
        val custom = io { dao.insertGroup(PortfolioEntry(0, "Mi cartera")) }.toInt()
        saveOperations(custom)
        val file = File.createTempFile("export", ".csv")
        pickDocument(main, R.id.action_csv_export, Uri.fromFile(file))
        // Polls until the export has written the file before reading the rows to compare.
        waitFor { file.length() > 0 }
        // An operation without currency is written as ARS with factors 1.0, and comes back so.
        val exported = rows().map { it.toMutableList().apply { if (this[4] == null) this[4] = "ARS|1.0|1.0" } }
        // Removing the operations and the custom portfolio forces the import to recreate the
        // portfolio from its name.
        io { dao.deleteAllInvestments(); dao.deleteGroupById(custom) }
        ShadowToast.reset()

        val request = pickDocument(main, R.id.action_csv_import, Uri.fromFile(file))
        assertEquals(5, request.requestCode)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        assertEquals("text/*", request.intent.type)
        waitFor { toast() == "Listo" }
        val recreated = io { dao.getGroupsSnapshot() }.single { it.symbol == "Mi cartera" }.id
        // The recreated portfolio gets a new id, so the expected rows swap the old id for it.
        // Every other field must survive the round trip.
        assertEquals(exported.map { if (it[0] == custom) listOf(recreated) + it.drop(1) else it }, rows())

        // The splash has synced the symbols of the usual types today; the bonds' list comes with the import.
        waitFor { io { dao.countByType(2) } > 0 && io { dao.countPrices("AL30", 2) } > 0 }
        // The import fetches bond symbols and values once each, storing two bond symbols.
        assertEquals(2, io { dao.countByType(2) })
        assertEquals(1, LocalBackend.requests("/valoresapp"))
        assertEquals(1, LocalBackend.requests("/simbapp"))
    }

    @Test
    fun importReportsBadCellsByRowAndColumnAndKeepsGoodRows() {
        val main = startMain()
        val good = "Nueva,Acción,GGAL,long,ARS,10.0,2024-03-15,100.0,1.0,1.0,,0.0,0.0,1.0,0.0,0.0,0.0,"
        val file = File.createTempFile("import", ".csv")
        // Each bad line changes one cell of the good line. Numbering counts the header as row 1,
        // so the good line is row 2 and the last line, with another symbol, is row 8.
        file.writeText(listOf(header, good,
            good.replace("long", "sideways"),
            good.replace("Acción", "Nada"),
            good.replace("10.0", "diez"),
            good.replace("2024-03-15", "15/03/2024"),
            good.removeSuffix(","),
            good.replace("GGAL", "YPFD")).joinToString("\r\n"))

        pickDocument(main, R.id.action_csv_import, Uri.fromFile(file))
        var dialog: ConfirmDialog? = null
        // The report comes as a ConfirmDialog tagged "dialog"; waiting and settling let its
        // AlertDialog show before the message is read.
        waitFor { dialog = main.supportFragmentManager.findFragmentByTag("dialog") as ConfirmDialog?; dialog != null }
        settle(100)
        val message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        // Dropping the final comma loses a column, and that is reported against otros_datos in row
        // 7.
        assertEquals("No se importaron estos datos:\n" + listOf(
            "Fila 3: dato inválido en [posis]", "Fila 4: dato inválido en [tipo]", "Fila 5: dato inválido en [cant]",
            "Fila 6: dato inválido en [fecha_ini]", "Fila 7: dato inválido en [otros_datos]").joinToString("\n"), message)
        // Bad rows are skipped, while both good rows are imported into one new portfolio created
        // from the name.
        assertEquals(listOf("GGAL", "YPFD"), io { dao.getAllItems() }.map { it.simbolo })
        val nueva = io { dao.getGroupsSnapshot() }.filter { it.symbol == "Nueva" }
        assertEquals(1, nueva.size)
        assertTrue(io { dao.getAllItems() }.all { it.cartera == nueva[0].id })

        // Dismissing first lets the next report become the latest dialog.
        dialog!!.dismiss()
        settle(100)
        val empty = File.createTempFile("empty", ".csv")
        pickDocument(main, R.id.action_csv_import, Uri.fromFile(empty))
        waitFor { main.supportFragmentManager.findFragmentByTag("dialog") != null }
        settle(100)
        // An empty file yields a single message instead of row errors.
        assertEquals("No se importaron estos datos:\nEl archivo no tiene datos",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
    }

    @Test
    fun resetQuotesDropsCachedPricesAndFetchesThemAgainKeepingOperations() {
        val main = startMain()
        val held = Investment.TYPES.create(1).apply {
            type = 1; cartera = 1; simbolo = "GGAL"; cant = 10.0; fechaIni = day("2024-03-15"); precioIni = 100.0
        }
        io { dao.insertItems(held) }
        // Caches one price for the held symbol and one for a symbol that has no operation.
        io { dao.savePrices(listOf(PriceRecord("GGAL", 1.0, 0.0, 1L, 1), PriceRecord("YPFD", 2.0, 0.0, 1L, 1))) }
        val id = io { dao.getAllItems() }.single().id

        shadowOf(main).clickMenuItem(R.id.reset_cotiz)
        // The reset refetches the held symbol, whose price comes back as 4850.5 from LocalBackend.
        // The other cached price is dropped and not fetched again.
        assertEquals(4850.5, dao.observeInvestment(id).await { it.currentPrice > 1.0 }.currentPrice, 0.0)
        assertEquals(0, io { dao.countPrices("YPFD", 1) })
        assertEquals(1, LocalBackend.requests("/valoresapp"))
        assertEquals(listOf("GGAL"), io { dao.getAllItems() }.map { it.simbolo })
    }

    @Test
    fun syncCodeIsCreatedOnceKeptAndSubscribed() {
        val main = startMain()
        shadowOf(main).clickMenuItem(R.id.action_mostrar_codigo_sincr)
        settle(100)
        // The code is stored under pkid in the default preferences as eight letters or digits.
        val code = PreferenceManager.getDefaultSharedPreferences(main).getString("pkid", null)
        assertNotNull(code)
        assertTrue(code!!.matches(Regex("[0-9A-Za-z]{8}")))
        assertEquals("Tu código de sincronización es: $code",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        val topics = topics()
        assertTrue(code in topics)

        (main.supportFragmentManager.findFragmentByTag("dialog") as ConfirmDialog).dismiss()
        settle(100)
        // Asking a second time shows the same stored code rather than creating a new one.
        shadowOf(main).clickMenuItem(R.id.action_mostrar_codigo_sincr)
        settle(100)
        assertEquals("Tu código de sincronización es: $code",
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertEquals(code, PreferenceManager.getDefaultSharedPreferences(main).getString("pkid", null))
    }
}
