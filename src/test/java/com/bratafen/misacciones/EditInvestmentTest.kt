/*
 * Drives the investment editor inside a real ActivityMain under Robolectric: each test fills its
 * fields, answers its date pickers and dialogs, taps its save menu item and then reads the
 * database rows the save produced. Every test starts from freshDatabaseAndBackend plus a stored
 * ARS/USD rate. It reaches the editor through one of the app's own entry points: the add menu, or
 * a holding's edit, add or dividend menu item. Results of a save are checked through waitFor
 * polling rather than right after the tap, and ShadowToast is reset before any save whose toast is
 * asserted.
 */
package com.bratafen.misacciones

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.coins.AppUtils
import app.coins.SearchableAdapter
import backend.LocalBackend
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
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.GregorianCalendar
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

/** The investment editor (EditInvestmentFragment) as ActivityMain and CarteraAdapter open it. */
@RunWith(RobolectricTestRunner::class)
class EditInvestmentTest {
    /**
     * Assigned by startMain, directly or through openNewEditor/openPortfolioOne; every view helper
     * reads through it, so one of those must run first.
     */
    private lateinit var main: ActivityMain
    /**
     * Not cached: the fragment is looked up by its "fre" tag on each access, so helpers always
     * reach the editor currently attached; the cast throws if none is showing.
     */
    private val editor get() = main.supportFragmentManager.findFragmentByTag("fre") as EditInvestmentFragment

    /**
     * commit() writes the rate before any activity is built; the bond and crypto cases expect its
     * 1010.5 buy price prefilled and "USD|1010.5|1050.0" stored as moneda.
     */
    @Before
    fun setUp() {
        freshDatabaseAndBackend()
        // the ARS/USD rates the editor prefills in new mode (buy|sell|time)
        PreferenceManager.getDefaultSharedPreferences(MyApp.context).edit()
            .putString("USD_APP", "1010.5|1050.0|1714680000").commit()
    }

    private fun startMain() {
        main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        settle()
    }

    /** ActivityMain's menu action_agregar opens the editor in mode 0. */
    private fun openNewEditor() {
        startMain()
        main.onOptionsItemSelected(RoboMenuItem(R.id.action_agregar))
        // The portfolio spinner has no items until the editor has loaded them; the safe-call chain
        // counts 0 while the fragment or its view is still missing.
        waitFor("editor with its portfolios") {
            (main.supportFragmentManager.findFragmentByTag("fre")?.view?.findViewById<Spinner>(R.id.cartera)?.adapter?.count ?: 0) > 0
        }
    }

    /**
     * The !! makes a wrong id fail here, at the lookup, instead of later with a less clear error.
     */
    private fun <T : View> v(id: Int): T = editor.requireView().findViewById<T>(id)!!
    /**
     * Going through setText fires the field's text watchers, which the break-even and stop texts
     * in the typing test depend on.
     */
    private fun text(id: Int, s: String) = v<TextView>(id).setText(s as CharSequence)
    /**
     * Null when the field shows no error; callers compare either the CharSequence itself or its
     * toString().
     */
    private fun error(id: Int): CharSequence? = v<TextView>(id).error
    /**
     * Sorting by id makes positions follow insertion order, so rows()[0] is the first row saved.
     */
    private fun rows() = io { dao.getAllItems() }.sortedBy { it.id }
    /**
     * GregorianCalendar months are zero-based: millis(2024, 0, 15) is midnight of 15 January 2024
     * in the default time zone.
     */
    private fun millis(y: Int, m: Int, d: Int) = GregorianCalendar(y, m, d).timeInMillis
    private fun str(id: Int, vararg args: Any) = main.getString(id, *args)

    private fun select(spinnerId: Int, item: Int) {
        val sp = v<Spinner>(spinnerId)
        // The spinners hold Int values (types or portfolio ids), so the position is found by
        // equality with item; first throws NoSuchElementException when the value is absent.
        sp.setSelection((0 until sp.adapter.count).first { sp.adapter.getItem(it) == item })
        settle(40)
        // Confirms that the selection survived the editor's reaction to the change.
        assertEquals(item, sp.selectedItem)
    }

