/*
 * Handles incoming push messages on a background coroutine, picking one branch by which key the
 * data payload carries: prices to check against stored stop levels, a sync notice, ad-free expiry,
 * a plain alert, or remote settings. Each notifying branch fills an intent to ActivityIni with
 * extras and passes it to showNotification, which wraps it in a PendingIntent. collectStopAlerts
 * reads open operations from the database, flips their alert flags, saves changed rows, and
 * reports a count, group and item back through an IntArray. The companion writes remote settings
 * to preferences and keeps topic subscriptions in step with stored symbols and the stop-alert
 * preference. onNewToken saves the token in preferences, and fetchFcmToken reads it back.
 */
package com.bratafen.misacciones

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import app.coins.AppUtils
import app.coins.CoinPrices
import app.coins.NotificationHelper
import app.coins.PciosFetchTask
import app.coins.PortfolioOperation
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.rateapp.RateDialog

class MyFcmService : FirebaseMessagingService() {
    /**
     * From API 23 the PendingIntents are also marked immutable. Older versions get only
     * FLAG_UPDATE_CURRENT, because the immutable flag does not exist before M.
     */
    private val pendingIntentFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        (PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    else
        PendingIntent.FLAG_UPDATE_CURRENT

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // All work runs on the IO dispatcher of the app scope, so database and preference access
        // stays off the callback thread. Any exception is logged and the message is dropped.
        MyApp.appScope.launch(Dispatchers.IO) {
            try {
                val intent = Intent(applicationContext, ActivityIni::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val data: MutableMap<String?, String?> = remoteMessage.data
                var from: String?
                var title: String?
                var content: String? = null
                var action: NotificationCompat.Action? = null
                var nameToShow: String? = null

                // Keys are checked in this order and only the first one present is handled. A
                // payload carrying both fechora and alert produces only the stop check.
                if (data["fechora"] != null) {
                    // Revisión de stops con los precios recibidos
                    val arrAsignacion = IntArray(3)
                    nameToShow = getString(R.string.app_name)
                    title = getString(R.string.notif_stops)
                    // Prices are loaded into CoinPrices first. The stop check then gets its own
                    // copy of the payload.
                    CoinPrices.loadAllPrices(data as MutableMap<String, String>)
                    val precios = data.toMutableMap() as MutableMap<String, String>
                    content = collectStopAlerts(precios, arrAsignacion, applicationContext)
                    if (arrAsignacion[0] > 0) {
                        from = "canal1"
                        intent.putExtra("com.bratafen.misacciones.from", from)
                        intent.putExtra("com.bratafen.misacciones.data1", arrAsignacion[1])
                        intent.putExtra("com.bratafen.misacciones.data2", arrAsignacion[2])
                        showNotification(intent, nameToShow, title, content, from, null)
                    } else {
                        // With no new crossing, or with stop alerts turned off, an earlier stop
                        // notification is removed rather than left showing.
                        NotificationHelper.cancelStopNotification()
                    }
                } else if (data["sincr"] != null) {
                    // Sincronización de datos
                    data.remove("sincr")
                    nameToShow = getString(R.string.app_name)
                    title = getString(R.string.notif_sincr)
                    val como=data["como"]
                    val strComo:Int
                    // Only "E" selects the removal text. Any other value, or no value, selects the
                    // added text.
                    if ("E"==como) {
                        strComo = R.string.msg_sincr_elim
                    } else {
                        strComo = R.string.msg_sincr_agreg
                    }
                    content = getString(R.string.msg_sincr, getString(strComo))
                    from = "canal3"
                    // Two intents go to the same activity. intent opens when the notification
                    // itself is tapped; intent2 carries data1=true and backs the import button.
                    // Both receive every payload entry as an extra.
                    val intent2 = Intent(applicationContext, ActivityIni::class.java)
                    intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent2.putExtra("com.bratafen.misacciones.data1", true)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.putExtra("com.bratafen.misacciones.from", from)
                    intent2.putExtra("com.bratafen.misacciones.from", from)
                    data.forEach { (key, value) ->
                        intent.putExtra(key, value)
                        intent2.putExtra(key, value)
                    }
                    // Request code 1 differs from the 0 that showNotification uses for canal3.
                    // Intents that differ only in extras match as PendingIntents, so with equal
                    // codes FLAG_UPDATE_CURRENT would overwrite one set of extras with the other.
                    val pendingIntent = PendingIntent.getActivity(
                        applicationContext,
                        1,
                        intent2,
                        pendingIntentFlags
                    )
                    action = NotificationCompat.Action.Builder(
                        R.drawable.ic_action_check,
                        getString(R.string.btn_import),
                        pendingIntent
                    ).build()
                    showNotification(intent, nameToShow, title, content, from, action)
                } else if (data["ads_free_caduca"] != null) {
                    // Vencimiento del periodo sin anuncios
                    val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
                    val fecha = data["ads_free_caduca"]!!
                    // The expiry is stored as "pac" before the message check, so it is saved even
                    // when no message comes with it. A non-numeric value throws, and the exception
                    // is logged with nothing stored.
                    preferences.edit().putLong("pac", fecha.toLong()).apply()
                    content = data["ads_free_msj"]
                    if (content != null) {
                        nameToShow = getString(R.string.app_name)
                        title = content
                        from = "canal2_1"
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        intent.putExtra("com.bratafen.misacciones.from", from)
                        intent.putExtra("com.bratafen.misacciones.data1", title)
                        // The message text is used as both the title and the body.
                        showNotification(intent, nameToShow, title, title, from, null)
                    }
                } else if (data["alert"] != null) {
                    nameToShow = getString(R.string.app_name)
                    // The alert text is used as the title, the body and the data1 extra, and the
                    // channel is always canal2_1.
                    from = data["alert"]
                    title = from
                    val iconResId = "canal2_1"
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    intent.putExtra("com.bratafen.misacciones.from", iconResId)
                    intent.putExtra("com.bratafen.misacciones.data1", from)
                    showNotification(intent, nameToShow, from, title, iconResId, null)
                } else if (data["vam"] != null) {
                    // This branch only stores settings and shows no notification.
                    storeRemoteValues(data,applicationContext)
                }
            } catch (e: Exception) {
                AppUtils.logError(e)
            }
        }
    }

    /**
     * A general (canal2_1) notification uses its own id as request code, so each keeps its extras;
     * the stop and sync ones use 0, and a new one updates the extras of the one it replaces.
     */
    private fun showNotification(
        intent: Intent,
        chnlName: String?,
        title: String?,
        content: String?,
        idChannel: String?,
        action: NotificationCompat.Action?
    ) {
        // Worked example for canal2_1: with "prgi" never saved the default 10 gives request code
        // 11; with prgi 14 it gives 15.
        val pendingIntent = PendingIntent.getActivity(
            this,
            if (idChannel == "canal2_1") PreferenceManager.getDefaultSharedPreferences(this).getInt("prgi", 10) + 1 else 0,
            intent,
            pendingIntentFlags
        )

        NotificationHelper.showNotification(chnlName, title, content, idChannel!!, pendingIntent, action)

    }

    private fun collectStopAlerts(
        preciosActualizados: Map<String, String>,
        arrAsignacion: IntArray,
        context:Context
    ): String {
        // Prices are stored through PciosFetchTask before the operations are read.
        PciosFetchTask.storeData(preciosActualizados as MutableMap<String, String>)
        var asignarGrupo = 0
        var asignarItem = 0
        var cantStops = 0
        val mensaje = StringBuilder()
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        // The preference defaults to on. When it is off, every slot of arrAsignacion ends at 0 and
        // an empty string is returned.
        val pref0 =
            preferences.getBoolean(context.getString(R.string.pref_key_alertas_stops), true)
        if (pref0) {
            val listToSave: MutableList<PortfolioOperation> = ArrayList<PortfolioOperation>()
            val lista: List<PortfolioOperation> =
                MyDataBase.getInstance().dao().getOpenWithStopLoss()
            for (operacion in lista) {
                // Multiplying both sides by posis flips the test for a negative position. With sl
                // 90 and price 85, posis 10 gives 900 >= 850, which triggers; posis -10 gives -900
                // >= -850, which does not. With posis 0 both sides are 0 and the test holds.
                if (operacion.sl * operacion.posis >= operacion.currentPrice * operacion.posis) {
                    // The sla flag makes each crossing alert only once. Clearing it when the price
                    // moves back lets the next crossing alert again. Every flag change is queued
                    // for a single save.
                    if (!operacion.sla) {
                        // Group and item come from the first triggered operation, taking stop
                        // losses before stop gains.
                        if (asignarGrupo == 0) {
                            asignarGrupo = operacion.type
                            asignarItem = operacion.cartera
                        }
                        mensaje.append(
                            getString(
                                R.string.notif_loss,
                                operacion.description,
                                operacion.sl
                            )
                        )
                        operacion.sla = true
                        listToSave.add(operacion)
                    }
                } else if (operacion.sla) {
                    operacion.sla = false
                    listToSave.add(operacion)
                }
            }
            if (mensaje.toString() != "") {
                // The count becomes the size of the whole stop-loss list, not the number of new
                // alerts. The caller only tests it for being above zero.
                cantStops = lista.size
                // The title is inserted after the loop, so it appears only when at least one line
                // was added.
                mensaje.insert(0, getString(R.string.tit_notif_loss))
            }

            // lenStops marks the end of the stop-loss section, including its title when present.
            val lenStops = mensaje.length
            val listaGainOes: List<PortfolioOperation> =
                MyDataBase.getInstance().dao().getOpenWithStopGain()
            for (operacion in listaGainOes) {
                // This is the mirror of the stop-loss test. With sg 110, price 115 and posis 10,
                // 1100 <= 1150 triggers.
                if (operacion.sg * operacion.posis <= operacion.currentPrice * operacion.posis) {
                    if (!operacion.sga) {
                        if (asignarGrupo == 0) {
                            asignarGrupo = operacion.type
                            asignarItem = operacion.cartera
                        }
                        mensaje.append(
                            getString(
                                R.string.notif_gain,
                                operacion.description,
                                operacion.sg
                            )
                        )
                        operacion.sga = true
                        listToSave.add(operacion)
                    }
                } else if (operacion.sga) {
                    operacion.sga = false
                    listToSave.add(operacion)
                }
            }
            // The gain title goes ahead of the gain lines only, after any stop lines.
            if (mensaje.length > lenStops) {
                cantStops += listaGainOes.size
                mensaje.insert(lenStops, getString(R.string.tit_notif_gain))
            }
            if (listToSave.size > 0) {
                // All flag changes from both lists are written in one insertList call, and only
                // when something changed.
                MyDataBase.getInstance().dao().insertList(listToSave)
            }
        }
        // These slots are written even when alerts are off, so the caller then sees zeros.
        arrAsignacion[0] = cantStops
        arrAsignacion[1] = asignarGrupo
        arrAsignacion[2] = asignarItem
        return mensaje.toString()
    }

    /**
     * Saved under the key that fetchFcmToken reads.
     */
    override fun onNewToken(token: String) {
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
            .putString("com.bratafen.misacciones.MyFcmService.pfii",token).apply()
    }

    companion object {

        /**
         * Each key is parsed in its own try, so one bad number does not stop the others.
         * Preference writes are applied together at the end, while the RateDialog setters act as
         * soon as they are called.
         */
        fun storeRemoteValues(data: Map<out String?, String?>, applicationContext: Context) {
            val edit = PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
            try {
                val vam = data["vam"]
                if (vam != null) edit.putInt("vam", vam.toInt())
            } catch (e: Exception) {
                AppUtils.logError(e)
            }
            try {
                val vau = data["vau"]
                if (vau != null) edit.putInt("vau", vau.toInt())
            } catch (e: Exception) {
                AppUtils.logError(e)
            }
            try {
                val p_a_i = data["p_a_i"]
                if (p_a_i != null) edit.putInt("p_a_i", p_a_i.toInt())
            } catch (e: Exception) {
                AppUtils.logError(e)
            }
            try {
                val p_a_l = data["p_a_l"]
                if (p_a_l != null) edit.putInt("p_a_l", p_a_l.toInt())
            } catch (e: Exception) {
                AppUtils.logError(e)
            }
            try {
                val p_a_p = data["p_a_p"]
                // The value arrives in minutes and is stored in milliseconds, so 5 becomes 300000.
                if (p_a_p != null) edit.putLong("p_a_p", p_a_p.toLong()*60*1000) // Minutos
            } catch (e: Exception) {
                AppUtils.logError(e)
            }
            try {
                val p_u_l = data["p_u_l"]
                if (p_u_l != null) edit.putString("p_u_l", p_u_l)
            } catch (e: Exception) {
                AppUtils.logError(e)
            }
            try {
                val p_r_d = data["p_r_d"]
                if (p_r_d != null) RateDialog.setWaitDays(applicationContext,p_r_d.toInt())
            } catch (e: Exception) {
                AppUtils.logError(e)
            }
            try {
                val p_r_l = data["p_r_l"]
                if (p_r_l != null) RateDialog.setLaunchThreshold(applicationContext,p_r_l.toInt())
            } catch (e: Exception) {
                AppUtils.logError(e)
            }
            edit.apply()
        }

        fun subscribeToTopic(topic: String?) {
            val firebaseMessaging = FirebaseMessaging.getInstance()
            // A null topic throws here.
            firebaseMessaging.subscribeToTopic(topic!!)
        }

        fun unsubscribeFromTopic(topic: String?) {
            val firebaseMessaging = FirebaseMessaging.getInstance()
            firebaseMessaging.unsubscribeFromTopic(topic!!)
        }

        private fun subscribeToPanelesTopic() {
            val firebaseMessaging = FirebaseMessaging.getInstance()
            firebaseMessaging.subscribeToTopic("paneles")
            // The "pstp" flag records the last subscribe or unsubscribe done here.
            // isPanelesSubscribed reads that flag, not the server state. The crypto topic keeps no
            // such flag.
            PreferenceManager.getDefaultSharedPreferences(MyApp.context).edit().putBoolean("pstp", true)
                .apply()
        }

        fun unsubscribePaneles() {
            val firebaseMessaging = FirebaseMessaging.getInstance()
            firebaseMessaging.unsubscribeFromTopic("paneles")
            PreferenceManager.getDefaultSharedPreferences(MyApp.context).edit().putBoolean("pstp", false).apply()
        }

        @JvmStatic
        fun isPanelesSubscribed(): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(MyApp.context)
                .getBoolean("pstp", false)
        }

        private fun subscribeToCryptosTopic() {
            val firebaseMessaging = FirebaseMessaging.getInstance()
            firebaseMessaging.subscribeToTopic("tpc_cryptos")
        }

        fun unsubscribeCryptos() {
            val firebaseMessaging = FirebaseMessaging.getInstance()
            firebaseMessaging.unsubscribeFromTopic("tpc_cryptos")
        }

        fun subscribeGeneralTopic() {
            val firebaseMessaging = FirebaseMessaging.getInstance()
            firebaseMessaging.subscribeToTopic("tpc_gen")
        }

        @JvmStatic
        fun launchFcmTopicsVerification() {
            MyApp.appScope.launch(Dispatchers.IO) {
                // The general topic is subscribed on every call. The other two topics follow
                // whether their symbol queries return anything.
                subscribeGeneralTopic()
                val cryptoSubs = MyDataBase.getInstance().dao().getSymbolsType4()
                // Crypto subscriptions drive the crypto topic and paneles subscriptions drive the
                // paneles topic.
                if (!cryptoSubs.isEmpty()) {
                    subscribeToCryptosTopic()
                } else {
                    unsubscribeCryptos()
                }
                val panelesSubs = MyDataBase.getInstance().dao().getSymbolsTypes1to7()
                if (!panelesSubs.isEmpty()) {
                    subscribeToPanelesTopic()
                } else {
                    unsubscribePaneles()
                }
            }
        }

        @JvmStatic
        fun launchTopicOnCloseVerification() {
            MyApp.appScope.launch(Dispatchers.IO) {
                val settings = PreferenceManager.getDefaultSharedPreferences(MyApp.context)
                val conNotificaciones = settings.getBoolean(
                    MyApp.context.getString(R.string.pref_key_alertas_stops), true
                )
                // With stop alerts off, both topics are dropped. Otherwise only the crypto topic
                // is dropped, and only when no crypto has stops; paneles stays subscribed.
                if (!conNotificaciones) {
                    unsubscribePaneles()
                    unsubscribeCryptos()
                } else {
                    if (MyDataBase.getInstance().dao().countCryptoWithStops() == 0)
                        unsubscribeCryptos()
                }
            }
        }

        @JvmStatic
        fun fetchFcmToken(callBack:(String)->Unit) {
            val pfii =  PreferenceManager.getDefaultSharedPreferences(MyApp.context)
                .getString("com.bratafen.misacciones.MyFcmService.pfii",null)
            // The callback runs at once on the caller's thread, with the token saved by onNewToken
            // or "-" when none has been saved.
            callBack(pfii?:"-")
        }

    }
}
