/*
 * Keeps the Mobile engine running in a foreground service, independent of any activity. onCreate
 * creates the notification channel, enters the foreground, hands the device time zone to the
 * engine and starts it on a database file in the app's files directory; onDestroy stops it.
 */
package ua.galvonia.pos

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import mobile.Mobile
import java.util.TimeZone

class EngineService : Service() {
    private val channelId = "pos_engine_channel"

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before a notification can be posted on it.
        createNotificationChannel()
        // Done first, since a service started with startForegroundService must call
        // startForeground promptly.
        startForeground(1, buildNotification())
        
        try {
            // Передаємо часовий пояс пристрою Go-рушію
            Mobile.setTimezone(TimeZone.getDefault().id)
            // Запускаємо Go-рушій з базою у файлах застосунку
            Mobile.start(filesDir.absolutePath + "/spike.db")
        } catch (e: Exception) {
            e.printStackTrace()
            // If the time zone or start call throws, the service stops itself.
            stopSelf()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_STICKY
    }

    override fun onDestroy() {
        Mobile.stop()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    private fun createNotificationChannel() {
        val serviceChannel = NotificationChannel(
            channelId,
            "Двигун каси",
            NotificationManager.IMPORTANCE_MIN
        )
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(serviceChannel)
    }

    private fun buildNotification(): Notification {
        return NotificationCompat.Builder(this, channelId)
            .setContentTitle("Acme каса")
            .setContentText("Двигун каси активний")
            .setSmallIcon(android.R.drawable.ic_menu_manage)
            .build()
    }
}