    /** Waits until the autocomplete holds the chosen type's symbols (LocalBackend serves them). */
    private fun symbolsLoaded(type: Int = 1) = waitFor("symbols of type $type") {
        (v<AutoCompleteTextView>(R.id.simb).adapter as SearchableAdapter).items.let { l -> l.isNotEmpty() && l.all { it.type == type } }
    }

    /** Taps a date field and answers DatePickerFragment's dialog (negative = its cancel button). */
    private fun pickDate(fieldId: Int, y: Int, m: Int, d: Int, button: Int = DialogInterface.BUTTON_POSITIVE) {
        v<TextView>(fieldId).performClick()
        settle(40)
        // The click must have shown a DatePickerDialog as the latest dialog, or the cast fails.
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Same zero-based month as millis, so pickDate(id, 2024, 0, 15) shows 15/01/2024.
        dialog.updateDate(y, m, d)
        dialog.getButton(button).performClick()
        settle(40)
    }

    /** The editor's menu item action_guardar, through the activity's menu. */
    private fun save() {
        // Clicking through the activity's menu lets the fragment's own menu handling receive the
        // item.
        shadowOf(main).clickMenuItem(R.id.action_guardar)
        settle(40)
    }

    private fun saveAndWait(count: Int) {
        // Without the reset, a toast from an earlier save would satisfy the toast wait below at
        // once.
        ShadowToast.reset()
        save()
        // count is the total number of rows expected after the save, not the number added by it.
        waitFor("$count rows") { rows().size == count }
        waitFor("saved toast") { ShadowToast.getTextOfLatestToast() == str(R.string.inver_saved) }
    }

    /**
     * The latest dialog may be a framework or an appcompat AlertDialog, and each branch casts to
     * one of them; any other dialog type throws ClassCastException.
     */
    private fun clickDialogButton(button: Int) {
        (ShadowDialog.getLatestDialog() as android.app.Dialog).let {
            (if (it is AlertDialog) it.getButton(button) else (it as androidx.appcompat.app.AlertDialog).getButton(button)).performClick()
        }
        settle(40)
    }

    /** Overview -> portfolio 1 (summary rows) as the user taps them. */
    private fun openPortfolioOne(): List<RecyclerView.ViewHolder> {
        startMain()
        // The first overview row is portfolio 1; tapping it replaces the list with that
        // portfolio's summary rows.
        main.listRows().first().itemView.performClick()
        settle()
        return main.listRows()
    }

    /** Overview -> portfolio 1 -> the symbol's operations (CarteraAdapter.InverHolder rows). */
    private fun openOperations(): List<CarteraAdapter.InverHolder> {
        // Tapping a summary row lists that symbol's individual operations.
        openPortfolioOne().first().itemView.performClick()
        settle()
        // The cast throws if any listed row is not an InverHolder.
        return main.listRows().map { it as CarteraAdapter.InverHolder }
    }

    /** A long GGAL holding: 10 at 100 with commission 5, opened 15/01/2024. */
    private fun insertGgal(): Int {
        io {
            // Inserted straight through the dao, bypassing the editor, so the edit, add and
            // dividend tests start from one known open lot worth 10 × 100 = 1000 plus commission
            // 5.
            dao.insertItems(Investment.TYPES.create(1).apply {
                type = 1; cartera = 1; simbolo = "GGAL"; cant = 10.0
                setOpenDate(millis(2024, 0, 15)); setOpenPrice(100.0); setOpenCommission(5.0)
            })
        }
        // single() also asserts that the database held no other row.
        return rows().single().id
    }

