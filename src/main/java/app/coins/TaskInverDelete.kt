/*
 * Deletes portfolio data on a background IO coroutine. A null operation wipes all investments and
 * prices through clearDatabase and unsubscribes from both FCM topic groups. A non-null operation
 * deletes only that investment and triggers topic verification.
 */
package app.coins

import com.bratafen.misacciones.MyApp
import com.bratafen.misacciones.MyDataBase
import com.bratafen.misacciones.MyFcmService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TaskInverDelete {
    companion object {
        fun clearDatabase() {
            MyDataBase.getInstance().dao().deleteAllInvestments()
            MyDataBase.getInstance().dao().deleteAllPrices()
        }
    }

    fun doInBackground(op: PortfolioOperation?) {
        MyApp.appScope.launch(Dispatchers.IO) {
            if (op == null) {
                clearDatabase()
                MyFcmService.unsubscribePaneles()
                MyFcmService.unsubscribeCryptos()
            } else {
                MyDataBase.getInstance().dao().deleteInvestment(op.id)
                MyFcmService.launchFcmTopicsVerification()
            }
        }
    }
}
