/*
 * Creates the dependency component lazily on first access, and tracks the most recently started
 * activity so that code outside an activity, such as the app-open ad, can reach one.
 * AppContextHolder is set in onCreate, which runs before any activity of the process is created.
 */
package app.di.provider

import android.app.Activity
import android.app.Application
import android.os.Bundle
import appcontext.AppContextHolder

/** Owns the one SingletonComponent of the app and keeps the started activity for ads shown from the app. */
open class BaseApplication : Application() {
    val component: SingletonComponent by lazy { SingletonComponent(this) }

    var currentActivity: Activity? = null

    override fun onCreate() {
        super.onCreate()
        AppContextHolder.context = this
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            // Started, not resumed: an activity becomes current as soon as it is visible.
            override fun onActivityStarted(activity: Activity) {
                currentActivity = activity
            }

            override fun onActivityDestroyed(activity: Activity) {
                // Identity check: when a newer activity has already started, destroying an older
                // one must not clear the newer reference.
                if (currentActivity === activity) currentActivity = null
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }
}