    @Test
    fun newShareOperationIsSavedWithPriceFetchAndFormClears() {
        openNewEditor()
        // New mode defaults to type 1 and portfolio spinner value 0; the save below still stores
        // cartera 1, and the bond and fund cases store 2 and 8, so with 0 selected the row gets
        // the chosen type's number.
        assertEquals(1, v<Spinner>(R.id.sp_tipo_inver).selectedItem)
        assertEquals(0, v<Spinner>(R.id.cartera).selectedItem)
        val symbol = v<AutoCompleteTextView>(R.id.simb)
        val adapter = symbol.adapter as SearchableAdapter
        symbolsLoaded()
        symbol.requestFocus()
        symbol.setText("gal")
        // "gal" must match inside "GGAL", not only at its start, and must leave it as the only
        // suggestion.
        waitFor("suggestions") { (0 until adapter.count).map { adapter.getItem(it) } == listOf("GGAL") }
        symbol.setText(adapter.getItem(0))
        pickDate(R.id.fecha_ini, 2024, 0, 15)
        assertEquals("15/01/2024", v<TextView>(R.id.fecha_ini).text.toString())
        text(R.id.cant_ini, "10"); text(R.id.pcio_ini, "100"); text(R.id.comis_ini, "5")
        // otro_ingr is stored as divid (7.0) and notas as otrosDatos.
        text(R.id.sl, "90"); text(R.id.sg, "130"); text(R.id.otro_ingr, "7"); text(R.id.notas, "first")
        saveAndWait(1)
        val row = rows().single()
        assertEquals("GGAL", row.simbolo); assertEquals(1, row.type); assertEquals(1, row.cartera)
        // posis 1 is the default long position; fechaFin 0 marks the lot as still open.
        assertEquals(1, row.posis); assertEquals(millis(2024, 0, 15), row.fechaIni); assertEquals(0L, row.fechaFin)
        assertEquals(10.0, row.cant, 0.0); assertEquals(100.0, row.precioIni, 0.0); assertEquals(5.0, row.comisIni, 0.0)
        assertEquals(90.0, row.sl, 0.0); assertEquals(130.0, row.sg, 0.0); assertEquals(7.0, row.divid, 0.0)
        // Pesos leave moneda null.
        assertEquals("first", row.otrosDatos); assertNull(row.moneda)
        // A save is expected to fetch and store a price for the new symbol, which shows up as a
        // request to the local backend's /valoresapp.
        waitFor("price of GGAL") { io { dao.countPrices("GGAL", 1) } > 0 }
        assertTrue(LocalBackend.requests("/valoresapp") > 0)
        // After a new-mode save the form clears: symbol and quantity are empty and the date shows
        // its hint again.
        assertEquals("", symbol.text.toString())
        assertEquals("", v<EditText>(R.id.cant_ini).text.toString())
        assertEquals(str(R.string.enviar_validez_hint), v<TextView>(R.id.fecha_ini).text.toString())
    }

