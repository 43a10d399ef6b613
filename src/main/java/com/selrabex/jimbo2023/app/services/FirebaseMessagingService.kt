/*
 * Handles Firebase Cloud Messaging callbacks. onMessageReceived turns any message with a data
 * payload into an update notification; tapping it opens the payload's link in the Google Play app.
 * onNewToken saves each refreshed registration token in preferences.
 */
package com.selrabex.jimbo2023.app.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import storage.AppContainer

import com.google.firebase.messaging.RemoteMessage
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences

import logging.ErrorLogger

class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {
    private var TAG: String = "FCM"

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        try {
            // Check if message contains a data payload.
            if (remoteMessage.data.isNotEmpty()) {
                Log.e(
                    TAG,
                    "Message data payload: " +
                        remoteMessage.data
                )
                // If the payload has no "link" entry, the parse or the null assertion throws, so
                // no notification is posted and the catch below logs the error.
                val appUpdateLink = remoteMessage.data["link"]
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(appUpdateLink)
                // Restricts the view intent to the Google Play app's package.
                intent.setPackage("com.android.vending")
                Log.e("fcm link", appUpdateLink!!)
                // FLAG_IMMUTABLE is required for pending intents when targeting Android 12 and
                // later.
                val pendingIntent = PendingIntent.getActivity(
                    this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // This channel id must match the one created at the bottom for Android 8.0 and
                // later.
                val builder = NotificationCompat.Builder(
                    this,
                    "push_notification_channel"
                )
                builder.setSmallIcon(R.drawable.ic_notification)
                builder.setContentTitle(getString(R.string.notification_new_update))
                builder.setContentText("Click to open in Google Play")
                builder.setContentIntent(pendingIntent)
                builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
                val notificationManager =
                    getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                // Channels exist only from API 26. Creating a channel that already exists is
                // allowed, so this runs on every message.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val name: CharSequence = "Update Notification"
                    val importance = NotificationManager.IMPORTANCE_HIGH
                    val notificationChannel = NotificationChannel("push_notification_channel", name, importance)
                    notificationManager.createNotificationChannel(notificationChannel)
                }
                // The current millis are truncated to an Int, so each message gets its own id and
                // does not replace an earlier notification.
                val id = System.currentTimeMillis().toInt()
                notificationManager.notify(id, builder.build())
            }
        } catch (e: Exception) {
            ErrorLogger.logError("FirebaseMessagingService", "onMessageReceived", e, "")
        }
    }

    override fun onNewToken(token: String) {
        Log.e("onNewToken", "Refreshed token received")

        // Overwrites any previously stored token with the refreshed one.
        AppPreferences.Key.FCM_TOKEN.setString(token)
        Log.e("onNewToken", "Refreshed token saved in sharedpref")
    }
}
