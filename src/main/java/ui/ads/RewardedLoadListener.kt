package ui.ads

import android.app.Activity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.selrabex.jimbo2023.app.ui.DisConnectingActivity
import com.selrabex.jimbo2023.app.ui.home.MainActivity

/**
 * Variant 0 (DisConnectingActivity): the disconnect ad is shown as soon as it loads; once it is
 * over, or when there is none, the screen goes on through showDisconnected() as it does without an
 * ad. Variant 1 (MainActivity): the ad is kept for the reward dialog's watch button.
 */
class RewardedLoadListener(private val activity: Activity, private val variant: Int) :
    RewardedInterstitialAdLoadCallback() {

    override fun onAdLoaded(ad: RewardedInterstitialAd) {
        if (variant != 0) {
            (activity as MainActivity).rewardedInterstitialAd = ad
            return
        }
        val screen = activity as DisConnectingActivity
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                screen.showDisconnected()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                screen.showDisconnected()
            }
        }
        // The disconnect ad gives no reward.
        ad.show(screen, object : OnUserEarnedRewardListener {
            override fun onUserEarnedReward(item: RewardItem) {}
        })
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        if (variant != 0) {
            (activity as MainActivity).rewardedInterstitialAd = null
        } else {
            (activity as DisConnectingActivity).showDisconnected()
        }
    }
}