    @Test
    fun bondCryptoFundAndFixedTermSaveWhatTheirLayoutsShow() {
        openNewEditor()
        // bond: currency choice, dollars with the prefilled ARS/USD rates, quantity warning
        select(R.id.sp_tipo_inver, 2)
        symbolsLoaded(2)
        // Choosing the bond type shows msj_cant_bono on the quantity at once; it is only a notice,
        // and the save below goes through with it still set.
        assertEquals(str(R.string.msj_cant_bono), error(R.id.cant_ini).toString())
        // The dollar option reveals the dollar price field prefilled with the stored buy rate.
        v<RadioButton>(R.id.radio_butt_dolar).isChecked = true
        assertEquals(View.VISIBLE, v<View>(R.id.pcio_dolar_ini).visibility)
        assertEquals("1010.5", v<EditText>(R.id.pcio_dolar_ini).text.toString())
        text(R.id.simb, "AL30"); pickDate(R.id.fecha_ini, 2024, 1, 1)
        text(R.id.cant_ini, "1000"); text(R.id.pcio_ini, "62.5"); text(R.id.comis_ini, "1")
        saveAndWait(1)
        rows()[0].let {
            assertEquals("AL30", it.simbolo); assertEquals(2, it.cartera); assertEquals(62.5, it.precioIni, 0.0)
            // moneda keeps the buy and sell rates from "1010.5|1050.0|1714680000" and drops the
            // time.
            assertEquals("USD|1010.5|1050.0", it.moneda)
        }
        // crypto: no currency choice, always dollars
        select(R.id.sp_tipo_inver, 4)
        symbolsLoaded(4)
        assertEquals(View.GONE, v<View>(R.id.radio_group_moneda).visibility)
        // The crypto notice sits on the price field as its error text.
        assertEquals(str(R.string.msj_pcio_crypto), error(R.id.pcio_ini).toString())
        text(R.id.simb, "bitcoin"); pickDate(R.id.fecha_ini, 2024, 1, 2)
        text(R.id.cant_ini, "0.5"); text(R.id.pcio_ini, "63000"); text(R.id.sl, "50000")
        saveAndWait(2)
        rows()[1].let {
            // Typed "bitcoin" is stored upper-cased.
            assertEquals("BITCOIN", it.simbolo); assertEquals(4, it.type); assertEquals(0.5, it.cant, 0.0)
            assertEquals(50000.0, it.sl, 0.0); assertEquals("USD|1010.5|1050.0", it.moneda)
        }
        // fund: name in title case, no position or stops
        select(R.id.sp_tipo_inver, 8)
        assertEquals(View.GONE, v<View>(R.id.radio_group_posic).visibility)
        assertEquals(View.GONE, v<View>(R.id.sl).visibility)
        // Pesos for the fund, so its moneda is null.
        v<RadioButton>(R.id.radio_butt_peso).isChecked = true
        symbolsLoaded(8)
        text(R.id.simb, "fima premium a"); pickDate(R.id.fecha_ini, 2024, 1, 3)
        text(R.id.cant_ini, "200"); text(R.id.pcio_ini, "55")
        saveAndWait(3)
        rows()[2].let {
            // The name is stored title-cased, and posis is still 1 although the position choice is
            // hidden.
            assertEquals("Fima Premium A", it.simbolo); assertEquals(8, it.cartera); assertEquals(1, it.posis)
            assertNull(it.moneda); assertEquals(200.0, it.cant, 0.0)
        }
        // fixed-term deposit: rate and amount, no final quantity; closed with a final date and amount
        select(R.id.sp_tipo_inver, 9)
        assertEquals(View.GONE, v<View>(R.id.cant_fin).visibility)
        assertEquals(View.GONE, v<View>(R.id.comis_fin).visibility)
        text(R.id.simb, "pf bna 30"); pickDate(R.id.fecha_ini, 2024, 1, 4)
        // For this type cant_ini carries the rate (35) and pcio_ini the amount deposited.
        text(R.id.cant_ini, "35"); text(R.id.pcio_ini, "100000")
        pickDate(R.id.fecha_fin, 2024, 2, 5); text(R.id.pcio_fin, "102876")
        saveAndWait(4)
        rows()[3].let {
            assertEquals("Pf Bna 30", it.simbolo); assertEquals(9, it.type); assertEquals(35.0, it.cant, 0.0)
            assertEquals(100000.0, it.precioIni, 0.0); assertEquals(102876.0, it.precioFin, 0.0)
            // A closing date and amount alone are enough to close it, so isOpen is false.
            assertEquals(millis(2024, 2, 5), it.fechaFin); assertFalse(it.isOpen)
        }
    }

    @Test
    fun requiredFieldsAndBadNumbersAreRefusedOnTheirFieldsAndAnUnknownSymbolAsksFirst() {
        openNewEditor()
        symbolsLoaded()
        val required = str(R.string.error_field_required)
        save()
        // Each save stops at the first failing field, in the order simb, fecha_ini, cant_ini,
        // closing fields; each step below fills one more so that the next check is reached.
        assertEquals(required, error(R.id.simb))
        text(R.id.simb, "GGAL"); save()
        assertEquals(required, error(R.id.fecha_ini))
        pickDate(R.id.fecha_ini, 2024, 0, 15); save()
        assertEquals(required, error(R.id.cant_ini))
        // A zero quantity gets its own message, distinct from the empty-field one.
        text(R.id.cant_ini, "0"); text(R.id.pcio_ini, "100"); save()
        assertEquals(str(R.string.error_field_cant_required), error(R.id.cant_ini))
        text(R.id.cant_ini, "10"); text(R.id.comis_ini, "x"); save()   // "x" becomes a lone separator
        assertEquals(str(R.string.error_field_numb_exception), error(R.id.comis_ini))
        // A closing price without a closing date is refused on the date field.
        text(R.id.comis_ini, ""); text(R.id.pcio_fin, "120"); save()
        assertEquals(str(R.string.error_field_required_fin), error(R.id.fecha_fin))
        // 1 Dec 2023 is before the 15 Jan 2024 opening; that case is reported as a toast rather
        // than a field error, so the toast is reset first.
        pickDate(R.id.fecha_fin, 2023, 11, 1); ShadowToast.reset(); save()
        assertEquals(str(R.string.error_field_fecha_fin_mal), ShadowToast.getTextOfLatestToast())
        pickDate(R.id.fecha_fin, 2024, 1, 1); save()
        assertEquals(str(R.string.error_field_required_fin), error(R.id.cant_fin))
        text(R.id.cant_fin, "x"); save()
        assertEquals(str(R.string.error_field_numb_exception), error(R.id.cant_fin))
        text(R.id.cant_fin, "20"); save()
        // Closing 20 of an opening 10 is refused on cant_fin.
        assertEquals(str(R.string.error_field_cant_final), error(R.id.cant_fin))
        // None of the refused saves wrote a row.
        assertTrue(rows().isEmpty())
        // the picker's cancel button empties the closing date; a symbol not in the type's list asks first
        pickDate(R.id.fecha_fin, 2024, 1, 1, DialogInterface.BUTTON_NEGATIVE)
        assertEquals("", v<TextView>(R.id.fecha_fin).text.toString())
        // Clearing the closing fields leaves only the symbol check; "zzz" is not among type 1's
        // symbols.
        text(R.id.cant_fin, ""); text(R.id.pcio_fin, ""); text(R.id.simb, "zzz")
        save()
        val ask = main.supportFragmentManager.findFragmentByTag("dialog") as ConfirmDialog
        // The question quotes the upper-cased symbol and the type's group label; nothing is
        // written until it is answered.
        assertEquals(str(R.string.msj_simb_vs_tipo, "ZZZ", str(R.string.group_acc)), ask.requireArguments().getCharSequence("msj"))
        assertTrue(rows().isEmpty())
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        waitFor("saved after confirming") { rows().size == 1 }
        assertEquals("ZZZ", rows()[0].simbolo)
    }

