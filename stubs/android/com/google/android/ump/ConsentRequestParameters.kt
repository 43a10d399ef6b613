// Stand-in for Google's User Messaging Platform SDK (user-messaging-platform, not served here); no consent server is reachable.
package com.google.android.ump

/** Parameters of a consent information update. */
class ConsentRequestParameters private constructor() {
    class Builder {
        fun build(): ConsentRequestParameters = ConsentRequestParameters()
    }
}
