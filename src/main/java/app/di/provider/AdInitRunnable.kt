package app.di.provider

import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.selrabex.jimbo2023.app.App

/**
 * Sends the splash screen its start intent ("perform_action", action "admob-init") through LocalBroadcastManager.
 * Variant 0: no usable app-open unit; variant 1: AdMob ads are off.
 */
class AdInitRunnable(private val app: App, private val intent: Intent, private val variant: Int) : Runnable {
    override fun run() {
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent)
    }

    companion object {
        /** The splash screen's start signal, sent by every start path. */
        fun startSignal(app: App) {
            val intent = Intent("perform_action")
            intent.putExtra("action", "admob-init")
            LocalBroadcastManager.getInstance(app).sendBroadcast(intent)
        }
    }
}
