/*
 * Declares the data-access contract for investments, prices, symbols and portfolio groups: plain
 * queries and writes return their values directly, while the observe methods return LiveData that
 * callers watch for changes. Only the getSymbols helpers have bodies, and each forwards a fixed
 * list of type numbers to getOpenSymbolsByTypes, so an implementation supplies that one query for
 * all of them.
 */
package app.coins

import androidx.lifecycle.LiveData

import com.bratafen.misacciones.Investment

interface InvestmentDao {

    fun getOpenWithStopLoss(): List<PortfolioOperation>

    fun countByType(nroTipo: Int): Int

    fun observeSymbolsByType(nroTipo: Int): LiveData<List<SymbolRecord>>

    fun getOpenSymbolsByTypes(types: List<Int>): List<InvestmentEntry>

    fun getSymbolsType4(): List<InvestmentEntry> = getOpenSymbolsByTypes(listOf(4))

    fun getSymbolsType8(): List<InvestmentEntry> = getOpenSymbolsByTypes(listOf(8))

    /**
     * This list covers types 1 to 7 but not 8 or 9; getSymbolsTypes1to7 below is the same list
     * without 4, in the same order.
     */
    fun getSymbolsTypesAll(): List<InvestmentEntry> = getOpenSymbolsByTypes(listOf(1, 6, 2, 3, 5, 7, 4))

    fun getSymbolsTypes1to7(): List<InvestmentEntry> = getOpenSymbolsByTypes(listOf(1, 6, 2, 3, 5, 7))

    fun countPrices(name: String, tipo: Int): Int

    fun countCryptoWithStops(): Int

    fun insertItems(vararg items: Investment)

    fun insertList(investments: List<Investment>)

    fun getAllItems(): List<Investment>

    fun getOpenWithStopGain(): List<PortfolioOperation>

    fun savePrices(prices: List<PriceRecord>)

    fun deleteAllInvestments()

    fun updateSymbols(simbData: List<SymbolRecord>)

    fun observeInvestment(id: Int): LiveData<PortfolioOperation>

    fun observeGroupName(id: Int): LiveData<String>

    fun observeTypesWithoutPrice(): LiveData<List<Int>>

    fun observeGroups(): LiveData<List<PortfolioEntry>>

    fun deleteAllPrices()

    /**
     * SimbViewModel calls this with 20 or 21 as minId.
     */
    fun observeGroupsFromId(minId: Int): LiveData<List<PortfolioEntry>>

    fun getTopGroups(): List<PortfolioEntry>

    fun getGroupsSnapshot(): List<PortfolioEntry>

    fun observeGroupsSorted(): LiveData<List<PortfolioEntry>>

    fun insertGroup(group: PortfolioEntry): Long

    fun deleteGroupById(id: Int)

    fun deleteInvestment(id: Int)

    fun deleteInvestmentsOfGroup(id: Int)

    fun deleteSymbolsByType(tipo: Int)

    fun deleteOrphanPrices()

    /**
     * Group and type ranges, a date range and the posis of sells and of buys filter the list; the
     * result may be null.
     */
    fun filterInvestments(groupFilterMin: Int, groupFilterMax: Int, typeFilterMin: Int, typeFilterMax: Int, dateStart: Long, dateEnd: Long, ventas: Int, compras: Int): LiveData<List<PortfolioOperation>>?
}
