package app.coins

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.bratafen.misacciones.MovementRepository

class MovementsViewModel : ViewModel() {

    fun getMovements(id: Int, type: Int, direction: Int): LiveData<List<PortfolioOperation>> {
        // The state argument is always 1, while id, type and direction pass through unchanged.
        return MovementRepository.queryInvestmentsWith(id, type, 1, direction)
    }
}
