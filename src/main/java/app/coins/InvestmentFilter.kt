/*
 * A filter whose two flags, set through chainable setters, decide which symbol lists from the
 * database dao addInvestmentLists puts into a caller's map.
 */
package app.coins

import com.bratafen.misacciones.MyDataBase

class InvestmentFilter {
    private var withOthers = false
    private var withFci = false

    val includeFci: Boolean
        get() = withFci

    fun setIncludeOthers(b: Boolean): InvestmentFilter {
        withOthers = b
        return this
    }

    fun setIncludeFci(b: Boolean): InvestmentFilter {
        withFci = b
        return this
    }

    /**
     * Each list is put only when it is non-empty, under "fci" or "otras", and replaces any entry
     * already under that key; with both flags false the map is left untouched.
     */
    fun addInvestmentLists(simbXTipoInv: MutableMap<String, List<InvestmentEntry>>) {
        if (withFci) {
            val fci = MyDataBase.getInstance().dao().getSymbolsType8()
            if (!fci.isEmpty()) simbXTipoInv.put("fci", fci)
        }

        if (withOthers) {
            val others = MyDataBase.getInstance().dao().getSymbolsTypes1to7()
            if (!others.isEmpty()) simbXTipoInv.put("otras", others)
        }
    }
}
