/*
 * Exposes one investment, looked up by id, as LiveData from the database DAO.
 */
package app.coins

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel

import com.bratafen.misacciones.MyDataBase

class InvestmentViewModel : ViewModel() {

    fun loadInvestment(id: Int): LiveData<PortfolioOperation> {
        return MyDataBase.getInstance().dao().observeInvestment(id)
    }

}
