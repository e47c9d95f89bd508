/*
 * Fetches USD crypto market data from the CoinGecko markets endpoint and turns it into price
 * strings or symbol records. fetchJson returns a JSON array only on HTTP 200. fetchPrices fills a
 * caller-supplied map, and fetchMarketList appends to a caller-supplied list. loadAllPrices takes
 * the type-4 symbols stored in the database and passes their names to fetchPrices. Exceptions are
 * logged, not rethrown, so on failure callers see partial or unchanged output.
 */
package app.coins

import android.util.Pair
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.bratafen.misacciones.BackendClient
import com.bratafen.misacciones.MyDataBase
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class CoinPrices {
    companion object CoinPriceLoader {
        private fun fetchJson(url: String): JsonArray? {
            val resp = BackendClient().fetchUrl(url)
            // A body that is not a JSON array makes the cast throw, and the callers' catch blocks
            // log it.
            return if (resp.code == 200) resp.body?.let { JsonParser.parseString(it) as JsonArray } else null
        }

        fun loadAllPrices(data: MutableMap<String, String>) {
            try {
                val simbList = mutableListOf<Pair<String, Int>>()
                AppUtils.addSymbols(simbList, MyDataBase.getInstance().dao().getSymbolsType4())
                // With no stored type-4 symbols, no request is made and data is left untouched.
                if (simbList.isEmpty()) return
                val simb = HashSet<String>()
                simbList.forEach { simb.add(it.first) }
                fetchPrices(simb, data) // symbol -> price|change|time|type
            } catch (e: Exception) {
                e.logError()
            }
        }

        fun fetchPrices(simb: MutableSet<String>, data: MutableMap<String, String>) {
            try {
                var ids = ""
                // Ids are lowercased and comma-joined, so {"BTC", "ETH"} becomes "btc,eth," before
                // the trailing comma is dropped.
                simb.forEach { ids += it.lowercase(Locale.US) + "," }
                ids = ids.dropLast(1)
                val url =
                    "https://api.coingecko.com/api/v3/coins/markets?vs_currency=usd&price_change_percentage=24h&ids=$ids"
                val array = fetchJson(url) ?: return
                for (objE in array) {
                    // Each entry has its own try, so a malformed entry is logged and skipped while
                    // the others are still stored.
                    try {
                        val obj = objE as JsonObject
                        val date =
                            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
                                .apply {
                                    timeZone = TimeZone.getTimeZone("UTC")
                                }.parse(obj.getAsJsonPrimitive("last_updated").asString) ?: continue
                        val symbol = obj.getAsJsonPrimitive("id").asString
                        val price = obj.getAsJsonPrimitive("current_price").asDouble
                        val l = date.time / 1000
                        // This value is kept when the 24h change is absent or not a number, since
                        // the exception below is ignored.
                        var change = -1111.11
                        try {
                            change = obj.getAsJsonPrimitive("price_change_percentage_24h").asDouble
                        } catch (e: Exception) {
                        }
                        // The key is the uppercased id, and the value holds price, change, epoch
                        // seconds and type 4, e.g. "BITCOIN" -> "65000.0|2.5|1700000000|4".
                        data.put(symbol.uppercase(Locale.US), "$price|$change|$l|4")
                    } catch (e: Exception) {
                        e.logError()
                    }
                }
            } catch (e: Exception) {
                e.logError()
            }
        }

        fun fetchMarketList(al: MutableList<SymbolRecord>) {
            try {
                val url =
                    "https://api.coingecko.com/api/v3/coins/markets?vs_currency=usd&order=market_cap_desc&per_page=400"
                val array = fetchJson(url) ?: return
                for (objE in array) {
                    // There is no per-entry catch here, so an exception ends the loop while
                    // records added earlier stay in al.
                    val obj = objE as JsonObject
                    val symbol = obj.getAsJsonPrimitive("id").asString
                    val descripcion = obj.getAsJsonPrimitive("symbol").asString.uppercase(Locale.US)
                    var imagen = obj.getAsJsonPrimitive("image").asString
                    // Image URLs are rewritten to their thumbnail variant.
                    imagen = imagen.replace("/large/", "/thumb/")
                    imagen = imagen.replace("/small/", "/thumb/")
                    al.add(SymbolRecord(symbol.uppercase(Locale.US), 4, descripcion, imagen))
                }

            } catch (e: Exception) {
                e.logError()
            }
        }
    }
}
