/*
 * Gives the default time-zone id and writes info-level log lines about shown ads and named events;
 * nothing here keeps state.
 */
package util

import android.app.Activity
import android.content.Context
import android.util.Log
import java.util.TimeZone

object ConnectionHelper {
    fun timeZoneId(): String = TimeZone.getDefault().id

    fun onAdShown(activity: Activity, type: String) {
        Log.i("ConnectionHelper", "$type ad shown in ${activity.localClassName}")
    }

    fun notifyEvent(context: Context, event: String) {
        Log.i("ConnectionHelper", "$event in ${context.packageName}")
    }
}
