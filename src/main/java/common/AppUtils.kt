/*
 * Registers the high-importance channel that update push notifications are posted on. Below API 26
 * there are no notification channels, so it does nothing there.
 */
package common

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

object AppUtils {
    /** Creates the channel the update push notifications are posted on (API 26+). */
    fun initNotifications(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel("push_notification_channel", "Update Notification", NotificationManager.IMPORTANCE_HIGH)
            )
        }
    }
}
