/*
 * Moves the investment table between the database and a CSV text in both directions. Export builds
 * one text in buildCsvContent, with a bracketed header and 18 comma-separated columns per
 * investment, then either writes it to a document the user picks or, if that cannot start, opens
 * or shares it. Import reads rows back with splitRow, which undoes the quoting that quote applied
 * on export, and maps each column index to the same field export wrote there. formatDate and
 * parseDateMillis share the yyyy-MM-dd pattern, so a round trip keeps the calendar day but not the
 * time of day. Every database call runs on the IO dispatcher, and every toast or dialog is shown
 * after switching to Main.
 */
package app.coins

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.bratafen.misacciones.ConfirmDialog
import com.bratafen.misacciones.Investment
import com.bratafen.misacciones.MyApp
import com.bratafen.misacciones.MyDataBase
import com.bratafen.misacciones.MyFcmService
import com.bratafen.misacciones.R
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.GregorianCalendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Needs an AppCompatActivity because it reads strings from it, launches its coroutines in the
 * activity's lifecycleScope (so they are cancelled when that lifecycle is destroyed), starts
 * intents from it and shows the error dialog through its fragment manager.
 */
class CsvHandler(private val activity: AppCompatActivity) {
    /**
     * Values written to the posis column and matched on import: export writes longType when posis
     * is 1 and shortType for any other value, and import turns them back into +1 and -1.
     */
    private val shortType="short"
    private val longType="long"
    /**
     * These names appear both in the header and in import error messages, so renaming one changes
     * the file layout and the text the user sees.
     */
    private val portfolioColumn="cartera"
    private val currencyColumn="moneda"
    private val initialFactorColumn="factor_moneda_ini"
    private val finalFactorColumn="factor_moneda_fin"

    /**
     * Each error is one text line built from err_import with the file line number and the column
     * name; the list is later joined with line breaks into the error dialog.
     */
    private fun addRowError(errors: MutableList<String>, position: Int, column: String) {
        errors.add(activity.getString(R.string.err_import, position, column))
    }

