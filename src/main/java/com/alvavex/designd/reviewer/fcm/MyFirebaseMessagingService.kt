/*
 * Turns incoming Firebase Cloud Messaging pushes into system notifications and stores each
 * refreshed registration token in AppPreferences. onMessageReceived passes only messages that
 * carry a notification part to sendNotification. sendNotification builds a notification that opens
 * MainActivity, attaches an optional big picture downloaded from the "picture" data field, and
 * makes sure the channel exists on Android O and later. Every notification is posted with id 0, so
 * each new one replaces the one before it.
 */
package com.alvavex.designd.reviewer.fcm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.alvavex.designd.reviewer.R
import com.alvavex.designd.reviewer.activity.MainActivity
import com.alvavex.designd.reviewer.preferences.AppPreferences

import java.io.IOException
import java.net.URL

class MyFirebaseMessagingService : FirebaseMessagingService() {
  companion object {
    private const val CHANNEL_NAME = "FCM"
    private const val CHANNEL_DESC = "Firebase Cloud Messaging"
    /**
     * Data-payload key whose value, if present and non-empty, is fetched as a URL and shown as the
     * expanded big picture.
     */
    private const val FCM_PARAM = "picture"
  }

  /**
   * Counts notifications shown by this service instance and is passed to setNumber as the badge
   * count; it starts at 0 and is never reset here.
   */
  private var numMessages: Int = 0

  /**
   * Data-only messages, where notification is null, are dropped without any notification being
   * shown.
   */
  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    super.onMessageReceived(remoteMessage)
    val notification = remoteMessage.notification
    val data = remoteMessage.data

    if (notification != null) {
      sendNotification(notification, data)
    }
  }

  override fun onNewToken(token: String) {
    super.onNewToken(token)

    // Only persisted here; sending the token to a backend is left to whatever reads
    // AppPreferences.token.
    AppPreferences.token = token
  }

  private fun sendNotification(notification: RemoteMessage.Notification, data: Map<String, String>) {
    // intent triggered, you can add other intent for other actions
    val intent = Intent(this, MainActivity::class.java)
    val pendingIntent: PendingIntent
    // API 23 and later gets an immutable PendingIntent; older versions use FLAG_UPDATE_CURRENT
    // instead. Both use request code 0.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
    } else {
      pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    numMessages = numMessages + 1

    // this is it, we'll build the notification and show it to the user
    val notificationBuilder = NotificationCompat.Builder(this, getString(R.string.notification_channel_id))
        .setContentTitle(notification.title)
        .setContentText(notification.body)
        .setAutoCancel(true)
        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
        .setContentIntent(pendingIntent)
        .setContentInfo(getString(R.string.app_name))
        .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.app_icon))
        .setColor(ContextCompat.getColor(this, R.color.brand_color))
        .setLights(Color.RED, 1000, 300)
        .setDefaults(Notification.DEFAULT_VIBRATE)
        .setNumber(numMessages)
        .setSmallIcon(R.drawable.app_notification_icon)

    // The download runs synchronously on the calling thread. A malformed URL or a network failure
    // is an IOException, which is logged, and the notification is still shown without a picture.
    try {
      val pictureUrl = data.get(FCM_PARAM)

      // A missing or empty value skips the download entirely.
      if (pictureUrl != null && "" != pictureUrl) {
        val url = URL(pictureUrl)
        val bigPicture = url.openConnection().getInputStream().use { BitmapFactory.decodeStream(it) }

        notificationBuilder.setStyle(
            NotificationCompat.BigPictureStyle()
                .bigPicture(bigPicture)
                .setSummaryText(notification.body))
      }
    } catch (e: IOException) {
      e.printStackTrace()
    }

    // if we are in android Oreo and above we need a notification channel
    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Runs on every notification. Creating a channel whose id already exists does not reset the
    // user's settings for that channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

      val notificationChannel = NotificationChannel(
          getString(R.string.notification_channel_id),
          CHANNEL_NAME,
          NotificationManager.IMPORTANCE_DEFAULT)

      notificationChannel.description = CHANNEL_DESC

      notificationChannel.setShowBadge(true)
      notificationChannel.canShowBadge()
      notificationChannel.enableLights(true)
      notificationChannel.lightColor = Color.RED
      notificationChannel.enableVibration(true)
      notificationChannel.vibrationPattern = longArrayOf(100, 200, 300, 400, 500)

      notificationManager.createNotificationChannel(notificationChannel)
    }
    // by calling this line the notification will be show to the user
    notificationManager.notify(0, notificationBuilder.build())
  }
}
