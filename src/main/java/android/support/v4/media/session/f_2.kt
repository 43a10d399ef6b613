package android.support.v4.media.session

import com.google.android.gms.ads.interstitial.InterstitialAd

object f_2 {
    /** The smart interstitial ad currently loaded, null when there is none. */
    var d: InterstitialAd? = null

    /** Fails when a provided value is null, otherwise returns it. */
    fun h(value: Any?): Any {
        if (value == null) throw NullPointerException("Cannot return null from a non-@Nullable @Provides method")
        return value
    }
}
