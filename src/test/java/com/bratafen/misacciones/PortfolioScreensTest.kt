/*
 * Robolectric tests of ActivityMain's portfolio screens, run against operations, quotes and
 * portfolios written through the DAO before each test. They cover the overview cards, per-symbol
 * summary rows, the instrument and operation detail screens, charts, closing a position, creating,
 * renaming and deleting portfolios, and launcher shortcuts. Screens are found in
 * fragment_container, and the helper rows() measures and lays out their RecyclerView by hand so
 * that every row gets a view holder. waitFor advances the clock until the asynchronous loading
 * shows the expected state. Expected texts are built with the same AppUtils formatters the app
 * uses, so each assert checks a value, not a locale's format.
 */
package com.bratafen.misacciones

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.text.format.DateFormat
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.coins.AppUtils
import app.coins.PortfolioEntry
import app.coins.PriceRecord
import app.coins.SymbolRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.math.RoundingMode
import java.util.concurrent.TimeUnit

/** The portfolio screens of ActivityMain, on a database filled through the app's DAO. */
@RunWith(RobolectricTestRunner::class)
class PortfolioScreensTest {
    /**
     * Times are in milliseconds. JUnit makes a new instance for each test, so now is fixed once
     * per test, and every stored date and expected date comes from that one instant.
     */
    private val day = 86_400_000L
    private val hour = 3_600_000L
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() {
        // The reset must come first: fill() writes into the fresh database.
        freshDatabaseAndBackend()
        fill()
    }

    /**
     * posis is passed to Investment.TYPES.create: fill uses 1 for long positions and -1 for the
     * short one. rest runs last, so it sets dates, prices, stops and notes after the common
     * fields.
     */
    private fun op(id: Int, cartera: Int, type: Int, simbolo: String, posis: Int, cant: Double, rest: Investment.() -> Unit) =
        Investment.TYPES.create(posis).apply {
            this.id = id; this.cartera = cartera; this.type = type; this.simbolo = simbolo; this.cant = cant; rest()
        }

    /** Acciones (1): GGAL long closed and open, GGAL short open; Cedears (3) and LARGO PLAZO (21): AAPL;
     *  VACIA (22) empty; Alertas (20): GGAL below its low level, YPFD between its levels. */
    private fun fill() = io {
        // Only GGAL has a symbol record, with a name and a logo URL; the instrument test waits for
        // that logo.
        dao.updateSymbols(listOf(SymbolRecord("GGAL", 1, "Grupo Galicia", "https://api.example/logos/ggal.png")))
        dao.insertGroup(PortfolioEntry(21, "LARGO PLAZO"))
        dao.insertGroup(PortfolioEntry(22, "VACIA"))
        // Quote times are stored in seconds (now / 1000). The last argument is 1 for the shares
        // and 3 for AAPL, matching the type of the operations on each symbol.
        dao.savePrices(listOf(
            PriceRecord("GGAL", 5000.0, 0.025, now / 1000, 1),
            PriceRecord("YPFD", 25000.0, -0.01, now / 1000, 1),
            PriceRecord("AAPL", 9000.0, 0.012, now / 1000, 3)))
        // Op 12 opens 365 days and one hour ago, and the details expect "365 días", so the extra
        // hour is dropped from the day count. Ops 16 and 17 have quantity 0 and only sl/sg levels:
        // they are the alerts.
        dao.insertList(listOf(
            op(11, 1, 1, "GGAL", 1, 5.0) {
                setOpenDate(now - 500 * day); setOpenPrice(3000.0)
                setCloseDate(now - 400 * day); setClosePrice(4500.0)
            },
            op(12, 1, 1, "GGAL", 1, 10.0) {
                // 10 × 4000 plus a commission of 40 gives the 40040 invested that the overview and
                // details expect.
                setOpenDate(now - 365 * day - hour); setOpenPrice(4000.0); setOpenCommission(40.0)
                sl = 3600.0; sg = 6000.0; otrosDatos = "compra inicial"
            },
            op(13, 1, 1, "GGAL", -1, 2.0) { setOpenDate(now - 50 * day); setOpenPrice(5500.0) },
            op(14, 3, 3, "AAPL", 1, 1.0) { setOpenDate(now - 100 * day); setOpenPrice(7000.0) },
            op(15, 21, 3, "AAPL", 1, 4.0) { setOpenDate(now - 365 * day + hour); setOpenPrice(8000.0) },
            op(16, 20, 1, "GGAL", 1, 0.0) { setOpenDate(now - 10 * day); sl = 5500.0; sg = 7000.0 },
            op(17, 20, 1, "YPFD", 1, 0.0) { setOpenDate(now - 10 * day); sl = 20000.0; sg = 30000.0 }))
    }

    private fun money(v: Double) = AppUtils.formatDefaultCurrencyWithRound("ARS", 1, v)
    private fun pct(v: Double) = AppUtils.percentFormat().format(v)

