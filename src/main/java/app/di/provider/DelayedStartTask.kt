package app.di.provider

import com.selrabex.jimbo2023.app.App

/** Variant 0: the splash start while disconnected, posted 3 s after the splash screen started. */
class DelayedStartTask(private val app: App, private val variant: Int) : Runnable {
    override fun run() {
        AdInitRunnable.startSignal(app)
    }
}
