package app.ui.menu

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.v2ray.service.measureStoredServers
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.ErrorLogger
import kotlin.coroutines.Continuation

/**
 * Server refresh of the update-server dialog: puts the servers of the stored operators (only the
 * selected location's, when one is selected and still listed) in the VPN's store and measures
 * their delays, then posts MainActivityDelayedTask 6 (reorder by delay, when AUTO_CONNECT_PING is
 * on) or 7, which close the dialog and connect. With no usable server the dialog is hidden and
 * "try later" shown.
 */
class FetchServersTask(
    private val activity: MainActivity,
    private val operatorsJson: String,
    completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val stored = try {
            withContext(Dispatchers.IO) {
                val all = BusEventHandler.locations(operatorsJson)
                val picked = all.filter { it.name == activity.selectedLocation?.name }.ifEmpty { all }
                BusEventHandler.storeServers(picked.flatMap { it.servers }).also { measureStoredServers() }
            }
        } catch (e: Exception) {
            ErrorLogger.logError(activity.logTag, "FetchServersTask", e, "")
            0
        }
        if (stored == 0) {
            activity.updateServerDialog?.hide()
            Toast.makeText(activity, activity.getString(R.string.try_later), Toast.LENGTH_LONG).show()
            return
        }
        val action = if (AppPreferences.Key.AUTO_CONNECT_PING.boolean) 6 else 7
        Handler(Looper.getMainLooper()).post(MainActivityDelayedTask(activity, action))
    }
}
