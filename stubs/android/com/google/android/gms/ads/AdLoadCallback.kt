// Stand-in for the Google Mobile Ads SDK (play-services-ads public API, not served here); no ad server is reachable.
package com.google.android.gms.ads

/** Receives the result of an ad load. */
abstract class AdLoadCallback<AdT> {
    open fun onAdLoaded(ad: AdT) {}

    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}
