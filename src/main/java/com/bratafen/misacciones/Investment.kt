package com.bratafen.misacciones

import android.text.TextUtils
import java.io.Serializable

/**
 * The mode field picks which half of each bid/ask pair the by-mode accessors use. At -1 bid maps
 * to bid and ask to ask; any other value swaps them.
 */
open class Investment : Serializable {
    var id = 0
    var fechaIni = 0L
    var fechaFin = 0L
    var cartera = 0
    var type = 0
    var cant = 0.0
    var precioIni = 0.0
    var comisIni = 0.0
    var sl = 0.0
    var precioFin = 0.0
    var comisFin = 0.0
    var sla = false
    var sg = 0.0
    var divid = 0.0
    var sga = false
    var posis = 0
    var otrosDatos: String? = ""
    var moneda: String? = null
    var simbolo: String? = null
    /**
     * At mode -1 this writes bidValue. Otherwise it writes askValue, so setters and selected
     * getters stay mirrored.
     */
    fun setBidValueByMode(v: Double) {
        if (posis == -1) comisIni = v else comisFin = v
    }

    fun setAskValueByMode(v: Double) {
        if (posis == -1) comisFin = v else comisIni = v
    }

    val selectedBidValue: Double
        get() = if (posis == -1) comisIni else comisFin

    fun setBidRateByMode(v: Double) {
        if (posis == -1) precioIni = v else precioFin = v
    }

    fun setAskRateByMode(v: Double) {
        if (posis == -1) precioFin = v else precioIni = v
    }

    fun isIncome(): Boolean {
        return TYPES.isIncomeType(type)
    }

    fun isExpense(): Boolean {
        return TYPES.isExpenseType(type)
    }

    val selectedAskValue: Double
        get() = if (posis == -1) comisFin else comisIni
    val selectedBidRate: Double
        get() = if (posis == -1) precioIni else precioFin
    val selectedAskRate: Double
        get() = if (posis == -1) precioFin else precioIni
    /**
     * Checks whichever amount is primary for the current mode.
     */
    val isAmountEmpty: Boolean
        get() = if (posis == -1) fechaIni == 0L else fechaFin == 0L
    val isAlternate: Boolean
        get() = posis != -1
    val selectedPrimaryAmount: Long
        get() = if (posis == -1) fechaIni else fechaFin
    val selectedSecondaryAmount: Long
        get() = if (posis == -1) fechaFin else fechaIni

    /**
     * Same swap as the amounts: bid is primary only at mode -1, otherwise extra is.
     */
    fun setPrimaryAmountByMode(v: Long) {
        if (posis == -1) fechaIni = v else fechaFin = v
    }

    fun setSecondaryAmountByMode(v: Long) {
        if (posis == -1) fechaFin = v else fechaIni = v
    }

    class InvestmentTypes {
        /**
         * Only mode is set; every other field keeps its default.
         */
        fun create(s: Int): Investment {
            val value = Investment()
            value.posis = s
            return value
        }

        fun isExpenseType(s: Int): Boolean {
            // Kinds 8 and 9 are expenses and 2 and 7 are income. Any other kind is neither.
            return s == INVES_TYPE_SPENDING || s == INVES_TYPE_INTEREST
        }

        fun isIncomeType(s: Int): Boolean {
            return s == INVES_TYPE_DEPOSIT || s == INVES_TYPE_RECEIPT
        }

        companion object {
            const val INVES_TYPE_INTEREST = 9
            const val INVES_TYPE_SPENDING = 8
            const val INVES_TYPE_RECEIPT = 7
            const val INVES_TYPE_DEPOSIT = 2
        }
    }

    // Stores the text and two prices as "text|price1|price2"
    fun setTextAndValues(first: String?, second: Double?, third: Double?) {
        // Existing text must already hold three parts, or writing index 1 or 2 fails. Null slots
        // are joined as the word "null", so setTextAndValues("a", 1.5, null) on null text gives
        // "a|1.5|null".
        val values = (if (moneda != null) moneda!!.split("|").toTypedArray<String?>() else arrayOfNulls<String>(3))
        if (first != null) values[0] = first
        if (second != null) values[1] = second.toString()
        if (third != null) values[2] = third.toString()
        moneda = TextUtils.join("|", values)
    }

    fun readTextInto(values: MutableList<Double>?): String? {
        if (moneda == null) return null
        val splitted = moneda!!.split("|")
        values?.let { output ->
            output.add(if (splitted[1] == "null") 0.0 else splitted[1].toDouble())
            output.add(if (splitted[2] == "null") 0.0 else splitted[2].toDouble())
        }
        return splitted[0]
    }

    /**
     * Adds nothing when text is null. At mode -1 the second stored price comes first; otherwise
     * stored order is kept.
     */
    fun readTextOrdered(pcios: MutableList<Double>): String? {
        val prices = mutableListOf<Double>()
        val value = readTextInto(prices)
        if (prices.isNotEmpty()) {
            if (posis == -1) {
                pcios.add(prices[1])
                pcios.add(prices[0])
            } else {
                pcios.add(prices[0])
                pcios.add(prices[1])
            }
        }
        return value
    }
    companion object {
        @JvmField
        val TYPES = InvestmentTypes()
    }
}
