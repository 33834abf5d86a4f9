/*
 * Keeps a conference running as a microphone-type foreground service, with an ongoing notification
 * that reopens ConferenceActivity when tapped. Each start command creates the notification channel
 * and posts the notification again. Removing the app's task stops the service.
 */
package gov.va.vamf.vavideoconnect.services.videoconference

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import gov.va.vamf.vavideoconnect.R
import gov.va.vamf.vavideoconnect.ui.videoconference.ConferenceActivity

class CallNotificationService : Service() {

    companion object {
        const val CHANNEL_ID = "OngoingConferenceChannel"
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        createNotificationChannel()

        val notificationIntent = Intent(this, ConferenceActivity::class.java)
        // Request code 0 with the same intent yields the same PendingIntent on every start.
        // FLAG_IMMUTABLE stops other apps from altering it.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.app_notification))
            .setSmallIcon(R.drawable.ic_baseline_mic_24)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()

        // The microphone type must be declared for this service in the manifest, or
        // startForeground throws.
        startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)

        // If the system kills the service, it recreates it and calls this method again with a null
        // intent, which this method ignores.
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        stopSelf()
        super.onTaskRemoved(rootIntent)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Ongoing Conference Channel",
            NotificationManager.IMPORTANCE_LOW
        )
        val manager = getSystemService(NotificationManager::class.java)
        manager!!.createNotificationChannel(channel)
    }
}