    /**
     * Lets the user choose where to create a CSV document, suggesting my_inver.csv as its name.
     */
    private fun buildExportIntent(): Intent =
        Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "text/csv"
            putExtra(Intent.EXTRA_TITLE, "my_inver.csv")
        }

    private fun buildCsvContent(investments: List<Investment>): String {
        var csvTxt =
            "[$portfolioColumn],[tipo],[simbolo],[posis],[$currencyColumn],[cant],[fecha_ini]," +
                "[precio_Ini],[comis_Ini],[$initialFactorColumn],[fecha_fin],[precio_fin]," +
                "[comis_fin],[$finalFactorColumn],[sl],[sg],[divid],[otros_datos]"
        // Loaded once so each row's portfolio id can be turned into its symbol without a query per
        // investment.
        val portfolios = MyDataBase.getInstance().dao().getGroupsSnapshot()
        for (inv in investments) {
            val chain = ArrayList<Double>()
            // fxRates devuelve la moneda y deja en chain los factores inicial y final
            val fxRates = inv.readCurrency(chain)
            val factorInitial: Double
            val factorFinal: Double
            val currency: String
            // When readCurrency returns null, chain is not read and the row is written with
            // currency ARS and both factors 1.0, which import then reads back as explicit values.
            if (fxRates!=null){
                currency = fxRates
                factorInitial = chain[0]
                factorFinal = chain[1]
            } else {
                factorFinal = 1.0
                factorInitial = factorFinal
                currency = "ARS"
            }
            // Fields are joined with commas and rows with CRLF; a text field holding a comma, quote
            // or line break is quoted. Import splits rows the same way, so both sides must keep
            // this layout and column order.
            csvTxt += "\r\n" + quote(PortfolioEntry.getSymbolById(portfolios, inv.cartera)) +
                ',' + AppUtils.groupNameOf(inv.type) + ',' + quote(inv.simbolo) +
                ',' + (if (inv.posis == 1) longType else shortType) +
                ',' + currency +
                ',' + inv.cant +
                ',' + formatDate(inv.fechaIni) +
                ',' + inv.precioIni +
                ',' + inv.comisIni +
                ',' + factorInitial +
                ',' + formatDate(inv.fechaFin) +
                ',' + inv.precioFin +
                ',' + inv.comisFin +
                ',' + factorFinal +
                ',' + inv.sl +
                ',' + inv.sg +
                ',' + inv.divid +
                ',' + quote(inv.otrosDatos)
        }
        return csvTxt
    }

    // Quotes a field that holds a comma, quote or line break, doubling its quotes.
    private fun quote(field: String?): String =
        if (field != null && field.any { it == ',' || it == '"' || it == '\r' || it == '\n' })
            '"' + field.replace("\"", "\"\"") + '"' else field.toString()

    // Splits a row at the commas outside quotes and undoes quote(). Returns null while a quoted
    // field is still open at the end of the text.
    private fun splitRow(line: String): List<String>? {
        val parts = ArrayList<String>()
        val field = StringBuilder()
        var quoted = false
        var i = 0
        // A quote opens a quoted field only as the field's first character; anywhere else in an
        // unquoted field it is kept as an ordinary character.
        while (i < line.length) {
            val c = line[i++]
            // Inside quotes, a doubled quote stands for one literal quote and a single quote
            // closes the field. Example: the text a,"b,""c""" splits into the two parts a and
            // b,"c".
            if (quoted && c == '"') {
                if (i < line.length && line[i] == '"') { field.append(c); i++ } else quoted = false
            } else if (!quoted && c == '"' && field.isEmpty()) quoted = true
            else if (!quoted && c == ',') { parts.add(field.toString()); field.setLength(0) }
            else field.append(c)
        }
        // The text after the last unquoted comma is always added, so a line with n commas outside
        // quotes yields n+1 parts and an empty line yields one empty part.
        parts.add(field.toString())
        return if (quoted) null else parts
    }

    /**
     * Writes the text to csv/mis_inver.csv under the app's private files directory, creating the
     * folder when missing; writeText replaces any earlier content, so each call overwrites the
     * previous file.
     */
    private fun createCsvFile(csvTxt: String): File {
        val csvDir = File(activity.filesDir, "csv")
        if (!csvDir.exists()) csvDir.mkdir()
        val csvFile = File(csvDir, "mis_inver.csv")
        csvFile.createNewFile()
        csvFile.writeText(csvTxt)
        return csvFile
    }

    /**
     * Returns 0 for a null or empty date, matching formatDate, which writes 0 as an empty field.
     * Text that SimpleDateFormat cannot parse throws ParseException, which the import reports as a
     * date error; a parsed date becomes midnight of that day in the device's default time zone.
     */
    private fun parseDateMillis(dateString: String?): Long {
        if (dateString.isNullOrEmpty())
            return 0
        // A new formatter per call, since SimpleDateFormat instances hold mutable parsing state
        // and are not meant to be shared between threads.
        val csvDateFormatter = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        return csvDateFormatter.parse(dateString)?.time ?: 0L
    }

    /**
     * Any nonzero millisecond value is written as yyyy-MM-dd in the default time zone, dropping
     * the time; example, a date at 15:30 on some day comes back from import as 00:00 of that same
     * day.
     */
    private fun formatDate(date: Long): String {
        if (date != 0L){
            val calendar = GregorianCalendar.getInstance()
            calendar.timeInMillis = date
            val myInverFmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            return myInverFmt.format(calendar.time)
        }
        return ""
    }

    /**
     * Opens the saved file in another app through a FileProvider content uri; getUriForFile throws
     * when the authority packageName.fileprovider is not declared with a path covering the csv
     * folder, and the caller treats that as a failed step.
     */
    private fun buildViewIntent(csvFile: File): Intent =
        Intent(Intent.ACTION_VIEW).apply {
            val uri = FileProvider.getUriForFile(
                activity, activity.packageName + ".fileprovider",
                csvFile
            )
            setDataAndType(uri, activity.contentResolver.getType(uri))
            // These flags let the receiving app read and write the content uri for the duration of
            // that activity.
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        }

    /**
     * Sends the CSV as plain text in the intent extra, not as a file, so the receiver gets only
     * the contents.
     */
    private fun buildShareIntent(csvTxt: String): Intent =
        Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            putExtra(Intent.EXTRA_TEXT, csvTxt)
        }

    // Escribe el CSV de todas las inversiones en el uri indicado
    fun exportDatabaseToCSVFile(uri: Uri) {
        // Reading all investments and building the text both happen on the IO dispatcher; only the
        // toasts switch to Main.
        activity.lifecycleScope.launch(Dispatchers.IO) {
            val investments = MyDataBase.getInstance().dao().getAllItems()
            val csvTxt = buildCsvContent(investments)
            val contentResolver = MyApp.context.contentResolver
            try {
                // Mode wt opens the destination for writing and truncates it, so an existing
                // document is replaced rather than appended to; toByteArray encodes the text as
                // UTF-8.
                contentResolver.openFileDescriptor(uri, "wt")?.use { pfd ->
                    FileOutputStream(pfd.fileDescriptor).use { out ->
                        out.write(csvTxt.toByteArray())
                    }
                }
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        MyApp.context,
                        R.string.listo, Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: IOException) {
                // Also catches FileNotFoundException, for a destination that can't be opened.
                AppUtils.logError(e)
                withContext(Dispatchers.Main) {
                    Toast.makeText(MyApp.context, R.string.csv_file_not_generated_text, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * With no investments only a toast is shown; otherwise up to three ways of handing over the
     * CSV are tried in turn, each stopping the coroutine as soon as its intent starts without
     * throwing.
     */
    fun exportDatabaseToCsv(requestCode: Int) {
        activity.lifecycleScope.launch(Dispatchers.IO) {
            val global = MyDataBase.getInstance().dao().getAllItems()
            if ( global.isEmpty() ) {
                withContext( Dispatchers.Main ) {
                    Toast.makeText(
                        MyApp.context,
                        R.string.empty_portfolio, Toast.LENGTH_LONG
                    ).show()
                }
                return@launch
            }
            // Primero se pide el destino; si falla, se abre o se comparte el CSV
            try {
                // The picker's result comes back to the activity under requestCode; if starting it
                // throws, for example when no app handles the request, the exception passes out of
                // withContext into the catch below.
                val exportIntent = buildExportIntent()
                withContext(Dispatchers.Main) {
                    activity.startActivityForResult(exportIntent, requestCode)
                }
                return@launch
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Built only after the picker step failed, and reused by both the view and the share
            // steps.
            val csvTxt = buildCsvContent(global)
            try {
                val viewIntent = buildViewIntent(createCsvFile(csvTxt))
                withContext(Dispatchers.Main) {
                    activity.startActivity(viewIntent)
                }
                return@launch
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                val shareIntent = buildShareIntent(csvTxt)
                withContext(Dispatchers.Main) {
                    activity.startActivity(shareIntent)
                }
                return@launch
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Reached only when all three steps threw.
            withContext(Dispatchers.Main) {
                Toast.makeText(
                    MyApp.context,
                    R.string.csv_file_not_generated_text, Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Rows are checked column by column and the first bad column reports an error and skips the
     * row, so each row yields at most one error. Rows that parse fully are still saved when others
     * fail, so an import can be partial.
     */
    fun importCsvToDatabase(uri: Uri) {
        activity.lifecycleScope.launch(Dispatchers.IO) {
            // Portfolios created during this import are appended here, so later rows with the same
            // symbol reuse them instead of inserting another group.
            var portfolios = MyDataBase.getInstance().dao().getGroupsSnapshot().toMutableList()
            val errors = ArrayList<String>()
            val investments = ArrayList<Investment>()
            // tipos de las inversiones importadas
            val types = LinkedHashSet<Int>()
            try {
                MyApp.context.contentResolver.openInputStream(uri)?.bufferedReader().use { reader ->
                    // Se lee archivo hasta el final
                    var offset = 0
                    while (true) {
                        var line = reader?.readLine() ?: break
                        offset++
                        //la línea 1 contiene las columnas
                        if (line.startsWith("["))
                            continue
                        // A quoted field may hold line breaks, so lines are joined until it closes.
                        var row = splitRow(line)
                        while (row == null) {
                            line += "\n" + (reader?.readLine() ?: break)
                            offset++
                            row = splitRow(line)
                        }
                        // When the file ends inside an open quote the inner break leaves row null,
                        // and the joined text is then split on every comma with no quote handling.
                        val parts = row ?: line.split(",")
                        // A missing column and an unknown word both give 0, which rejects the row
                        // before any other field is read.
                        val side = try {
                            when (parts[3]) {
                                longType -> +1
                                shortType -> -1
                                else -> 0
                            }
                        } catch (e: Exception) {
                            0
                        }
                        if ( side == 0 ) {
                            addRowError(errors, offset, "posis")
                            continue // error al recuperar side
                        }
                        val inv = Investment.TYPES.create(side)
                        // [Tipo]
                        try {
                            inv.type = AppUtils.groupIdForType(parts[1])
                        } catch (e: Exception) {
                            addRowError(errors, offset, "tipo")
                            continue // error al recuperar tipo
                        }
                        // [Simbolo]
                        inv.simbolo = parts[2].trim()
                        // Checked after trimming, so a symbol of only spaces is rejected.
                        if ( inv.simbolo.isNullOrEmpty() ) {
                            addRowError(errors, offset, "simbolo")
                            continue // error al recuperar simbolo
                        }
                        // [Moneda], [Factor_moneda_ini] y [Factor_moneda_fin]
                        try {
                            // Currency and both factors are set together from columns 4, 9 and 13,
                            // so one bad value reports all three column names.
                            inv.setCurrencyAndRates(parts[4], parts[9].toDouble(), parts[13].toDouble())
                        } catch (e: Exception) {
                            addRowError(errors, offset, "$currencyColumn], [$initialFactorColumn] o [$finalFactorColumn")
                            continue // error al recuperar moneda y factores
                        }
                        // [cant]
                        try {
                            inv.cant = parts[5].toDouble()
                        } catch (e: Exception) {
                            addRowError(errors, offset, "cant")
                            continue // error al recuperar cant
                        }
                        // [fecha_ini]
                        try {
                            inv.fechaIni = parseDateMillis(parts[6])
                        } catch (e: Exception) {
                            addRowError(errors, offset, "fecha_ini")
                            continue // error al recuperar fecha_ini
                        }
                        // [precio_Ini]
                        try {
                            inv.precioIni = parts[7].toDouble()
                        } catch (e: Exception) {
                            addRowError(errors, offset, "precio_Ini")
                            continue // error al recuperar precio_Ini
                        }
                        // [comis_Ini]
                        try {
                            inv.comisIni = parts[8].toDouble()
                        } catch (e: Exception) {
                            addRowError(errors, offset, "comis_Ini")
                            continue // error al recuperar comis_Ini
                        }
                        // [fecha_fin]
                        try {
                            inv.fechaFin = parseDateMillis(parts[10])
                        } catch (e: Exception) {
                            addRowError(errors, offset, "fecha_fin")
                            continue // error al recuperar fecha_fin
                        }
                        // [precio_fin]
                        try {
                            inv.precioFin = parts[11].toDouble()
                        } catch (e: Exception) {
                            addRowError(errors, offset, "precio_fin")
                            continue // error al recuperar precio_fin
                        }
                        // [comis_fin]
                        try {
                            inv.comisFin = parts[12].toDouble()
                        } catch (e: Exception) {
                            addRowError(errors, offset, "comis_fin")
                            continue // error al recuperar comis_fin
                        }
                        // [sl]: Stop Loss
                        try {
                            inv.sl = parts[14].toDouble()
                        } catch (e: Exception) {
                            addRowError(errors, offset, "sl")
                            continue // error al recuperar sl
                        }
                        // [sg]: Stop Gain
                        try {
                            inv.sg = parts[15].toDouble()
                        } catch (e: Exception) {
                            addRowError(errors, offset, "sg")
                            continue // error al recuperar sg
                        }
                        // [divid]
                        try {
                            inv.divid = parts[16].toDouble()
                        } catch (e: Exception) {
                            addRowError(errors, offset, "divid")
                            continue // error al recuperar divid
                        }
                        // [otros_datos]
                        if (parts.size < 18) { addRowError(errors, offset, "otros_datos"); continue }
                        // The last column is taken as it is, untrimmed and possibly empty; any
                        // parts beyond index 17 are ignored.
                        inv.otrosDatos = parts[17]
                        try {
                            // [Cartera]
                            var pid = PortfolioEntry.getIdBySymbol(portfolios, parts[0])
                            // A result of 0 is treated as no group having this symbol, and a group
                            // is then created in the database.
                            if (pid == 0) {
                                // cartera nueva: se inserta en la base
                                val pe = PortfolioEntry(0, parts[0])
                                // The id returned by the insert is stored in the new entry, so
                                // this row and later ones use the id the database assigned.
                                pid = MyDataBase.getInstance().dao().insertGroup(pe).toInt()
                                // agrega al array evitando recarga.
                                pe.id = pid
                                portfolios.add(pe)
                            }
                            inv.cartera = pid
                            // The investment is kept only after its portfolio resolves, so a
                            // failed group insert drops just this row.
                            investments.add(inv)
                            // Collects each distinct type id, in first-seen order, for the symbol
                            // update after the insert.
                            types.add(inv.type)
                        } catch (e: Exception) {
                            addRowError(errors, offset, portfolioColumn)
                            // error al recuperar PortfolioId
                        }
                    } // while
                }
            }
            catch (e: Exception) {
                // A failure outside the per-row handlers, such as a uri that cannot be read, adds
                // one general error; rows parsed before it are kept and still inserted.
                errors.add(activity.getString(R.string.err_import_title))
                AppUtils.logError(e)
            }
            // The empty-import message appears only when nothing parsed and nothing failed, for
            // example a file holding just the header.
            if ( investments.isEmpty() && errors.isEmpty() ) {
                errors.add(activity.getString(R.string.err_import_vacio))
            }
            else if ( !investments.isEmpty() ){
                // All parsed rows go in one insertList call; the callback then passes the token to
                // the price fetch and to the symbol update for the imported types.
                MyDataBase.getInstance().dao().insertList(investments)
                MyFcmService.fetchFcmToken {
                    val filter = InvestmentFilter().setIncludeOthers(true).setIncludeFci(true)
                    PciosFetchTask(filter).fetchPcios(listOf(it))
                    TaskGetSimb(it, false).actualizarSimb(types.toIntArray())
                }
            }
            withContext(Dispatchers.Main) {
                // Any error, even when some rows were saved, shows the dialog listing them one per
                // line instead of the success toast.
                if (errors.isEmpty()) {
                    Toast.makeText(
                        MyApp.context,
                        R.string.listo, Toast.LENGTH_SHORT
                    ).show()
                }
                else {
                    ConfirmDialog.newInstance(
                        0, activity.getString(R.string.err_import_title),
                        activity.getString(R.string.err_datos_a_import, errors.joinToString ("\n")),
                        null, "").
                    show(activity.supportFragmentManager, "dialog")
                }
            }
        }
    }
    // end CvsHandler
}
