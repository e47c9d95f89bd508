/*
 * Saves investments one at a time on the IO dispatcher and reports the outcome as a Boolean.
 * Before each insert, a symbol with no stored prices for its type triggers a price request. That
 * request first fetches the FCM token, then hands the token and a "symbol|type" entry to
 * PciosFetchTask. Every insert is followed by the FCM topic check.
 */
package app.coins

import com.bratafen.misacciones.Investment
import com.bratafen.misacciones.MyDataBase
import com.bratafen.misacciones.MyFcmService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class InverSaveTask {
    suspend fun saveInvers(list: List<Investment>): Boolean {
        // An exception stops the loop. Items saved before the failing one stay stored while the
        // caller gets false.
        return try {
            withContext(Dispatchers.IO) {
                for (v in list)
                    saveAndNotify(v)
            }
            true
        } catch (e: Exception) {
            AppUtils.logError(e)
            false
        }
    }

    private fun saveAndNotify(v: Investment) {
        val sym = v.simbolo
        val type = v.type
        // Symbols not yet stored get their prices requested
        if (sym != null && MyDataBase.getInstance().dao().countPrices(sym, type) == 0)
            enqueueSend(sym, type)

        MyDataBase.getInstance().dao().insertItems(v)
        MyFcmService.launchFcmTopicsVerification()
    }


    private fun enqueueSend(sym: String, type: Int) {
        MyFcmService.fetchFcmToken { t ->
            val data = listOf(t, "$sym|$type")
            // Type 8 sets the fci flag; any other type sets the others flag. PciosFetchTask reads
            // includeFci to pick the "fci" or "otras" group.
            val filter = InvestmentFilter().also { if (type == 8) it.setIncludeFci(true) else it.setIncludeOthers(true) }
            PciosFetchTask(filter).fetchPcios(data)
        }
    }
}
