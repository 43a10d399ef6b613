package ui.ads

import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.selrabex.jimbo2023.app.ui.DisConnectingActivity

/**
 * Variant 0 (the only one): the plain disconnect interstitial of DisConnectingActivity. A loaded
 * ad is shown at once; when it is over, or when none loads, the screen goes on with
 * DisconnectTask 1 (showDisconnected), as it does with no ad at all.
 */
class InterstitialLoadListener(
    private val activity: DisConnectingActivity,
    private val variant: Int
) : InterstitialAdLoadCallback() {

    override fun onAdLoaded(ad: InterstitialAd) {
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                goOn()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                goOn()
            }
        }
        ad.show(activity)
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        goOn()
    }

    private fun goOn() {
        Handler(Looper.getMainLooper()).post(DisconnectTask(activity, 1))
    }
}
