// Stand-in for the Google Mobile Ads SDK (play-services-ads public API, not served here); no ad server is reachable.
package com.google.android.gms.ads

/** An ad request. */
open class AdRequest internal constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
