/*
 * Backs the main screen with three independent database jobs: republishing launcher shortcuts from
 * the top groups, loading a one-time snapshot of the groups, and deleting a group along with its
 * investments. Each job reaches the DAO through Dispatchers.IO, off the main thread, and the two
 * readers return a fresh LiveData on every call.
 */
package app.coins

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.liveData
import com.bratafen.misacciones.MyApp
import com.bratafen.misacciones.MyDataBase
import com.bratafen.misacciones.R
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel : ViewModel() {

    // Recrea los accesos directos de la app, uno por cartera
    fun rebuildShortcuts() {
        // Runs on the application scope rather than viewModelScope, so the rebuild keeps going
        // after this ViewModel is cleared.
        MyApp.appScope.launch(Dispatchers.IO) {

            val dao = MyDataBase.getInstance().dao()

            dao.deleteOrphanPrices()

            val data = dao.getTopGroups()
            val shortcuts: MutableList<ShortcutInfoCompat> = ArrayList()

            for (item in data) {
                val shortcutIntent = Intent(Intent.ACTION_VIEW)
                    .setClassName("com.bratafen.misacciones", "com.bratafen.misacciones.ActivityIni")
                    .putExtra("com.bratafen.misacciones.from", "canal1")
                    .putExtra("com.bratafen.misacciones.data2", item.id)

                // The shortcut id is the group id as text, so each group keeps the same shortcut
                // id across rebuilds.
                val shortcut = ShortcutInfoCompat.Builder(MyApp.context, item.id.toString())
                    .setShortLabel(item.symbol).setLongLabel(item.symbol)
                    .setIcon(IconCompat.createWithResource(MyApp.context, R.mipmap.ic_launcher))
                    .setIntent(shortcutIntent)
                    .build()
                shortcuts.add(shortcut)
            }
            // Replaces the whole dynamic set, so groups no longer returned drop out, and an empty
            // result leaves no dynamic shortcuts.
            ShortcutManagerCompat.setDynamicShortcuts(MyApp.context, shortcuts)
        }
    }

    fun getWallets(): LiveData<List<PortfolioEntry>> {
        return liveData {
            emit(withContext(Dispatchers.IO) {
                MyDataBase.getInstance().dao().getGroupsSnapshot()
            })
        }
    }

    fun deleteWallet(walletId: Int): LiveData<Boolean> {
        return liveData {
            withContext(Dispatchers.IO) {
                try {
                    MyDataBase.getInstance().dao().deleteInvestmentsOfGroup(walletId)
                    // The group row itself is deleted only when isRegularId is false; otherwise
                    // only its investments are removed.
                    if (!PortfolioEntry.isRegularId(walletId))
                        MyDataBase.getInstance().dao().deleteGroupById(walletId)
                    true
                } catch (e: Exception) {
                    AppUtils.logError(e)
                    false
                }
            }.let {
                emit(it)
            }
        }
    }
}
