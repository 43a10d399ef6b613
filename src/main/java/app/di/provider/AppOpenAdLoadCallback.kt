package app.di.provider

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd
import com.selrabex.jimbo2023.app.App
import java.util.Date

/**
 * Stores the loaded app-open ad with its load time and shows it on the started activity. The splash screen gets its
 * start signal when the ad fails to load, fails to show or is dismissed.
 */
class AppOpenAdLoadCallback(private val manager: AppOpenAdManager, private val app: App) :
    AppOpenAd.AppOpenAdLoadCallback() {
    override fun onAdLoaded(ad: AppOpenAd) {
        manager.appOpenAd = ad
        manager.loadTime = Date().time
        manager.isLoadingAd = false
        val activity = app.currentActivity
        if (activity == null) {
            AdInitRunnable.startSignal(app)
            return
        }
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdShowedFullScreenContent() {
                manager.isShowingAd = true
            }

            override fun onAdDismissedFullScreenContent() {
                manager.appOpenAd = null
                manager.isShowingAd = false
                AdInitRunnable.startSignal(app)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                manager.appOpenAd = null
                manager.isShowingAd = false
                AdInitRunnable.startSignal(app)
            }
        }
        ad.show(activity)
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        manager.isLoadingAd = false
        AdInitRunnable.startSignal(app)
    }
}
