package app.coins

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.bratafen.misacciones.MovementRepository

class MovementsViewModel : ViewModel() {

    fun getMovements(id: Int, year: Int, order: Int): LiveData<List<PortfolioOperation>> {
        // The third argument is always 1, while id, year and order pass through unchanged.
        return MovementRepository.queryInvestmentsWith(id, year, 1, order)
    }
}
