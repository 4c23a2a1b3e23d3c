package com.belmevo.app.ble

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.belmevo.app.R

/**
 * Keeps the process alive while a pendant, ring or accessory link is held. Each holder starts
 * and stops it under its own owner key; the service ends when the last owner stops.
 */
class BleForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Devices", NotificationManager.IMPORTANCE_LOW))
        }
        val title = synchronized(owners) { owners.values.lastOrNull() } ?: "Quanemex"
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.belmevo_logo)
            .setContentTitle(title)
            .setContentText("Connected")
            .setOngoing(true)
            .build()
        // startForeground always runs first, as a service started in the foreground must call it.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        if (synchronized(owners) { owners.isEmpty() }) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL_ID = "device_connection"
        private const val NOTIFICATION_ID = 4107
        private const val PENDANT = "pendant"
        private val owners = LinkedHashMap<String, String>()

        fun start(context: Context, title: String?, owner: String = PENDANT) {
            synchronized(owners) { owners[owner] = title ?: "Quanemex" }
            // Starting from the background can be refused; the link itself keeps working then.
            runCatching {
                ContextCompat.startForegroundService(context, Intent(context, BleForegroundService::class.java))
            }
        }

        fun stop(context: Context, owner: String = PENDANT) {
            val last = synchronized(owners) { owners.remove(owner) != null && owners.isEmpty() }
            if (last) context.stopService(Intent(context, BleForegroundService::class.java))
        }
    }
}
