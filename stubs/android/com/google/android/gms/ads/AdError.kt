// Stand-in for the Google Mobile Ads SDK (play-services-ads public API, not served here); no ad server is reachable.
package com.google.android.gms.ads

/** An ad error: code, message and the domain the error comes from. */
open class AdError(val code: Int, val message: String, val domain: String) {
    override fun toString(): String = "{ Code: $code, Message: $message, Domain: $domain }"
}
