// Stand-in for the Google Mobile Ads SDK (play-services-ads public API, not served here); no ad server is reachable.
package com.google.android.gms.ads

import android.os.Handler
import android.os.Looper

/** An error from loading an ad. */
class LoadAdError(code: Int, message: String, domain: String) : AdError(code, message, domain) {
    internal companion object {
        /** No ad server is reachable: a load fails with the SDK's network error (code 2), reported on the main thread. */
        fun <AdT> failLoad(callback: AdLoadCallback<AdT>) {
            Handler(Looper.getMainLooper()).post {
                callback.onAdFailedToLoad(LoadAdError(2, "Network Error", "com.google.android.gms.ads"))
            }
        }
    }
}
