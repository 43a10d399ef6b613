package app.di.provider

import com.google.android.gms.ads.appopen.AppOpenAd
import com.selrabex.jimbo2023.app.App

/** The app-open ad of the splash screen: the loaded ad, when it was loaded, and whether it is loading or showing. */
class AppOpenAdManager(val app: App) {
    var appOpenAd: AppOpenAd? = null
    var isLoadingAd = false
    var isShowingAd = false
    var loadTime = 0L
}
