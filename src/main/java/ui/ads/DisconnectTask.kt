/*
 * Runs one step of the disconnect screen's flow on a DisConnectingActivity, chosen by variant.
 * Variant 0 broadcasts the stop action, then posts a new task with variant 2 two seconds later.
 * Variant 2 lands in the else branch, which either requests a disconnect ad based on stored
 * preferences or calls showDisconnected at once. Ad load results go to RewardedLoadListener or
 * InterstitialLoadListener, each built with variant 0.
 */
package ui.ads

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import appcontext.AppContextHolder
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.selrabex.jimbo2023.app.ui.DisConnectingActivity
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences

// Variant 0 stops the service and schedules variant 2, variant 1 continues directly,
// any other value loads the disconnect ad when one is enabled.
class DisconnectTask(
    private val activity: DisConnectingActivity,
    private val variant: Int
) : Runnable {
    override fun run() {
        when (variant) {
            0 -> {
                activity.sendBroadcast(Intent("imevpnStopV2rayServiceAndDisconnectIntentFilter"))
                // The 2000 ms delay uses a new Handler bound to the main looper, so the follow-up
                // task runs on the UI thread.
                Handler(Looper.getMainLooper()).postDelayed(DisconnectTask(activity, 2), 2000L)
            }
            1 -> activity.showDisconnected()
            else -> {
                val rewardKey = AppPreferences.Key.REWARD_INTERSTITIAL_DIS_CONNECT_AD_UNIT
                // The rewarded interstitial takes precedence over the plain one. Each needs its
                // active flag set and a non-null ad unit id. When neither is usable,
                // showDisconnected runs at once and no ad is requested.
                if (AppPreferences.Key.REW_INT_DIS_ACTIVE.getBoolean() && rewardKey.getString() != null) {
                    val rewardId = rewardKey.getString()!!
                    val adRequest = AdManagerAdRequest.Builder().build()
                    // The load is asynchronous and this call returns at once. Moving on is left to
                    // the listener, so showDisconnected is not called on this path.
                    RewardedInterstitialAd.load(
                        activity,
                        rewardId,
                        adRequest,
                        RewardedLoadListener(activity, 0)
                    )
                    val bundle = Bundle().apply {
                        putString("label", "RewardedInterstitialDisconnect")
                        putString("detail", "WithoutVPN")
                    }
                    // The event marks the request, not a successful load, because it is logged
                    // right after load is called.
                    FirebaseAnalytics.getInstance(AppContextHolder.context).logEvent("RewIntDisReqload104.0", bundle)
                } else if (AppPreferences.Key.INT_DIS_ACTIVE.getBoolean()) {
                    val interstitialKey = AppPreferences.Key.INTERSTITIAL_DISCONNECT_AD_UNIT
                    // With the interstitial flag on but no ad unit id, there is no further
                    // fallback, and the screen goes straight to showDisconnected.
                    if (interstitialKey.getString() != null) {
                        val interstitialId = interstitialKey.getString()!!
                        val adRequest = AdManagerAdRequest.Builder().build()
                        InterstitialAd.load(
                            activity,
                            interstitialId,
                            adRequest,
                            InterstitialLoadListener(activity, 0)
                        )
                        val bundle = Bundle().apply {
                            putString("label", "InterstitialDisconnect")
                            putString("detail", "WithoutVPN")
                        }
                        FirebaseAnalytics.getInstance(AppContextHolder.context).logEvent("IntDisReqload104.0", bundle)
                    } else {
                        activity.showDisconnected()
                    }
                } else {
                    activity.showDisconnected()
                }
            }
        }
    }
}
