/*
 * Receives the full-screen events of an interstitial shown from ConnectingActivity and logs each
 * one to Firebase Analytics. Every event uses a fixed name, the label Interstitial and a detail
 * naming the variant. On dismissal or failure to show, it moves the connect flow on: variant 0
 * clears the activity's interstitialAd and broadcasts the connected UI state, while the other
 * variant clears it, broadcasts the connect action and calls finishAfterLimit. The SDK calls
 * onAdShowedFullScreenContent and onAdImpression when the ad appears and
 * onAdDismissedFullScreenContent when it closes. If the ad cannot be shown, it calls
 * onAdFailedToShowFullScreenContent instead.
 */
package ui.ads

import android.content.Intent
import android.os.Bundle
import android.util.Log
import appcontext.AppContextHolder
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.firebase.analytics.FirebaseAnalytics
import com.selrabex.jimbo2023.app.ui.ConnectingActivity
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences
import util.ConnectionHelper

// Variant 0: the ad is shown once the VPN is already connected; any other value: shown before connecting.
class InterstitialCallback(
    private val activity: ConnectingActivity,
    private val variant: Int
) : FullScreenContentCallback() {
    override fun onAdClicked() {
        // Both are vals assigned once in each when branch, and Kotlin's definite-assignment check
        // ensures they are set before the bundle is built.
        val label: String
        val detail: String
        when (variant) {
            0 -> {
                label = "Interstitial"
                detail = "ByVPN"
            }
            else -> {
                label = "Interstitial"
                detail = "WithOutVPN"
            }
        }
        val bundle = Bundle().apply {
            putString("label", label)
            putString("detail", detail)
        }
        // Both variants share one event name, so only the detail value separates clicks made with
        // the VPN up from clicks made before connecting.
        FirebaseAnalytics.getInstance(AppContextHolder.context).logEvent("IntConAdClicked104.0", bundle)
    }

    /**
     * Both branches clear interstitialAd because an interstitial can be shown only once.
     */
    override fun onAdDismissedFullScreenContent() {
        when (variant) {
            0 -> {
                val bundle = Bundle().apply {
                    putString("label", "Interstitial")
                    putString("detail", "ByVPN")
                }
                FirebaseAnalytics.getInstance(AppContextHolder.context).logEvent("IntConAdDismissedFullScreenContent104.0", bundle)
                activity.interstitialAd = null
                // The connected-state broadcast always goes out first. When navigating is true,
                // the stop-and-disconnect broadcast follows it, so both are sent in that order.
                activity.sendBroadcast(Intent("imevpnchangeUiStateToConnectedBroadCastIntentFilter"))
                if (activity.navigating) {
                    Log.d("DEV", "3")
                    activity.sendBroadcast(Intent("imevpnStopV2rayServiceAndDisconnectIntentFilter"))
                }
                // The idle layout is shown only when the CLICK_TO_CON preference is false.
                if (!AppPreferences.Key.CLICK_TO_CON.getBoolean()) {
                    activity.showIdleLayout()
                    Log.d("TCCT", "1")
                }
            }
            else -> {
                val bundle = Bundle().apply {
                    putString("label", "Interstitial")
                    putString("detail", "WithOutVPN")
                }
                FirebaseAnalytics.getInstance(AppContextHolder.context).logEvent("IntConAdDismissedFullScreenContent104.0", bundle)
                activity.interstitialAd = null
                // Here the connect broadcast waits until the user closes the ad, so the connection
                // starts only after dismissal.
                activity.sendBroadcast(Intent("imevpnconnectV2rayBroadCastIntentFilter"))
                activity.finishAfterLimit()
            }
        }
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        when (variant) {
            0 -> {
                val domain = adError.domain
                val code = adError.code
                val message = adError.message
                // For an AdError with domain d, code 3 and message m, detail becomes "ByVPN -
                // Error: domain: d, code: 3, message: m".
                val detail = "ByVPN - Error: " + "domain: $domain, code: $code, message: $message"
                val bundle = Bundle().apply {
                    putString("label", "Interstitial")
                    putString("detail", detail)
                }
                FirebaseAnalytics.getInstance(AppContextHolder.context).logEvent("IntConAdFailedToShowFullScreenContent104.0", bundle)
                activity.interstitialAd = null
                // The activity is marked connected even though the ad never appeared, so a failed
                // ad does not hold the flow back.
                activity.connected = true
                // Unlike the dismissal path, the connected-state broadcast here is sent only while
                // isTopActivity returns true. No stop broadcast is sent, whatever the value of
                // navigating.
                if (activity.isTopActivity()) {
                    activity.sendBroadcast(Intent("imevpnchangeUiStateToConnectedBroadCastIntentFilter"))
                }
                if (!AppPreferences.Key.CLICK_TO_CON.getBoolean()) {
                    activity.showIdleLayout()
                    Log.d("TCCT", "2")
                }
            }
            else -> {
                val domain = adError.domain
                val code = adError.code
                val message = adError.message
                // No space follows "Error:" here, so the same error yields "WithOutVPN -
                // Error:domain: d, code: 3, message: m".
                val detail = "WithOutVPN - Error:" + "domain: $domain, code: $code, message: $message"
                val bundle = Bundle().apply {
                    putString("label", "Interstitial")
                    putString("detail", detail)
                }
                FirebaseAnalytics.getInstance(AppContextHolder.context).logEvent("IntConAdFailedToShowFullScreenContent104.0", bundle)
                activity.interstitialAd = null
                activity.connected = true
                // A failed show still connects. The same connect broadcast and finishAfterLimit
                // run as on dismissal, so an ad that cannot display does not block the user.
                activity.sendBroadcast(Intent("imevpnconnectV2rayBroadCastIntentFilter"))
                activity.finishAfterLimit()
            }
        }
    }

    override fun onAdImpression() {
        when (variant) {
            0 -> {
                val bundle = Bundle().apply {
                    putString("label", "Interstitial")
                    putString("detail", "ByVPN")
                }
                // Impressions are only logged; neither variant changes activity state here.
                FirebaseAnalytics.getInstance(AppContextHolder.context).logEvent("IntConAdImpression104.0", bundle)
            }
            else -> {
                val bundle = Bundle().apply {
                    putString("label", "Interstitial")
                    putString("detail", "WithOutVPN")
                }
                FirebaseAnalytics.getInstance(AppContextHolder.context).logEvent("IntConAdImpression104.0", bundle)
            }
        }
    }

    /**
     * Both variants call ConnectionHelper.onAdShown with "connect". They differ only in whether it
     * runs before or after the analytics event is logged.
     */
    override fun onAdShowedFullScreenContent() {
        when (variant) {
            0 -> {
                val bundle = Bundle().apply {
                    putString("label", "Interstitial")
                    putString("detail", "ByVPN")
                }
                FirebaseAnalytics.getInstance(AppContextHolder.context).logEvent("IntConAdShowedFullScreenContent104.0", bundle)
                ConnectionHelper.onAdShown(activity, "connect")
            }
            else -> {
                ConnectionHelper.onAdShown(activity, "connect")
                val bundle = Bundle().apply {
                    putString("label", "Interstitial")
                    putString("detail", "WithOutVPN")
                }
                FirebaseAnalytics.getInstance(AppContextHolder.context).logEvent("IntConAdShowedFullScreenContent104.0", bundle)
            }
        }
    }
}
