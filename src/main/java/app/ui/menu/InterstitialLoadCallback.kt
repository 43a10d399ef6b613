package app.ui.menu

import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.selrabex.jimbo2023.app.ui.home.MainActivity

/**
 * Ads loaded while the VPN is on. 0 connect ad: shown in place of the connecting dialog, then (or
 * without an ad) the connected state. 1 disconnect ad: shown, then (or without an ad) disconnect.
 */
class InterstitialLoadCallback(private val activity: MainActivity, private val variant: Int) :
    InterstitialAdLoadCallback() {

    override fun onAdLoaded(ad: InterstitialAd) {
        if (variant == 0) {
            activity.connectInterstitialAd = ad
            // An ad that comes after the connect wait has ended (MainActivityRunnable 0) or after
            // a failed ping is not shown.
            val dialog = activity.connectingLoadingDialog
            if (!activity.canShowIntConnect || dialog == null || !dialog.isShowing) return
            activity.canShowIntConnect = false
            // The dialog goes first: onStop disconnects when it is still showing.
            MainActivity.dismissDialogSafely(dialog)
        } else {
            activity.disconnectInterstitialAd = ad
        }
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                adDone()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                adDone()
            }
        }
        activity.isInterstitialShowing = true
        ad.show(activity)
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        if (variant == 0) MainActivityRunnable(activity, 0).run() else disconnect()
    }

    private fun adDone() {
        activity.isInterstitialShowing = false
        if (variant == 0) {
            activity.connectInterstitialAd = null
            connected()
        } else {
            activity.disconnectInterstitialAd = null
            disconnect()
        }
    }

    private fun connected() {
        activity.updateRewardVisibility()
        activity.changeUiStateToConnected()
    }

    private fun disconnect() {
        activity.disconnectV2ray()
        activity.changeUiStateToDisconnected()
    }
}
