/*
 * Requests prices from the backend and writes them to preferences and the price table. fetchPcios
 * runs runInBackground off the main thread and reports an int code to the optional callback on
 * Main. runInBackground has two modes. When explicit "symbol|type" entries follow the token, it
 * sends just those symbols. Otherwise it builds every exchange group from the filter and adds
 * USD_APP. The merged string map then goes to storeData, which splits special keys from per-symbol
 * records.
 */
package app.coins

import android.util.Pair
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.bratafen.misacciones.BackendClient
import com.bratafen.misacciones.MyApp
import com.bratafen.misacciones.MyDataBase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.Locale

class PciosFetchTask(private val pedir: InvestmentFilter) {
    private val errorResult = 3
    /**
     * Assign this before fetchPcios to receive 200, errorResult or 0.
     */
    var callback: ((Int) -> Unit)? = null

    /**
     * The callback gets 0 only when an exception escapes runInBackground. For example, an empty
     * list fails at list[0], which sits outside the inner try.
     */
    fun fetchPcios(param: List<String>) {
        MyApp.appScope.launch(Dispatchers.Main) {
            try {
                val n = runInBackground(param)
                callback?.invoke(n)
            } catch (e: Exception) {
                AppUtils.logError(e)
                callback?.invoke(0)
            }
        }
    }
    /**
     * Returns 200 on success and errorResult (3) on any exception; list[0] is the token sent as
     * pfcm.
     */
    private suspend fun runInBackground(list: List<String>): Int = withContext(Dispatchers.IO) {
        val s = list[0]
        return@withContext try {
            val preferences = PreferenceManager.getDefaultSharedPreferences(MyApp.context)
            val map = HashMap<String, String>()
            val obj = JsonObject().also {
                it.addProperty("pfcm", s)
                val l1 = JsonObject()
                val exch = pedir.includeFci
                // This mode posts only the symbols given.
                if (list.size > 1) {
                    // Entries after the first are "symbol|type"
                    val map2 = HashSet<String>()
                    for (i1 in 1 until list.size) {
                        val ss = list[i1].split("|").toTypedArray()
                        // A missing "|" or a non-numeric type throws here and the whole fetch
                        // returns errorResult.
                        val n1 = ss[1].toInt()
                        // Type 4 symbols are not put in the request body. They are passed,
                        // together with map, to CoinPrices.fetchPrices.
                        if (n1 == 4)
                            map2.add(ss[0])
                        else {
                            val arr1 = JsonArray().also { it.add(n1); it.add(0) }
                            (l1.getAsJsonObject(if (exch) "fci" else "otras") ?: JsonObject()).also {
                                it.add(ss[0], arr1)
                                // The group is reused, so every symbol asked for is sent.
                                l1.add(if (exch) "fci" else "otras", it)
                            }
                        }
                    }
                    if (!map2.isEmpty())
                        CoinPrices.fetchPrices(map2, map)
                } else {
                    // This mode is a full request. Each exchange maps its symbols to [type,
                    // timestamp].
                    val map1 = LinkedHashMap<String, List<InvestmentEntry>>()
                    pedir.addInvestmentLists(map1)
                    for (exchange in map1.keys) {
                        val entries = map1[exchange]!!
                        val res = JsonObject()
                        for (a in entries) {
                            val arr = JsonArray()
                            arr.add(a.type)
                            arr.add(a.timestamp)
                            res.add(a.symbol, arr)
                        }
                        l1.add(exchange, res)
                    }
                    val string = preferences.getString("USD_APP", "")!!
                    // The stored USD_APP string supplies the timestamp sent with type 5 under
                    // "otras". The group is created if the filter added none.
                    val a2 = ParsedRecord(string)
                    val arr2 = JsonArray()
                    arr2.add(5)
                    arr2.add(a2.timestamp)
                    val otras = l1.getAsJsonObject("otras")
                    val others = otras ?: JsonObject().also { l1.add("otras", it) }
                    others.add("USD_APP", arr2)
                    CoinPrices.loadAllPrices(map)
                }
                // If every explicit entry is type 4, l1 stays empty and no post is made.
                if (l1.size() != 0) {
                    it.add("data", l1)
                    val b = BackendClient()
                    val post = it.toString()
                    val resp = b.postValoresApp(post)
                    // A non-200 response is ignored, and the method still returns 200 with
                    // whatever map already holds. On 200, the body's string values are merged into
                    // map and overwrite equal keys.
                    if (resp.code == 200) {
                        val o = JsonParser.parseString(resp.body) as JsonObject
                        val json = Gson().fromJson<Map<String, String>>(o, object : TypeToken<Map<String, String>>() {}.type)
                        json?.let {
                            map.putAll(json)
                        }
                        if (exch)
                            // "pudf" is stamped with today's day of year only after a successful
                            // fci request.
                            preferences.edit().putInt("pudf", AppUtils.currentDayOfYear()).apply()
                    }
                }
            }
            if (!map.isEmpty())
                storeData(map)
            // Returns 200 even when nothing was fetched or stored.
            200
        } catch (e: Exception) {
            AppUtils.logError(e)
            errorResult
        }
    }

