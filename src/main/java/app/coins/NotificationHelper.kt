/*
 * Registers three notification channels, then posts and cancels notifications on them.
 * createNotificationChannels must run before showNotification so that the channel ids exist.
 * showNotification turns a channel into a notification id, builds the notification with a matching
 * priority and posts it. "canal1" and "canal3" use fixed ids 1 and 2, so a repeat replaces the
 * earlier one and the two cancel methods can remove them. "canal2_1" takes a fresh id from a
 * counter in the default shared preferences, so those notifications stack.
 */
package app.coins

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import com.bratafen.misacciones.MyApp
import com.bratafen.misacciones.R

object NotificationHelper {

    @JvmStatic
    fun createNotificationChannels(ctx: Context) {
        // The !! throws if the service is unavailable, and nothing is created.
        val notificationManager = ctx.getSystemService(NotificationManager::class.java)!!

        val nameStop = ctx.getString(R.string.notif_stop_chnl)
        // Creating a channel whose id already exists updates only its name and description;
        // importance, lights and vibration keep their first values.
        val chnlStop = NotificationChannel("canal1", nameStop, NotificationManager.IMPORTANCE_HIGH)
        chnlStop.enableLights(true)
        chnlStop.enableVibration(true)
        notificationManager.createNotificationChannel(chnlStop)

        val nameSincr = ctx.getString(R.string.notif_sincr_chnl)
        val chnlSincr = NotificationChannel("canal3", nameSincr, NotificationManager.IMPORTANCE_HIGH)
        chnlSincr.enableLights(true)
        chnlSincr.enableVibration(true)
        notificationManager.createNotificationChannel(chnlSincr)

        val nameGener = ctx.getString(R.string.notif_gener_chnl)
        val channel2 = NotificationChannel("canal2_1", nameGener, NotificationManager.IMPORTANCE_DEFAULT)
        notificationManager.createNotificationChannel(channel2)
    }

    @JvmStatic
    fun cancelSyncNotification(ctx: Context) {
        // The nullable cast makes a missing service a silent no-op.
        val notificationManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        // 2 is the id used for the "canal3" notification
        notificationManager?.cancel(2)
    }

    @JvmStatic
    fun cancelStopNotification() {
        val notificationManager = MyApp.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager?
        // 1 is the id used for the "canal1" notification
        notificationManager?.cancel(1)
    }

    // Notification priority used for each channel
    private fun channelPriority(channel: String) = when (channel) {
        "canal1", "canal3" -> NotificationCompat.PRIORITY_HIGH
        "canal2_1" -> NotificationCompat.PRIORITY_DEFAULT
        else -> NotificationCompat.PRIORITY_LOW
    }

    fun showNotification(title: String?, text: String?, bigText: String?, channelId: String, pendingIntent: PendingIntent?, action: NotificationCompat.Action?) {
        try {
            val ctx = MyApp.context
            val color = ContextCompat.getColor(ctx, R.color.primaryColor)
            // Any channel id not listed below keeps id 0 and gets low priority.
            var id = 0
            when (channelId) {
                "canal1" -> id = 1
                "canal3" -> id = 2
                "canal2_1" -> {
                    // each general notification gets its own id, counted in the preferences
                    val sp = PreferenceManager.getDefaultSharedPreferences(ctx)
                    // The counter defaults to 10, so the first general notification gets id 11 and
                    // the next 12, which keeps these ids away from the fixed 1 and 2.
                    val i = sp.getInt("prgi", 10) + 1
                    id = i
                    sp.edit().putInt("prgi", i).apply()
                }
            }
            val builder = NotificationCompat.Builder(ctx, channelId)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setColor(color)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(channelPriority(channelId))
            if (bigText != null)
                builder.setStyle(NotificationCompat.BigTextStyle().bigText(bigText))
            action?.let { builder.addAction(it) }
            val notification = builder.build()
            val notificationManager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Posting again under a fixed id updates the shown notification, and setOnlyAlertOnce
            // keeps that update from alerting again.
            notificationManager.notify(id, notification)
        } catch (ex: Exception) {
            // Every failure is logged and swallowed, so the caller gets no sign that nothing was
            // shown.
            AppUtils.logError(ex)
        }
    }
}
