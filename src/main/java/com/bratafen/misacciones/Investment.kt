package com.bratafen.misacciones

import android.text.TextUtils
import java.io.Serializable

/**
 * The mode field picks which half of each bid/ask pair the by-mode accessors use. At -1 bid maps
 * to bid and ask to ask; any other value swaps them.
 */
open class Investment : Serializable {
    var id = 0
    var bid = 0L
    var extra = 0L
    var cart = 0
    var kind = 0
    var amount = 0.0
    var bidRate = 0.0
    var bidValue = 0.0
    var weight = 0.0
    var askRate = 0.0
    var askValue = 0.0
    var active = false
    var discount = 0.0
    var fee = 0.0
    var archived = false
    var mode = 0
    var note = ""
    var text: String? = null
    var label: String? = null
    /**
     * At mode -1 this writes bidValue. Otherwise it writes askValue, so setters and selected
     * getters stay mirrored.
     */
    fun setBidValueByMode(v: Double) {
        if (mode == -1) bidValue = v else askValue = v
    }

    fun setAskValueByMode(v: Double) {
        if (mode == -1) askValue = v else bidValue = v
    }

    val selectedBidValue: Double
        get() = if (mode == -1) bidValue else askValue

    fun setBidRateByMode(v: Double) {
        if (mode == -1) bidRate = v else askRate = v
    }

    fun setAskRateByMode(v: Double) {
        if (mode == -1) askRate = v else bidRate = v
    }

    fun isIncome(): Boolean {
        return TYPES.isIncomeType(kind)
    }

    fun isExpense(): Boolean {
        return TYPES.isExpenseType(kind)
    }

    val selectedAskValue: Double
        get() = if (mode == -1) askValue else bidValue
    val selectedBidRate: Double
        get() = if (mode == -1) bidRate else askRate
    val selectedAskRate: Double
        get() = if (mode == -1) askRate else bidRate
    /**
     * Checks whichever amount is primary for the current mode.
     */
    val isAmountEmpty: Boolean
        get() = if (mode == -1) bid == 0L else extra == 0L
    val isAlternate: Boolean
        get() = mode != -1
    val selectedPrimaryAmount: Long
        get() = if (mode == -1) bid else extra
    val selectedSecondaryAmount: Long
        get() = if (mode == -1) extra else bid

    /**
     * Same swap as the amounts: bid is primary only at mode -1, otherwise extra is.
     */
    fun setPrimaryAmountByMode(v: Long) {
        if (mode == -1) bid = v else extra = v
    }

    fun setSecondaryAmountByMode(v: Long) {
        if (mode == -1) extra = v else bid = v
    }

    class InvestmentTypes {
        /**
         * Only mode is set; every other field keeps its default.
         */
        fun create(s: Int): Investment {
            val value = Investment()
            value.mode = s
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
        val values = (if (text != null) text!!.split("|").toTypedArray<String?>() else arrayOfNulls<String>(3))
        if (first != null) values[0] = first
        if (second != null) values[1] = second.toString()
        if (third != null) values[2] = third.toString()
        text = TextUtils.join("|", values)
    }

    fun readTextInto(values: MutableList<Double>?): String? {
        if (text == null) return null
        val splitted = text!!.split("|")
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
            if (mode == -1) {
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
