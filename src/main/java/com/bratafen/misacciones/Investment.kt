package com.bratafen.misacciones

import android.text.TextUtils
import java.io.Serializable

/**
 * The Ini fields hold the buy and the Fin fields the sell. posis is 1 for a long position, which
 * opens with the buy, and -1 for a short one, which opens with the sell; the open and close
 * accessors pick the fields by that side.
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
    fun setCloseCommission(v: Double) {
        if (posis == -1) comisIni = v else comisFin = v
    }

    fun setOpenCommission(v: Double) {
        if (posis == -1) comisFin = v else comisIni = v
    }

    val closeCommission: Double
        get() = if (posis == -1) comisIni else comisFin

    fun setClosePrice(v: Double) {
        if (posis == -1) precioIni = v else precioFin = v
    }

    fun setOpenPrice(v: Double) {
        if (posis == -1) precioFin = v else precioIni = v
    }

    fun isBond(): Boolean {
        return TYPES.isBondType(type)
    }

    fun isUnquoted(): Boolean {
        return TYPES.isUnquotedType(type)
    }

    val openCommission: Double
        get() = if (posis == -1) comisFin else comisIni
    val closePrice: Double
        get() = if (posis == -1) precioIni else precioFin
    val openPrice: Double
        get() = if (posis == -1) precioFin else precioIni
    /**
     * True while the position has no closing date.
     */
    val isOpen: Boolean
        get() = if (posis == -1) fechaIni == 0L else fechaFin == 0L
    val isLong: Boolean
        get() = posis != -1
    val closeDate: Long
        get() = if (posis == -1) fechaIni else fechaFin
    val openDate: Long
        get() = if (posis == -1) fechaFin else fechaIni

    fun setCloseDate(v: Long) {
        if (posis == -1) fechaIni = v else fechaFin = v
    }

    fun setOpenDate(v: Long) {
        if (posis == -1) fechaFin = v else fechaIni = v
    }

    class InvestmentTypes {
        /**
         * Only posis is set; every other field keeps its default.
         */
        fun create(posis: Int): Investment {
            val value = Investment()
            value.posis = posis
            return value
        }

        fun isUnquotedType(type: Int): Boolean {
            // Funds (8) and fixed terms (9) have no market quote; bonos (2) and ON (7) are bonds.
            return type == INVES_TYPE_FCI || type == INVES_TYPE_PLZF
        }

        fun isBondType(type: Int): Boolean {
            return type == INVES_TYPE_BONO || type == INVES_TYPE_ON
        }

        companion object {
            const val INVES_TYPE_PLZF = 9
            const val INVES_TYPE_FCI = 8
            const val INVES_TYPE_ON = 7
            const val INVES_TYPE_BONO = 2
        }
    }

    // Stores the currency and the dollar rates of the buy and the sell as "currency|rateIni|rateFin"
    fun setCurrencyAndRates(currency: String?, rateIni: Double?, rateFin: Double?) {
        // Existing text must already hold three parts, or writing index 1 or 2 fails. Null slots
        // are joined as the word "null", so setCurrencyAndRates("a", 1.5, null) on null text gives
        // "a|1.5|null".
        val values = (if (moneda != null) moneda!!.split("|").toTypedArray<String?>() else arrayOfNulls<String>(3))
        if (currency != null) values[0] = currency
        if (rateIni != null) values[1] = rateIni.toString()
        if (rateFin != null) values[2] = rateFin.toString()
        moneda = TextUtils.join("|", values)
    }

    fun readCurrency(rates: MutableList<Double>?): String? {
        if (moneda == null) return null
        val splitted = moneda!!.split("|")
        rates?.let { output ->
            output.add(if (splitted[1] == "null") 0.0 else splitted[1].toDouble())
            output.add(if (splitted[2] == "null") 0.0 else splitted[2].toDouble())
        }
        return splitted[0]
    }

    /**
     * Adds the rates in open-then-close order, nothing when moneda is null: at posis -1 the sell's
     * rate comes first, otherwise stored order is kept.
     */
    fun readCurrencyOrdered(pcios: MutableList<Double>): String? {
        val prices = mutableListOf<Double>()
        val currency = readCurrency(prices)
        if (prices.isNotEmpty()) {
            if (posis == -1) {
                pcios.add(prices[1])
                pcios.add(prices[0])
            } else {
                pcios.add(prices[0])
                pcios.add(prices[1])
            }
        }
        return currency
    }
    companion object {
        @JvmField
        val TYPES = InvestmentTypes()
    }
}
