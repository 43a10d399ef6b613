// Stand-in for Google's User Messaging Platform SDK (user-messaging-platform, not served here); no consent server is reachable.
package com.google.android.ump

/** An error of a consent request or form. */
class FormError(val errorCode: Int, val message: String)