    companion object {
        /**
         * Mutates datos. It removes "fechora", "vam" or "USD_APP" before treating the remaining
         * entries as symbol to record strings.
         */
        fun storeData(datos: MutableMap<String, String>) {
            val preferences = PreferenceManager.getDefaultSharedPreferences(MyApp.context)
            val fechoraStr = datos["fechora"]
            // A "fechora" key marks an fci response. A non-empty value is parsed as
            // yyyy-MM-dd'T'HH:mm and stored as epoch milliseconds. A parse failure is only logged,
            // and the key is removed either way.
            val fueFci = if (fechoraStr != null) {
                if (!fechoraStr.isEmpty()) {
                    try {
                        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault())
                        val time = sdf.parse(fechoraStr)
                        preferences.edit().putLong("fechora", time?.time ?: 0L).apply()
                    } catch (e: Exception) {
                        AppUtils.logError(e)
                    }
                }
                datos.remove("fechora")
                true
            } else {
                // Without "fechora", the "vam" key is dropped instead.
                datos.remove("vam")
                false
            }
            datos["USD_APP"]?.also {
                preferences.edit().putString("USD_APP", it).apply()
                datos.remove("USD_APP")
            }
            val list1 = ArrayList<Pair<String, Int>>()
            // For an fci response, only pairs matching a stored type 8 symbol are saved. For other
            // responses the check is skipped.
            if (fueFci)
                AppUtils.addSymbols(list1, MyDataBase.getInstance().dao().getSymbolsType8())
            val list2: MutableList<PriceRecord> = ArrayList()
            for ((key, value) in datos) {
                val a = ParsedRecord(value)
                // Zero prices are skipped, index keys included.
                if (a.price == 0.0)
                    continue
                // Index values are kept in preferences, not in the price table
                if (key == "MERVAL" || key == "SPMERVAL" || key == "S&P MERVAL") {
                    // The price is truncated, so 1234.9 becomes "S&P MERV: 1234".
                    val str = "S&P MERV: " + a.price.toInt()
                    preferences.edit().putString("merv", str).apply()
                } else {
                    val pair = Pair(key, a.type)
                    if (!fueFci || list1.contains(pair))
                        list2.add(buildRecord(pair, a.timestamp, a.price, a.change))
                }
            }

            if (list2.size > 0)
                MyDataBase.getInstance().dao().savePrices(list2)
        }

        private fun buildRecord(pair: Pair<String, Int>, l1: Long, d: Double, d1: Double): PriceRecord {
            val first = pair.first
            val intValue = pair.second
            // The change is stored divided by 100, so 2.5 becomes 0.025.
            return PriceRecord(first, d, d1 / 100, l1, intValue)
        }
    }

}
