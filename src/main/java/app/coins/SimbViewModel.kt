/*
 * Backs a symbol screen: setting tipoFilter switches simbTable to the symbol query for that type,
 * portfolios are observed straight from the DAO, and saving reports its outcome through savedFlag.
 */
package app.coins

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.switchMap

import com.bratafen.misacciones.Investment
import com.bratafen.misacciones.MyApp
import com.bratafen.misacciones.MyDataBase

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SimbViewModel : ViewModel() {
    val savedFlag = MutableLiveData<Boolean>()
    private var repository = InverSaveTask()

    val tipoFilter = MutableLiveData<Int>()

    /**
     * switchMap drops the previous type's query whenever a new type is set, and nothing is emitted
     * until tipoFilter gets its first value.
     */
    val simbTable: LiveData<List<SymbolRecord>> = tipoFilter.switchMap { selectedType ->
        loadSimbTable2(selectedType)
    }

    private fun loadSimbTable2(nroTipo: Int): LiveData<List<SymbolRecord>> {
        return MyDataBase.getInstance().dao().observeSymbolsByType(nroTipo)
    }


    fun observePortfolios(withoutSpecial: Boolean): LiveData<List<PortfolioEntry>> {
        // The query starts at the special portfolio (20), or after it (21) when it is left out.
        return MyDataBase.getInstance().dao().observeGroupsFromId((if (withoutSpecial) 1 else 0) + 20)
    }

    fun saveInvestments(inver: List<Investment>) {
        // It runs in MyApp.appScope rather than viewModelScope, so clearing this ViewModel does
        // not cancel the save.
        MyApp.appScope.launch(Dispatchers.Main) {
            val success = repository.saveInvers(inver)
            savedFlag.postValue(success)
        }
    }

}
