package app.coins

import androidx.lifecycle.LiveData

import com.bratafen.misacciones.Investment

interface InvestmentDao {

    fun getInvestmentsOrdered(): List<PortfolioOperation>

    fun countByType(nroTipo: Int): Int

    fun observeSymbolsByType(nroTipo: Int): LiveData<List<SymbolRecord>>

    fun getSymbolsByIds(ids: List<Int>): List<InvestmentEntry>

    /**
     * Fixed id lists select symbol groups; the "All" variant still excludes groups 8 and 9.
     */
    fun getSymbolsType4(): List<InvestmentEntry> = getSymbolsByIds(listOf(4))

    fun getSymbolsType8(): List<InvestmentEntry> = getSymbolsByIds(listOf(8))

    /**
     * Same groups as getSymbolsTypes1to7 plus group 4.
     */
    fun getSymbolsTypesAll(): List<InvestmentEntry> = getSymbolsByIds(listOf(1, 6, 2, 3, 5, 7, 4))

    fun getSymbolsTypes1to7(): List<InvestmentEntry> = getSymbolsByIds(listOf(1, 6, 2, 3, 5, 7))

    fun getSymbolId(name: String, tipo: Int): Int

    fun getCount(): Int

    fun insertItems(vararg items: Investment)

    fun insertList(myEntityList: List<Investment>)

    fun getAllItems(): List<Investment>

    fun getAllInvestmentsSync(): List<PortfolioOperation>

    fun updateOrders(myEntityList: List<PriceRecord>)

    fun clearCache()

    fun updateSymbols(simbData: List<SymbolRecord>)

    fun observeInvestment(id: Int): LiveData<PortfolioOperation>

    fun observeSymbolName(id: Int): LiveData<String>

    fun observeIds(): LiveData<List<Int>>

    fun observeGroups(): LiveData<List<PortfolioEntry>>

    fun reset()

    fun observeGroupsByType(archived: Int): LiveData<List<PortfolioEntry>>

    fun getAllGroups(): List<PortfolioEntry>

    fun getGroupsSnapshot(): List<PortfolioEntry>

    fun observeGroupsSorted(): LiveData<List<PortfolioEntry>>

    fun insertGroup(group: PortfolioEntry): Long

    fun deleteGroupById(id: Int)

    fun deleteInvestment(id: Int)

    fun deleteGroup(id: Int)

    fun deleteByType(tipo: Int)

    fun deleteAll()

    /**
     * Four type slots, a range and two inclusion flags filter the list; the result may be null.
     */
    fun filterInvestments(tipo_a: Int, tipo_b: Int, tipo_c: Int, tipo_d: Int, min_p_a: Long, max_p_a: Long, inc_fci: Int, inc_plzf: Int): LiveData<List<PortfolioOperation>>?
}
