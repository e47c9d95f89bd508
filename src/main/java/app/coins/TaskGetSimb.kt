/*
 * Refreshes the stored symbol lists for each numeric type. actualizarSimb filters the requested
 * types through needsUpdate. obtenerSimb then gets type 4 from CoinPrices.fetchMarketList and all
 * other types from the backend in one request. Refresh times are kept in preferences as
 * "psa<type>" for needsUpdate to read. All collected records are written together at the end.
 */
package app.coins

import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.bratafen.misacciones.BackendClient
import com.bratafen.misacciones.MyApp
import com.bratafen.misacciones.MyDataBase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Calendar
import java.util.GregorianCalendar

class TaskGetSimb(private val firebaseid: String, private val forced: Boolean) {
    /**
     * Set at construction, so the ten-day check compares against the time the task was created.
     */
    private val startTime = System.currentTimeMillis()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.context)

    private fun needsUpdate(i: Int): Boolean {
        val psa = prefs.getLong("psa$i", 0L)
        var value = forced
        if (!forced) {
            if (i != 8 && i != 4) {
                // Una vez al día
                val now = GregorianCalendar.getInstance()
                val last = GregorianCalendar.getInstance()
                last.timeInMillis = psa
                // Day and year are compared, so only a refresh made today counts as up to date.
                value = last.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR) ||
                    last.get(Calendar.YEAR) != now.get(Calendar.YEAR)
            } else value =
                (psa + (1000 * 3600 * 24 * 10) < startTime) // 10 dias
        }
        // También se actualiza si no hay símbolos guardados de ese tipo
        return !(!value && MyDataBase.getInstance().dao().countByType(i) != 0)
    }

    private suspend fun obtenerSimb(h: String, g: ArrayList<Int>) = withContext(
        Dispatchers.IO
    ) {
        try {
            val al = ArrayList<SymbolRecord>()
            val editor = prefs.edit()

            // CRYPTO
            if (g.contains(4)) {
                // Type 4 is removed so the backend is not also asked for it.
                g.remove(4)
                CoinPrices.fetchMarketList(al)
                // The timestamp is recorded only when entries came back, so a failed fetch is
                // retried next time.
                if (al.isNotEmpty()) editor.putLong("psa4", System.currentTimeMillis())
            }

            if (g.isNotEmpty()) {
                val jsonObj = JsonObject()
                jsonObj.addProperty("pfcm", h)
                jsonObj.add("tipo", Gson().toJsonTree(g))

                val resp = BackendClient().postSimbaApp(jsonObj.toString())

                if (resp.code == 200) {
                    val obj = JsonParser.parseString(resp.body) as JsonObject
                    val map: Map<String, List<Map<String, String>>> =
                        Gson().fromJson(obj, SymbolMapToken().type)
                    val img = PreferenceManager.getDefaultSharedPreferences(MyApp.context)
                        .getString("p_u_l", "")

                    map.forEach { mapE ->
                        if (mapE.value.isNotEmpty()) {
                            mapE.value.forEach {
                                val symbol = it["s"] ?: return@forEach
                                // An image is built only when both the symbol's "l" path and the
                                // "p_u_l" prefix are non-empty, as prefix plus path.
                                val imagen = if (!it["l"].isNullOrEmpty() && !img.isNullOrEmpty())
                                    img + it["l"] else null
                                al.add(SymbolRecord(symbol, mapE.key.toInt(), it["d"], imagen))
                            }
                            // Old rows of a type are deleted only when the response has entries
                            // for it, and updateSymbols below inserts the new ones.
                            MyDataBase.getInstance().dao().deleteSymbolsByType(mapE.key.toInt())
                        }

                        // Indicar que se resetea
                        editor.putLong("psa" + mapE.key, System.currentTimeMillis())
                    }
                }
            }

            // Preference edits are applied once, after all types are handled.
            editor.apply()
            if (al.isNotEmpty()) MyDataBase.getInstance().dao().updateSymbols(al)
        } catch (e: Exception) {
            e.logError()
        }
    }

    fun actualizarSimb(params: IntArray) {
        // Type checks run on Default, and obtenerSimb switches to IO for the network and database
        // work.
        MyApp.appScope.launch(Dispatchers.Default) {
            val g = ArrayList<Int>()
            params.forEach {
                if (needsUpdate(it)) g.add(it)
            }
            if (g.isEmpty()) return@launch

            // Busco en el servidor los nuevos símbolos
            obtenerSimb(firebaseid, g)
        }
    }
}
