package adstate

import com.google.android.gms.ads.interstitial.InterstitialAd

object SmartAd {
    /** The smart interstitial ad currently loaded, null when there is none. */
    var interstitialAd: InterstitialAd? = null
}
