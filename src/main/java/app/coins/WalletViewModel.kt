/*
 * Exposes a wallet's name and a combined detail stream that pairs the group list with the wallet's
 * movements. getWalletDetail builds one MediatorLiveData and caches it in result. Both of its
 * sources write into the shared pair field, and the mediator emits pair only once each side has
 * delivered.
 */
package app.coins

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModel
import com.bratafen.misacciones.MovementRepository
import com.bratafen.misacciones.MovementRepository.PortfolioState
import com.bratafen.misacciones.MyDataBase

class WalletViewModel : ViewModel() {

    private val pair = PortfolioState(null, null)
    private var result: MediatorLiveData<PortfolioState>? = null

    fun getWalletName(id: Int): LiveData<String> {
        return MyDataBase.getInstance().dao().observeGroupName(id)
    }

    // Combina ambas fuentes; solo emite cuando las dos han llegado
    fun getWalletDetail(id: Int): LiveData<PortfolioState> {
        // Later calls return the cached mediator whatever id is passed, so the first id fixes the
        // movements source.
        return result ?: kotlin.run {
            MediatorLiveData<PortfolioState>().also {
                it.addSource(MyDataBase.getInstance().dao().observeGroups()) { new ->
                    onWalletsLoaded(this, it, new)
                }
                it.addSource(MovementRepository.queryInvestmentsWith(id, 0, 1, 0)) { new ->
                    onMovementsLoaded(this, it, new)
                }
                result = it
            }
        }
    }

    private fun onWalletsLoaded(self: WalletViewModel, live: MediatorLiveData<PortfolioState>, list: List<PortfolioEntry>) {
        self.pair.carts = list
        if ((self.pair.carts != null) and (self.pair.investments != null))
            // The same pair instance is emitted each time, so observers always receive one object
            // whose fields change in place.
            live.value = self.pair
    }

    private fun onMovementsLoaded(self: WalletViewModel, live: MediatorLiveData<PortfolioState>, list: List<PortfolioOperation>) {
        self.pair.investments = list
        if ((self.pair.carts != null) and (self.pair.investments != null))
            live.value = self.pair
    }
}
