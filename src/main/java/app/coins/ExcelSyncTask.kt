/*
 * Stores a batch of investments on the IO dispatcher of the app-wide scope, optionally clearing
 * the database first, then re-runs the FCM topic check.
 */
package app.coins

import com.bratafen.misacciones.Investment
import com.bratafen.misacciones.MyApp
import com.bratafen.misacciones.MyDataBase
import com.bratafen.misacciones.MyFcmService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ExcelSyncTask(private val resetFirst: Boolean) {
    fun syncRows(rowId: List<Investment>) {
        MyApp.appScope.launch(Dispatchers.IO) {
            // The clear and the insert run in order inside one coroutine, so the new rows are
            // inserted only after the wipe.
            if (resetFirst)
                TaskInverDelete.clearDatabase()
            MyDataBase.getInstance().dao().insertList(rowId)
            MyFcmService.launchFcmTopicsVerification()
        }
    }

}