    /**
     * setClass gives an intent that carries only extras a target, so portfolio(id) intents can be
     * passed straight in.
     */
    private fun startMain(intent: Intent = Intent()): ActivityMain =
        Robolectric.buildActivity(ActivityMain::class.java, intent.setClass(MyApp.context, ActivityMain::class.java)).setup().get()

    /**
     * Without the DATA2 extra, the activity opens the overview (type 0).
     */
    private fun portfolio(id: Int) = Intent().putExtra(DATA2, id)

    private val ActivityMain.shown: Fragment? get() = supportFragmentManager.findFragmentById(R.id.fragment_container)

    /** The list screen on top once it shows rows that pass [ready]. */
    private fun ActivityMain.rows(what: String, ready: (InvestmentFragment, List<RecyclerView.ViewHolder>) -> Boolean):
            Pair<InvestmentFragment, List<RecyclerView.ViewHolder>> = waitFor(what, advanceClock = true) {
        (shown as? InvestmentFragment)?.takeIf { it.view != null }?.let { f ->
            val recycler = f.requireView().findViewById<RecyclerView>(R.id.recycler)!!
            // At 40000 px tall, every row of these small lists is laid out.
            // findViewHolderForAdapterPosition returns null for rows that are not laid out, and
            // mapNotNull drops those.
            recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40000, View.MeasureSpec.EXACTLY))
            recycler.layout(0, 0, 1080, 40000)
            val holders = (0 until (recycler.adapter?.itemCount ?: 0)).mapNotNull { recycler.findViewHolderForAdapterPosition(it) }
            (f to holders).takeIf { ready(f, holders) }
        }
    }

    private fun RecyclerView.ViewHolder.text(id: Int) = itemView.findViewById<TextView>(id)!!.text.toString()
    private fun RecyclerView.ViewHolder.visible(id: Int) = itemView.findViewById<View>(id)!!.visibility == View.VISIBLE
    private fun Fragment.text(id: Int) = requireView().findViewById<TextView>(id)!!.text.toString()
    private fun Fragment.visible(id: Int) = requireView().findViewById<View>(id)!!.visibility == View.VISIBLE

    /**
     * Matching the tag is not enough: the wait goes on until the dialog is actually showing, so
     * its views and buttons can be used.
     */
    private fun ActivityMain.dialog(): DialogFragment = waitFor("dialog", advanceClock = true) {
        (supportFragmentManager.findFragmentByTag("dialog") as? DialogFragment)?.takeIf { it.dialog?.isShowing == true }
    }

    /**
     * Dialogs may be AppCompat or framework AlertDialogs, and the two classes share no getButton,
     * so each is cast on its own.
     */
    private fun Dialog.button(which: Int): Button = when (this) {
        is androidx.appcompat.app.AlertDialog -> getButton(which)
        else -> (this as android.app.AlertDialog).getButton(which)
    }

    private fun latestToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** Taps an item of the toolbar's menu, as the user does. */
    private fun ActivityMain.tap(id: Int) =
        assertTrue(findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)!!.menu.performIdentifierAction(id, 0))

    /**
     * first throws if no card has that title, which fails the test with the missing name.
     */
    private fun List<RecyclerView.ViewHolder>.card(name: String) = first { it.text(R.id.txt_tipo) == "Cartera: $name" }

    @Test
    fun overviewShowsOneCardPerPortfolioAndOpensIt() {
        val main = startMain()
        // Five cards: four named portfolios plus Alertas. Waiting for all five avoids checking a
        // list that is still loading.
        val (overview, cards) = main.rows("cards") { _, h -> h.size == 5 }
        assertEquals(0, overview.type)
        assertEquals(listOf("Cartera: Acciones", "Cartera: Cedears", "Cartera: LARGO PLAZO", "Cartera: VACIA", "Alertas"),
            cards.map { it.text(R.id.txt_tipo) })
        // Acciones: invested 40040 + 15000 + 10000 (short: buy-back cost), current 49950 + 22500 + 11000
        assertEquals(money(65040.0), cards[0].text(R.id.val_inv_ini))
        assertEquals(money(83450.0), cards[0].text(R.id.val_inv_act))
        assertTrue(cards[0].visible(R.id.`var`))
        assertFalse(cards[0].visible(R.id.stops))
        // LARGO PLAZO: 32000 a year ago, 36000 now: IRR 12.5 %
        assertEquals(money(32000.0), cards[2].text(R.id.val_inv_ini))
        assertEquals(money(36000.0), cards[2].text(R.id.val_inv_act))
        assertEquals(pct(0.125), cards[2].text(R.id.`var`))
        // VACIA has no operations, so its amount is hidden rather than shown as zero.
        assertFalse(cards[3].visible(R.id.val_inv_ini))
        // Alertas: the count of alerts, and the GGAL alert reached below its level
        assertEquals("Alertas activas", cards[4].text(R.id.txt_inv_ini))
        // The alert count is 2, from ops 16 and 17.
        assertEquals("2", cards[4].text(R.id.val_inv_ini))
        assertFalse(cards[4].visible(R.id.val_inv_act))
        // GGAL quotes 5000, below its stop of 5500, hence the "Por debajo" badge.
        assertEquals("Por debajo", cards[4].text(R.id.stops))
        // header totals of every portfolio
        assertEquals(money(104040.0), overview.text(R.id.val_inv_ini))
        // Totals: 104040 = 65040 (Acciones) + 7000 (Cedears) + 32000 (LARGO PLAZO), and 128450 =
        // 83450 + 9000 + 36000.
        assertEquals(money(128450.0), overview.text(R.id.val_inv_act))

        // Tapping an empty portfolio only shows a toast, and the overview stays in place.
        cards[3].itemView.performClick()
        assertEquals("La cartera está vacía", latestToast())
        assertTrue(main.shown === overview)

        cards[2].itemView.performClick()
        val (opened, rows) = main.rows("portfolio 21") { f, h -> f.type == 21 && h.size == 1 }
        assertEquals("Cartera: LARGO PLAZO", opened.text(R.id.txt_tipo))
        assertEquals("AAPL", rows[0].text(R.id.lb_simbolo))
    }

    @Test
    fun portfolioShowsOneSummaryRowPerSymbolAndSideAndFiltersByStatus() {
        val main = startMain(portfolio(1))
        val (screen, rows) = main.rows("summaries") { f, h -> f.type == 1 && h.size == 2 }
        // The short side comes before the long side. Its amount received is 2 × 5500 = 11000, and
        // it shows no closing price.
        val shortRow = rows[0]
        assertEquals("GGAL", shortRow.text(R.id.lb_simbolo))
        assertEquals("Corta", shortRow.text(R.id.posc_compra))
        assertEquals("2", shortRow.text(R.id.cant))
        assertEquals(money(5500.0), shortRow.text(R.id.pcio_prom_ini))
        assertFalse(shortRow.visible(R.id.pcio_prom_fin))
        assertEquals(money(11000.0), shortRow.text(R.id.monto_ingr))
        val longRow = rows[1]
        assertEquals("Larga", longRow.text(R.id.posc_compra))
        assertEquals("15", longRow.text(R.id.cant))
        // The long side merges ops 11 and 12: 5 + 10 = 15 units. The average opening price is
        // (15000 + 40000) / 15, so the commission is left out of it.
        assertEquals(money(55000.0 / 15), longRow.text(R.id.pcio_prom_ini))
        // an older closed operation and a newer open one: the average closing price is shown
        assertTrue(longRow.visible(R.id.pcio_prom_fin))
        assertEquals(money(72500.0 / 15), longRow.text(R.id.pcio_prom_fin))
        // 72450 = 22500 (op 11 sold) + 49950 (op 12 at 5000, less a fee of 50). The gain 17410 =
        // 72450 − (15000 + 40040).
        assertEquals(money(72450.0), longRow.text(R.id.monto_ingr))
        assertTrue(longRow.text(R.id.util), longRow.text(R.id.util).matches(Regex("\\Q${money(17410.0)}\\E \\(.+%\\)")))
        assertEquals(money(65040.0), screen.text(R.id.val_inv_ini))

        val prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.context)
        // The status filter is saved in the "esin" preference: 1 for open only, 2 for closed only.
        screen.requireView().findViewById<RadioButton>(R.id.radio_abie)!!.performClick()
        // With open only, the long row loses closed op 11 and shows just op 12's 10 units.
        main.rows("open only") { _, h -> h.size == 2 && h[1].text(R.id.cant) == "10" }
        assertEquals(1, prefs.getInt("esin", -1))
        screen.requireView().findViewById<RadioButton>(R.id.radio_cerr)!!.performClick()
        val (_, closed) = main.rows("closed only") { _, h -> h.size == 1 }
        assertEquals("5", closed[0].text(R.id.cant))
        // A fully closed summary uses its own row layout.
        assertEquals(R.layout.list_item_resumen_cerrada, closed[0].itemViewType)
        assertEquals(2, prefs.getInt("esin", -1))

        // a new screen keeps the filter
        val again = startMain(portfolio(1))
        // A new activity reads "esin" back, so both the radio button and the list start filtered
        // to closed.
        val (kept, keptRows) = again.rows("kept filter") { f, h -> f.type == 1 && h.size == 1 }
        assertTrue(kept.requireView().findViewById<RadioButton>(R.id.radio_cerr)!!.isChecked)
        assertEquals("5", keptRows[0].text(R.id.cant))
    }

    @Test
    fun summaryRowOpensItsInstrumentWithItsOperationsAndQuote() {
        val main = startMain(portfolio(1))
        val (_, rows) = main.rows("summaries") { f, h -> f.type == 1 && h.size == 2 }
        rows[1].itemView.performClick()
        // The instrument screen is recognised by its include_simbolos header, which the portfolio
        // list does not show.
        val (screen, ops) = main.rows("GGAL long") { f, h -> h.isNotEmpty() && f.visible(R.id.include_simbolos) }
        assertEquals(listOf("5", "10"), ops.map { it.text(R.id.cant) })
        assertEquals("GGAL", screen.text(R.id.lb_simbolo))
        // The logo loads asynchronously from the symbol record's URL, so the wait goes on until
        // the image has a drawable.
        waitFor("GGAL logo", advanceClock = true) { screen.requireView().findViewById<ImageView>(R.id.image_simbol)!!.drawable }
        assertEquals("Larga", screen.text(R.id.posicion))
        assertEquals(money(5000.0), screen.text(R.id.txt_central))
        assertEquals(pct(0.025), screen.text(R.id.txt_sup_der))
        // A quote dated today shows only its time.
        assertEquals(DateFormat.format("HH:mm", now).toString(), screen.text(R.id.txt_hora))
        assertFalse(screen.visible(R.id.oper_cerrada))

        // a custom portfolio's instrument lists that portfolio's operations, not Cedears' AAPL;
        // its quote of this day a year ago shows the date, not just the time
        val yearAgo = java.util.GregorianCalendar().apply { add(java.util.Calendar.YEAR, -1) }.timeInMillis
        // This overwrites AAPL's quote with one dated a year ago, so the instrument screen must
        // show the date instead of the time.
        io { dao.savePrices(listOf(PriceRecord("AAPL", 9000.0, 0.012, yearAgo / 1000, 3))) }
        val custom = startMain(portfolio(21))
        val (_, aapl) = custom.rows("portfolio 21") { f, h -> f.type == 21 && h.size == 1 }
        aapl[0].itemView.performClick()
        val (aaplScreen, customOps) = custom.rows("AAPL of 21") { f, h -> h.isNotEmpty() && f.visible(R.id.include_simbolos) }
        // Only op 15 (4 units) of portfolio 21 is listed, not op 14 (1 unit) of Cedears.
        assertEquals(listOf("4"), customOps.map { it.text(R.id.cant) })
        assertEquals(DateFormat.format("dd/MM/yyyy", yearAgo).toString(), aaplScreen.text(R.id.txt_hora))
    }

    @Test
    fun summaryRowReusedFromAFixedTermShowsTheSharePositionWhole() {
        // Type 9 is a fixed term, and its summary row hides some views that share rows show.
        io { dao.insertItems(op(19, 21, 9, "PF BNA", 1, 35.0) { setOpenDate(now - 10 * day); setOpenPrice(100000.0) }) }
        val (screen, rows) = startMain(portfolio(21)).rows("portfolio 21") { f, h -> f.type == 21 && h.size == 2 }
        val share = rows.single { it.text(R.id.lb_simbolo) == "AAPL" }
        val fixed = rows.single { it !== share }
        // the list binds the fixed term's row to the share position, as when it scrolls
        screen.requireView().findViewById<RecyclerView>(R.id.recycler)!!.adapter!!.bindViewHolder(fixed, share.bindingAdapterPosition)
        for (id in listOf(R.id.posc_compra, R.id.txt_pcio_prom_ini, R.id.pcio_prom_ini, R.id.txt_cant)) {
            assertTrue(fixed.visible(id)); assertEquals(share.text(id), fixed.text(id))
        }
    }

    @Test
    fun alertsPortfolioShowsLevelsAndReachedBadge() {
        val main = startMain(portfolio(20))
        val (screen, rows) = main.rows("alerts") { f, h -> f.type == 20 && h.size == 2 }
        assertEquals(listOf("GGAL", "YPFD"), rows.map { it.text(R.id.lb_simbolo) })
        assertEquals(money(5500.0), rows[0].text(R.id.val_menor_a))
        assertEquals(money(7000.0), rows[0].text(R.id.val_mayor_a))
        // Only GGAL gets the badge: YPFD at 25000 is between its levels of 20000 and 30000.
        assertTrue(rows[0].visible(R.id.txt_stop))
        assertEquals("Por debajo", rows[0].text(R.id.txt_stop))
        assertEquals(money(5000.0), rows[0].text(R.id.txt_central))
        assertFalse(rows[1].visible(R.id.txt_stop))
        // The alerts portfolio has no market-value total and no status filter.
        assertFalse(screen.visible(R.id.val_inv_act))
        assertFalse(screen.visible(R.id.card_radio_group_estad_posic))
    }

    /** Portfolio 1, its summary row [row] (of [rows]), then the operation of [quantity]. */
    private fun openDetails(main: ActivityMain, rows: Int, row: Int, quantity: String): DetailsFragment {
        // rows is the expected number of summary rows, row is the index of the one to open, and
        // quantity picks the operation by its shown amount. The details count as ready only once
        // the start date text is filled, because the data arrives asynchronously.
        val (_, summaries) = main.rows("summaries") { f, h -> f.type == 1 && h.size == rows }
        summaries[row].itemView.performClick()
        val (_, ops) = main.rows("instrument") { f, h -> h.isNotEmpty() && f.visible(R.id.include_simbolos) }
        ops.first { it.text(R.id.cant) == quantity }.itemView.performClick()
        return waitFor("details", advanceClock = true) {
            (main.shown as? DetailsFragment)?.takeIf { it.view != null && it.text(R.id.txt_fecha_ini).isNotEmpty() }
        }
    }

    @Test
    fun operationDetailsShowDatesStopsAmountsAndRates() {
        // Row 1 of the two rows is GGAL long; quantity "10" picks op 12.
        val details = openDetails(startMain(portfolio(1)), 2, 1, "10")
        assertEquals("Fecha: " + DateFormat.format("dd/MM/yyyy", now - 365 * day - hour), details.text(R.id.txt_fecha_ini))
        // An open operation's end date is now, shown as a time.
        assertEquals("Fecha: " + DateFormat.format("HH:mm", now), details.text(R.id.txt_fecha_fin))
        assertEquals("Actual", details.text(R.id.txt_act))
        // break-even: (40000 + 40) / (10 * (1 - 40 / 40000)), rounded up
        assertEquals("Precio de recupero: " + AppUtils.formatCurrency("ARS", 1, 4008.01, RoundingMode.UP),
            details.text(R.id.txt_pcio_recupero))
        val stops = details.text(R.id.txt_stops)
        // at 3600: sold 10 * 3600 less 0.1 % fees, bought 40040: -4076; at 6000: +19900; reward/risk 4.88
        assertTrue(stops, stops.contains("Stop loss: ${money(3600.0)} (${pct(-0.1)}, ${money(-4076.0)})"))
        assertTrue(stops, stops.contains("Stop gain: ${money(6000.0)} (${pct(0.5)}, ${money(19900.0)})"))
        assertTrue(stops, stops.contains("Beneficio/riesgo: ${AppUtils.decimalFormat().format(19900.0 / 4076)}!!"))
        assertFalse(details.visible(R.id.txt_alert))
        assertEquals("Posición: LARGA", details.text(R.id.txt_posic))
        val bought = details.text(R.id.txt_cant_pcio)
        assertTrue(bought, bought.contains("Cantidad: 10") && bought.contains("Precio: ${money(4000.0)}") &&
            bought.contains("Comisión: ${money(40.0)}") && bought.contains("Monto invertido: ${money(40040.0)}"))
        val current = details.text(R.id.txt_inversion)
        // 5000 / 4000 − 1 = 25%. The market value is 10 × 5000 = 50000, and the net is 50000 − 50
        // = 49950.
        assertTrue(current, current.contains("Precio: ${money(5000.0)} (${pct(0.25)})") &&
            current.contains("Valor de mercado: ${money(50000.0)}") && current.contains("Neto a cobrar: ${money(49950.0)}"))
        // 49950 / 40040 - 1 over exactly 365 days
        assertEquals("Resultado: ${money(9910.0)} (${pct(0.2475)}) en 365 días", details.text(R.id.txt_utilidad))
        // TNA and TEA are equal because the period is exactly one year.
        assertEquals("TNA: ${pct(0.2475)} - TEA: ${pct(0.2475)}", details.text(R.id.txt_tna_tea))
        assertEquals("compra inicial", details.text(R.id.notas))
    }

    @Test
    fun detailsOfAShortAndOfAClosedOperation() {
        io {
            dao.insertItems(op(18, 1, 1, "YPFD", -1, 2.0) {
                setOpenDate(now - 73 * day - hour); setOpenPrice(27500.0); setOpenCommission(55.0)
                sl = 30000.0; sg = 20000.0
            })
        }
        // With YPFD added there are three summary rows, and index 2 is its short row. The CORTA
        // position and the 27500 price confirm the row.
        val short = openDetails(startMain(portfolio(1)), 3, 2, "2")
        assertEquals("Posición: CORTA", short.text(R.id.txt_posic))
        // break-even of a short: (55000 - 55) / (2 * (1 + 55 / 55000)), rounded down
        assertEquals("Precio de recupero: " + AppUtils.formatCurrency("ARS", 1, 27445.05, RoundingMode.DOWN),
            short.text(R.id.txt_pcio_recupero))
        // buying back at 30000 costs 60060: -5115; at 20000: +14905
        val stops = short.text(R.id.txt_stops)
        assertTrue(stops, stops.contains("(${pct(30000.0 / 27500 - 1)}, ${money(-5115.0)})"))
        assertTrue(stops, stops.contains("(${pct(20000.0 / 27500 - 1)}, ${money(14905.0)})"))
        assertTrue(stops, stops.contains("Beneficio/riesgo: ${AppUtils.decimalFormat().format(14905.0 / 5115)}"))
        val sold = short.text(R.id.txt_cant_pcio)
        // Received: 2 × 27500 − 55 = 54945.
        assertTrue(sold, sold.contains("Cantidad: 2") && sold.contains("Precio: ${money(27500.0)}") &&
            sold.contains("Monto recibido: ${money(54945.0)}"))
        val toBuy = short.text(R.id.txt_inversion)
        assertTrue(toBuy, toBuy.contains("Precio: ${money(25000.0)} (${pct(25000.0 / 27500 - 1)})") &&
            toBuy.contains("Comisión: ${money(50.0)} (estimada)") && toBuy.contains("Neto a pagar: ${money(50050.0)}"))
        val rate = 54945.0 / 50050 - 1
        assertEquals("Resultado: ${money(4895.0)} (${pct(rate)}) en 73 días", short.text(R.id.txt_utilidad))
        // 365 / 73 = 5 periods, so TNA = rate × 5 and TEA = (1 + rate)^5 − 1.
        assertEquals("TNA: ${pct(rate * 5)} - TEA: ${pct(Math.pow(1 + rate, 5.0) - 1)}", short.text(R.id.txt_tna_tea))

        // Index 1 is GGAL long, and quantity "5" picks closed op 11.
        val closed = openDetails(startMain(portfolio(1)), 3, 1, "5")
        assertEquals("Cierre", closed.text(R.id.txt_act))
        assertEquals("Fecha: " + DateFormat.format("dd/MM/yyyy", now - 400 * day), closed.text(R.id.txt_fecha_fin))
        // A closed operation hides its stops and its notes.
        assertFalse(closed.visible(R.id.txt_stops))
        assertFalse(closed.visible(R.id.notas))
        val sale = closed.text(R.id.txt_inversion)
        assertTrue(sale, sale.contains("Precio: ${money(4500.0)} (${pct(0.5)})") && sale.contains("Neto a cobrar: ${money(22500.0)}"))
        // 22500 − 15000 = 7500, or 50%. The period is 500 − 400 = 100 days, so TNA = 0.5 × 3.65
        // and TEA = 1.5^3.65 − 1.
        assertEquals("Resultado: ${money(7500.0)} (${pct(0.5)}) en 100 días", closed.text(R.id.txt_utilidad))
        assertEquals("TNA: ${pct(0.5 * 3.65)} - TEA: ${pct(Math.pow(1.5, 3.65) - 1)}", closed.text(R.id.txt_tna_tea))
    }

    @Test
    fun dollarOperationsCountInPesosInTheOverviewAndInDollarsInTheirPortfolio() {
        // commit() writes synchronously, so the rate is stored before the activity reads it. The
        // second field, 1050, is the rate the existing comment below says applies.
        PreferenceManager.getDefaultSharedPreferences(MyApp.context).edit().putString("USD_APP", "1010.5|1050.0|0|0").commit()
        io {
            dao.insertGroup(PortfolioEntry(23, "DOLARES"))
            dao.savePrices(listOf(PriceRecord("KO", 12.0, 0.0, now / 1000, 3)))
            // bought at 1000 pesos a dollar; no selling rate stored, so the app's rate (1050) applies
            dao.insertItems(op(19, 23, 3, "KO", 1, 10.0) {
                setOpenDate(now - 30 * day); setOpenPrice(10.0); moneda = "USD|1000.0|null"
            })
        }
        val main = startMain()
        val (_, cards) = main.rows("cards") { _, h -> h.size == 6 }
        val dollars = cards.card("DOLARES")
        // Invested in pesos: 10 × 10 USD × 1000 = 100000. Current value: 10 × 12 USD × 1050 =
        // 126000.
        assertEquals(money(100000.0), dollars.text(R.id.val_inv_ini))
        assertEquals(money(126000.0), dollars.text(R.id.val_inv_act))

        val (screen, rows) = startMain(portfolio(23)).rows("DOLARES") { f, h -> f.type == 23 && h.size == 1 }
        assertEquals(money(126000.0), screen.text(R.id.val_inv_act))
        // Inside its own portfolio the row shows dollars: 10 × 12 = 120 USD, at an average of 10.
        // The header still shows the peso total of 126000.
        assertEquals(AppUtils.formatDefaultCurrencyWithRound("USD", 3, 120.0), rows[0].text(R.id.monto_ingr))
        assertEquals(AppUtils.formatDefaultCurrencyWithRound("USD", 3, 10.0), rows[0].text(R.id.pcio_prom_ini))
    }

    @Test
    fun chartOpensFromMenuAndTotalsAndGoesBack() {
        val main = startMain()
        main.rows("cards") { _, h -> h.size == 5 }
        main.tap(R.id.action_pie_chart)
        fun chartTexts(): List<String> {
            val chart = waitFor("chart", advanceClock = true) { (main.shown as? PortfolioChartFragment)?.takeIf { it.view != null } }
            val root = chart.requireView() as ViewGroup
            return (0 until root.childCount).mapNotNull { (root.getChildAt(it) as? TextView)?.text?.toString() }
        }
        val all = chartTexts()
        // The chart's texts show the overview totals of 104040 and 128450 without currency
        // formatting.
        assertEquals("Invertido: 104040", all[0])
        assertEquals("Valor actual: 128450", all[1])
        // Back returns from the chart to the overview (type 0) in the same activity.
        main.onBackPressed()
        waitFor("overview again", advanceClock = true) { (main.shown as? InvestmentFragment)?.takeIf { it.type == 0 } }

        val (screen, _) = main.rows("cards") { f, h -> f.type == 0 && h.size == 5 }
        // Tapping the totals block of the overview opens the same chart.
        screen.requireView().findViewById<View>(R.id.layout_inv_total)!!.performClick()
        assertEquals("Invertido: 104040", chartTexts()[0])
        main.onBackPressed()
        waitFor("overview back", advanceClock = true) { (main.shown as? InvestmentFragment)?.takeIf { it.type == 0 } }

        val acciones = startMain(portfolio(1))
        val (one, _) = acciones.rows("Acciones") { f, h -> f.type == 1 && h.size == 2 }
        one.requireView().findViewById<View>(R.id.layout_inv_total)!!.performClick()
        val chart = waitFor("chart of 1", advanceClock = true) { (acciones.shown as? PortfolioChartFragment)?.takeIf { it.view != null } }
        // From portfolio 1, the chart totals only that portfolio: 65040.
        assertEquals("Invertido: 65040", ((chart.requireView() as ViewGroup).getChildAt(0) as TextView).text.toString())

        // the alerts portfolio has no chart: no menu item, and its totals do nothing
        val alerts = startMain(portfolio(20))
        val (alertScreen, _) = alerts.rows("alerts") { f, h -> f.type == 20 && h.size == 2 }
        assertFalse(alerts.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)!!.menu.findItem(R.id.action_pie_chart).isVisible)
        alertScreen.requireView().findViewById<View>(R.id.layout_inv_total)!!.performClick()
        // Idling one second gives any navigation time to happen before checking that none did.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertTrue(alerts.shown === alertScreen)
    }

    @Test
    fun closingASummarizedPositionClosesItsOpenOperations() {
        val main = startMain(portfolio(1))
        val (_, rows) = main.rows("summaries") { f, h -> f.type == 1 && h.size == 2 }
        (rows[1] as PopupMenu.OnMenuItemClickListener).onMenuItemClick(RoboMenuItem(R.id.pmnuEdit))
        val close = waitFor("close screen", advanceClock = true) { (main.shown as? OperationFragment)?.takeIf { it.view != null } }
        assertEquals("GGAL", close.text(R.id.txt_simbolo))
        // The close screen is prefilled with GGAL's current quote of 5000.
        assertEquals("5000", close.text(R.id.edit_precio))
        close.requireView().findViewById<EditText>(R.id.edit_precio)!!.setText("5200")
        close.requireView().findViewById<EditText>(R.id.edit_comision)!!.setText("52")
        close.requireView().findViewById<Button>(R.id.btn_cerrar)!!.performClick()

        // The wait ends once the long row has switched to the closed layout.
        val (_, after) = main.rows("closed row") { f, h -> f.type == 1 && h.size == 2 && h[1].itemViewType == R.layout.list_item_resumen_cerrada }
        assertEquals("Listo", latestToast())
        assertFalse(after[1].visible(R.id.monto_ingr))
        val stored = io { dao.getAllItems() }.associateBy { it.id }
        assertTrue(stored[12]!!.fechaFin > 0)
        assertEquals(5200.0, stored[12]!!.precioFin, 0.0)
        assertEquals(52.0, stored[12]!!.comisFin, 0.0)
        // Op 11 was already closed, so its close price of 4500 is left as it was.
        assertEquals(4500.0, stored[11]!!.precioFin, 0.0)
        // Closing the long position leaves short op 13 open.
        assertTrue(stored[13]!!.isOpen)
    }

    @Test
    fun portfolioIsCreatedAndRenamedButBadNamesAreRefused() {
        val main = startMain()
        main.rows("cards") { _, h -> h.size == 5 }
        main.tap(R.id.action_agregar)
        val editor = waitFor("editor", advanceClock = true) { (main.shown as? EditInvestmentFragment)?.takeIf { it.view != null } }
        editor.requireView().findViewById<View>(R.id.add_cartera)!!.performClick()
        // dialog is a var so that save() uses whichever dialog is current: first the create
        // dialog, later the rename one.
        var dialog = main.dialog()
        fun save(name: String): String? {
            dialog.requireDialog().findViewById<EditText>(R.id.edt_add_cart)!!.setText(name)
            dialog.requireDialog().button(DialogInterface.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
            return latestToast()
        }
        // Spaces alone count as an empty name.
        assertEquals("Escribí un nombre", save("  "))
        // This name is 21 characters long, one over the limit.
        assertEquals("El nombre puede tener hasta 20 caracteres", save("una cartera muy larga"))
        // The duplicate check ignores case: "largo plazo" matches LARGO PLAZO.
        assertEquals("Ya hay una cartera con ese nombre", save("largo plazo"))
        save("nueva")
        // The name is stored in upper case.
        val created = waitFor("created", advanceClock = true) { io { dao.getGroupsSnapshot() }.firstOrNull { it.symbol == "NUEVA" } }
        // The new id is above 22, the largest id fill() uses.
        assertTrue(created.id > 22)
        waitFor("toast", advanceClock = true) { latestToast()?.takeIf { it == "Cartera creada" } }
        // the editor that asked for it selects the new portfolio
        val spinner = editor.requireView().findViewById<android.widget.Spinner>(R.id.cartera)!!
        // The editor's spinner selects the new portfolio's id once the creation completes.
        waitFor("new portfolio selected", advanceClock = true) { spinner.selectedItem?.takeIf { it == created.id } }

        main.onBackPressed()
        val (_, cards) = main.rows("cards") { f, h -> f.type == 0 && h.size == 6 }
        val custom = cards.card("LARGO PLAZO")
        (custom as PopupMenu.OnMenuItemClickListener).onMenuItemClick(RoboMenuItem(R.id.pmnuEdit))
        dialog = main.dialog()
        // The rename dialog opens with the current name filled in.
        assertEquals("LARGO PLAZO", dialog.requireDialog().findViewById<EditText>(R.id.edt_add_cart)!!.text.toString())
        assertEquals("Ya hay una cartera con ese nombre", save("vacia"))
        save("jubilacion")
        // The rename keeps id 21 and only changes the name.
        waitFor("renamed", advanceClock = true) { io { dao.getGroupsSnapshot() }.firstOrNull { it.id == 21 && it.symbol == "JUBILACION" } }
        main.rows("renamed card") { _, h -> h.any { it.text(R.id.txt_tipo) == "Cartera: JUBILACION" } }
        assertEquals("Cartera guardada", latestToast())
    }

    @Test
    fun deletingAPortfolioDropsItsOperationsAndACustomOnesRow() {
        val main = startMain()
        val (_, cards) = main.rows("cards") { _, h -> h.size == 5 }
        fun delete(card: RecyclerView.ViewHolder) {
            (card as PopupMenu.OnMenuItemClickListener).onMenuItemClick(RoboMenuItem(R.id.pmnuDelete))
            main.dialog().requireDialog().button(DialogInterface.BUTTON_POSITIVE).performClick()
            waitFor("deleted", advanceClock = true) { latestToast()?.takeIf { it == "Cartera eliminada" } }
            // Resetting the toasts keeps the next delete's wait from matching this one's toast.
            ShadowToast.reset()
        }
        delete(cards.card("LARGO PLAZO"))
        delete(main.rows("cards") { _, h -> h.size == 4 }.second.card("Cedears"))
        val (_, left) = main.rows("cards") { _, h -> h.size == 3 }
        assertEquals(listOf("Cartera: Acciones", "Cartera: VACIA", "Alertas"), left.map { it.text(R.id.txt_tipo) })
        // Ops 14 and 15 of the deleted portfolios are gone; all the others remain.
        assertEquals(listOf(11, 12, 13, 16, 17), io { dao.getAllItems() }.map { it.id }.sorted())
        val named = io { dao.getGroupsSnapshot() }.map { it.id }
        // The custom portfolio's group row is deleted, but portfolio 3's group row remains even
        // though its card is gone.
        assertFalse(21 in named)
        assertTrue(3 in named)
    }

    @Test
    fun launcherShortcutsOpenEachPortfolio() {
        startMain()
        val shortcuts = waitFor("shortcuts", advanceClock = true) {
            // There are four shortcuts: one per portfolio except VACIA, which has no operations.
            ShortcutManagerCompat.getDynamicShortcuts(MyApp.context).takeIf { it.size == 4 }
        }
        assertEquals(mapOf("1" to "Acciones", "3" to "Cedears", "20" to "Alertas", "21" to "LARGO PLAZO"),
            shortcuts.associate { it.id to it.shortLabel.toString() })
        val intent = shortcuts.first { it.id == "21" }.intent
        // Shortcuts open ActivityIni, which must then forward to ActivityMain.
        assertEquals("com.bratafen.misacciones.ActivityIni", intent.component!!.className)

        val ini = Robolectric.buildActivity(ActivityIni::class.java, intent).setup().get()
        // waitForNextActivity returns the intent ActivityIni forwards, which is then used to start
        // ActivityMain.
        val next = LaunchApp.waitForNextActivity(ini)!!
        assertEquals(ActivityMain::class.java.name, next.component!!.className)
        val main = startMain(next)
        main.rows("portfolio 21") { f, h -> f.type == 21 && h.size == 1 }
        main.onBackPressed()
        // Back from the shortcut's portfolio shows the overview in the same activity rather than
        // closing it.
        main.rows("overview under it") { f, _ -> f.type == 0 }
    }
}
