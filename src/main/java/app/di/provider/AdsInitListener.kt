/*
 * Turns the end of MobileAds initialisation into the splash screen's start broadcast; the reported
 * adapter status is ignored, so the start comes whether or not adapters succeeded.
 */
package app.di.provider

import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.selrabex.jimbo2023.app.App

/** MobileAds finished initialising: the splash screen may start. */
class AdsInitListener(private val app: App) : OnInitializationCompleteListener {
    override fun onInitializationComplete(status: InitializationStatus) {
        AdInitRunnable.startSignal(app)
    }
}
