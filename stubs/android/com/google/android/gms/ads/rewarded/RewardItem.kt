// Stand-in for the Google Mobile Ads SDK (play-services-ads public API, not served here); no ad server is reachable.
package com.google.android.gms.ads.rewarded

/** The reward of a rewarded ad. */
interface RewardItem