    @Test
    fun editUpdatesTheSameRow() {
        val id = insertGgal()
        // pmnuEdit opens the editor on that row with its values prefilled.
        openOperations().single().onMenuItemClick(RoboMenuItem(R.id.pmnuEdit))
        settle()
        // Whole numbers are shown without decimals.
        assertEquals("10", v<EditText>(R.id.cant_ini).text.toString())
        assertEquals("100", v<EditText>(R.id.pcio_ini).text.toString())
        assertEquals("15/01/2024", v<TextView>(R.id.fecha_ini).text.toString())
        text(R.id.pcio_ini, "110"); text(R.id.sl, "95")
        save()
        waitFor("updated") { rows().single().precioIni == 110.0 }
        rows().single().let {
            // The same id means the row was updated in place, and the fields not retyped keep
            // their stored values.
            assertEquals(id, it.id); assertEquals(10.0, it.cant, 0.0); assertEquals(95.0, it.sl, 0.0)
            assertEquals(5.0, it.comisIni, 0.0); assertEquals(millis(2024, 0, 15), it.fechaIni)
        }
        // After an edit save the editor is left and the holding's list is back in the container.
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.fragment_container) is InvestmentFragment)
    }

    @Test
    fun addToPositionSavesEachNewLotWithTheFixedSymbol() {
        insertGgal()
        // mode 2 from the summary row's menu: symbol, type and portfolio fixed; each save adds a lot
        openPortfolioOne().first().let { (it as CarteraAdapter.InverHolder).onMenuItemClick(RoboMenuItem(R.id.pmnuAgregar)) }
        settle()
        // The title shows the add-to-position label upper-cased and the symbol cannot be edited.
        assertEquals(str(R.string.aumentar).uppercase(), v<TextView>(R.id.titulo).text.toString())
        assertFalse(v<View>(R.id.simb).isEnabled)
        pickDate(R.id.fecha_ini, 2024, 1, 1); text(R.id.cant_ini, "5"); text(R.id.pcio_ini, "130"); text(R.id.comis_ini, "2")
        saveAndWait(2)
        // Unlike a new-mode save, the fixed symbol stays in the form for the next lot.
        assertEquals("GGAL", v<TextView>(R.id.simb).text.toString())
        pickDate(R.id.fecha_ini, 2024, 1, 2); text(R.id.cant_ini, "1"); text(R.id.pcio_ini, "140")
        saveAndWait(3)
        rows().drop(1).forEach { assertEquals("GGAL", it.simbolo); assertEquals(1, it.cartera); assertEquals(1, it.type) }
        assertEquals(listOf(10.0, 5.0, 1.0), rows().map { it.cant })
        assertEquals(listOf(100.0, 130.0, 140.0), rows().map { it.precioIni })
    }

    @Test
    fun stockDividendConfirmsThenDilutesThePrice() {
        val id = insertGgal()
        // pmnuDividEspecie opens the stock-dividend form, where no price is entered.
        openOperations().single().onMenuItemClick(RoboMenuItem(R.id.pmnuDividEspecie))
        settle()
        assertEquals(View.GONE, v<View>(R.id.pcio_ini).visibility)
        text(R.id.cant_ini, "5"); text(R.id.comis_ini, "1")
        save()
        val ask = main.supportFragmentManager.findFragmentByTag("dialog") as ConfirmDialog
        // The preview holds quantity, price and commission: 10 + 5 = 15 shares, the 1000 cost
        // spread over 15 gives 66.67, and commission 5 + 1 = 6; the row is untouched until
        // confirmed.
        assertEquals(arrayListOf(15.0, 1000.0 / 15, 6.0), ask.requireArguments().getSerializable("pru"))
        assertEquals(10.0, rows().single().cant, 0.0)
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        waitFor("dividend saved") { rows().single().cant == 15.0 }
        rows().single().let {
            // The dividend rewrites the same row rather than adding one.
            assertEquals(id, it.id); assertEquals(1000.0 / 15, it.precioIni, 1e-9); assertEquals(6.0, it.comisIni, 0.0)
        }
    }

    @Test
    fun alertEntryNeedsASymbolAndOneLevel() {
        openNewEditor()
        // Portfolio 20 turns the editor into an alert entry: the quantity is hidden and the sl
        // label reads as a "less than" level.
        select(R.id.cartera, 20)
        assertEquals(View.GONE, v<View>(R.id.cant_ini).visibility)
        assertEquals(str(R.string.alert_txt_menor_a), v<TextView>(R.id.txt_sl).text.toString())
        text(R.id.simb, "GGAL"); save()
        // With neither level filled the save is refused on sl.
        assertEquals(str(R.string.error_field_required), error(R.id.sl))
        val before = System.currentTimeMillis()
        // One level is enough; the empty sl is stored as 0.0.
        text(R.id.sg, "5200")
        saveAndWait(1)
        rows().single().let {
            assertEquals(20, it.cartera); assertEquals("GGAL", it.simbolo); assertEquals(1, it.posis)
            assertEquals(0.0, it.sl, 0.0); assertEquals(5200.0, it.sg, 0.0); assertEquals(0.0, it.cant, 0.0)
            // No date is picked, so fechaIni is taken at save time and must not be earlier than
            // before.
            assertTrue(it.fechaIni >= before)
        }
    }

    @Test
    fun partialCloseSplitsTheRowProRataAfterConfirming() {
        openNewEditor()
        symbolsLoaded()
        text(R.id.simb, "GGAL"); pickDate(R.id.fecha_ini, 2024, 0, 15)
        text(R.id.cant_ini, "100"); text(R.id.pcio_ini, "10"); text(R.id.comis_ini, "10"); text(R.id.otro_ingr, "20")
        text(R.id.sl, "8")
        pickDate(R.id.fecha_fin, 2024, 2, 1); text(R.id.cant_fin, "40"); text(R.id.pcio_fin, "12"); text(R.id.comis_fin, "3")
        // Closing 40 of 100 asks through PartialCloseDialog first, and nothing is stored before
        // the answer.
        save()
        assertTrue(main.supportFragmentManager.findFragmentByTag("dialog") is PartialCloseDialog)
        assertTrue(rows().isEmpty())
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        waitFor("two rows") { rows().size == 2 }
        // The row is split in the ratio 40/100, the closed part inserted first: commission 10
        // becomes 4 and 6, other income 20 becomes 8 and 12; only the closed part gets the closing
        // date, price and commission.
        val (closed, rest) = rows()
        assertEquals(40.0, closed.cant, 0.0); assertEquals(4.0, closed.comisIni, 1e-9); assertEquals(8.0, closed.divid, 1e-9)
        assertEquals(millis(2024, 2, 1), closed.fechaFin); assertEquals(12.0, closed.precioFin, 0.0); assertEquals(3.0, closed.comisFin, 0.0)
        assertEquals(60.0, rest.cant, 0.0); assertEquals(6.0, rest.comisIni, 1e-9); assertEquals(12.0, rest.divid, 1e-9)
        assertEquals(0L, rest.fechaFin); assertEquals(0.0, rest.precioFin, 0.0); assertEquals(0.0, rest.comisFin, 0.0)
        listOf(closed, rest).forEach {
            assertEquals("GGAL", it.simbolo); assertEquals(10.0, it.precioIni, 0.0); assertEquals(8.0, it.sl, 0.0)
            assertEquals(millis(2024, 0, 15), it.fechaIni)
        }
    }

    @Test
    fun breakEvenStopResultsAndRewardRiskFollowTheTyping() {
        openNewEditor()
        val recovery = v<TextView>(R.id.txt_pcio_recupero)
        text(R.id.cant_ini, "10"); text(R.id.pcio_ini, "100"); text(R.id.comis_ini, "10")
        // 1000 + 10 paid, and a 1% fee again on the way out: 1010 / 9.9, rounded up
        assertEquals(View.VISIBLE, recovery.visibility)
        assertEquals(str(R.string.pcio_recupero, AppUtils.formatCurrency(null, 1, 102.03)), recovery.text.toString())
        text(R.id.sl, "90"); text(R.id.sg, "130")
        // A stop at 90 against 100 is −10%; the amount is 10 × (90 − 100) − 10 paid − 9 (1% of the
        // 900 exit) = −119.
        assertEquals(str(R.string.txt_var_stops, AppUtils.percentFormat().format(-0.1), AppUtils.formatCurrency(null, 1, -119.0)),
            v<TextView>(R.id.txt_mto_sl).text.toString())
        // Target 130 is +30%: 10 × 30 − 10 − 13 (1% of the 1300 exit) = 277.
        assertEquals(str(R.string.txt_var_stops, AppUtils.percentFormat().format(0.3), AppUtils.formatCurrency(null, 1, 277.0)),
            v<TextView>(R.id.txt_mto_sg).text.toString())
        // Reward over risk is 277 / 119 = 2.328, shown as 2.33.
        assertEquals("Beneficio/riesgo: " + AppUtils.decimalFormat().format(2.33), v<TextView>(R.id.riesg_benef).text.toString())
        // a short sells first: (1000 - 10) / 10.1, rounded down
        v<RadioButton>(R.id.radio_pos_short).isChecked = true
        assertEquals(str(R.string.pcio_recupero, AppUtils.formatCurrency(null, 1, 98.01)), recovery.text.toString())
        text(R.id.comis_ini, "")
        // Clearing the commission hides the break-even text again.
        assertEquals(View.GONE, recovery.visibility)
    }

    @Test
    fun newPortfolioFromTheEditorIsSelected() {
        openNewEditor()
        // The add button opens CartNameDialog over the editor.
        v<View>(R.id.add_cartera).performClick()
        settle()
        assertTrue(main.supportFragmentManager.findFragmentByTag("dialog") is CartNameDialog)
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.findViewById<EditText>(R.id.edt_add_cart)!!.setText("largo plazo")
        // as on a device, the dialog is gone before the insert returns: hold the database meanwhile
        val held = CountDownLatch(1); val release = CountDownLatch(1)
        // The thread opens a database transaction and blocks inside it until release, so the
        // portfolio insert cannot finish; held.await makes sure the transaction is open before the
        // click.
        val holder = thread { MyDataBase.getInstance().runInTransaction { held.countDown(); release.await() } }
        held.await()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // The dialog is already dismissed while its insert is still pending.
        assertNull(main.supportFragmentManager.findFragmentByTag("dialog"))
        // Releasing then joining ends the blocking thread before the checks below.
        release.countDown(); holder.join()
        waitFor("portfolio stored") { io { dao.getGroupsSnapshot() }.any { it.symbol == "LARGO PLAZO" } }
        val id = io { dao.getGroupsSnapshot() }.first { it.symbol == "LARGO PLAZO" }.id
        waitFor("created toast") { ShadowToast.getTextOfLatestToast() == str(R.string.add_cart_hecho) }
        // The new portfolio must still get selected in the editor although the dialog that created
        // it is gone.
        waitFor("new portfolio selected") { v<Spinner>(R.id.cartera).selectedItem == id }
    }
}
