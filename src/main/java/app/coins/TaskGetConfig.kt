/*
 * Fetches remote configuration tied to the device's FCM token and stores it. actualizar waits for
 * the token callback and skips an empty token. It then posts {"pfcm": token} to the backend on an
 * IO coroutine. On HTTP 200 it parses the JSON object into a string map and hands it to
 * MyFcmService.storeRemoteValues.
 */
package app.coins

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.bratafen.misacciones.BackendClient
import com.bratafen.misacciones.MyApp
import com.bratafen.misacciones.MyFcmService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TaskGetConfig {
    fun actualizar() {
        MyFcmService.fetchFcmToken { phone ->
            if (phone.isNotEmpty()) {
                MyApp.appScope.launch(Dispatchers.IO) {
                    val jsonObj = JsonObject()
                    jsonObj.addProperty("pfcm", phone)

                    val resp = BackendClient().fetchConfig(jsonObj.toString())

                    if (resp.code == 200) {
                        // Actualizar
                        val obj = JsonParser.parseString(resp.body) as JsonObject
                        val map: Map<String, String> = Gson().fromJson(obj, StringMapToken().type)

                        MyFcmService.storeRemoteValues(map, MyApp.context)
                    }
                }
            }
        }
    }
}
