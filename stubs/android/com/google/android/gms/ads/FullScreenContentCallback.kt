// Stand-in for the Google Mobile Ads SDK (play-services-ads public API, not served here); no ad server is reachable.
package com.google.android.gms.ads

/** Events of a full-screen ad. */
abstract class FullScreenContentCallback {
    open fun onAdClicked() {}

    open fun onAdDismissedFullScreenContent() {}

    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}

    open fun onAdImpression() {}

    open fun onAdShowedFullScreenContent() {}
}
