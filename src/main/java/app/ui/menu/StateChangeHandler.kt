package app.ui.menu

import android.util.Log
import storage.AppContainer

/**
 * Keeps the stored connection status in line with the VPN service: when MainViewModel reports the
 * service as not running, CONNECTION_STATUS is set to disconnected (true).
 */
class StateChangeHandler {
    fun onStateChanged(serviceRunning: Boolean) {
        Log.d("StateChangeHandler", "VPN service running = $serviceRunning")
        if (!serviceRunning) {
            AppContainer.setConnectionStatus(true)
        }
    }
}
