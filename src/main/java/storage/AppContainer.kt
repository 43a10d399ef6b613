/*
 * Keeps two kinds of shared state: values stored through AppPreferences keys, and in-memory flags
 * that anyone can read but only this object's setters change. The flags live only in memory, so a
 * new process starts them all at false.
 */
package storage

import android.content.SharedPreferences
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences

/**
 * Holds the app's preferences file and the state flags the screens share.
 */
object AppContainer {
    /**
     * Starts null and can be assigned by any caller, so readers must handle null.
     */
    var sharedPreferences: SharedPreferences? = null

    var connectionRequested = false
        private set
    var inForeground = false
        private set
    var enabled = false
        private set
    var serviceStopped = false
        private set
    var smartConnected = false
        private set

    // CONNECTION_STATUS true means disconnected
    fun setConnectionStatus(status: Boolean) = AppPreferences.Key.CONNECTION_STATUS.setBoolean(status)

    fun getAppVersion(): Float = AppPreferences.Key.APP_VERSION.getFloat()

    /**
     * Nullable, so callers must handle a missing value as well as true and false.
     */
    fun getForceUpdate(): Boolean? = AppPreferences.Key.FORCE_UPDATE.getBoolean()

    fun setSmartActive(active: Boolean) = AppPreferences.Key.SMART_ACTIVE.setBoolean(active)

    fun setLoadAdsByVpn(byVpn: Boolean) = AppPreferences.Key.LOAD_ADS_BY_VPN.setBoolean(byVpn)

    fun setAppLaunchCount(count: Int) = AppPreferences.Key.APP_LAUNCH_COUNT.setInt(count)

    fun setConnectionRequested(requested: Boolean) {
        connectionRequested = requested
    }

    fun setInForeground(foreground: Boolean) {
        inForeground = foreground
    }

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    fun setServiceStopped(stopped: Boolean) {
        serviceStopped = stopped
    }

    fun setSmartConnected(connected: Boolean) {
        smartConnected = connected
    }
}
