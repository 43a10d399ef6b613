package com.google.android.gms.ads.nonagon.signalgeneration

import android.os.Bundle
import appcontext.AppContextHolder
import com.google.firebase.analytics.FirebaseAnalytics

/** The app's ad event logger: sends the event to Firebase Analytics. */
object a_2 {
    fun w(name: String, bundle: Bundle) {
        FirebaseAnalytics.getInstance(AppContextHolder.context()).logEvent(name, bundle)
    }
}
