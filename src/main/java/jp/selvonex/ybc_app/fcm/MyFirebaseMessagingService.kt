/*
 * Receives Firebase Cloud Messaging pushes and turns each one that carries a notification payload
 * into a system notification. onMessageReceived passes the notification and its data map to
 * sendNotification. sendNotification builds the notification, creates the channel on Android O and
 * later, and posts it under an id derived from the title. getContentIntent builds the tap action,
 * a PendingIntent that starts MainActivity in a fresh task with the data's screen and url values
 * as extras. A new registration token is only logged.
 */
package jp.selvonex.ybc_app.fcm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import jp.selvonex.ybc_app.MainActivity
import jp.selvonex.ybc_app.R

class MyFirebaseMessagingService: FirebaseMessagingService() {

    // Called if the FCM registration token is updated.
    override fun onNewToken(token: String) {
        Log.d("token", token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val notification = remoteMessage.getNotification()
        val data = remoteMessage.getData()

        Log.d("MyFirebaseMessaging", "onMessageReceived")

        // Messages that carry only a data payload fall through here, so no notification is shown
        // for them.
        if (notification != null) {
            sendNotification(notification, data)
        }
    }

    private fun sendNotification(notification: RemoteMessage.Notification, data : Map<String, String>) {
        val title = notification.title ?: ""
        val text = notification.body ?: ""
        // A missing title, body, url or screen becomes an empty string, so the logging,
        // concatenation and hashing below never see null.
        val url = data["url"] ?: ""
        val screen = data["screen"] ?: ""

        Log.d("push", title)
        Log.d("push", text)
        Log.d("push", url)
        Log.d("push", screen)

        val channelId = getString(R.string.channel_id)
        val icon = R.mipmap.icon_statusbar_b2
        val builder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(icon)
            .setContentTitle(title)
            .setContentText(text)
            .setPriority(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_MAX)
            .setAutoCancel(true)
            .setColor(ContextCompat.getColor(this, R.color.htvPush))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setTicker("$title$text")
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE or NotificationCompat.DEFAULT_LIGHTS)
            .setContentIntent(getContentIntent(screen, url))

        builder.setSound(
            RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_NOTIFICATION
            )
        )
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Because the id comes from the title's hash, a later push with the same title replaces
        // the earlier notification instead of stacking beside it.
        val id = title.hashCode()
        // This runs for every message; calling createNotificationChannel with an existing id does
        // not change that channel's importance, only its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(channelId, "アプリ起動中", NotificationManager.IMPORTANCE_HIGH)
            channel.description = "説明"
            manager.createNotificationChannel(channel)
        }
        // Any notification already shown under this id is removed before the new one is posted.
        manager.cancel(id)
        manager.notify(id, builder.build())
    }

    private fun getContentIntent(screen: String, url: String?): PendingIntent {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("screen", screen)
        intent.putExtra("url", url)
        intent.putExtra("foreground", "true")
        // The qr extra is added only when the url contains the url_location string resource.
        url?.let{
            if(it.contains(getString(R.string.url_location))){
                intent.putExtra("qr", "qr")
            }
        }
        // CLEAR_TASK together with NEW_TASK clears the existing task, so MainActivity starts fresh
        // and reads these extras.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // PendingIntents are matched by request code and intent, and extras are ignored in that
        // match; with FLAG_IMMUTABLE and no update flag, a match returns the older extras. A
        // request code hashed from screen plus url keeps different screen and url pairs apart.
        val id = (screen + url).hashCode()
        val pendingIntent = PendingIntent.getActivity(
            this,
            id,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        return pendingIntent
    }
}
