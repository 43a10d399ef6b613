/*
 * One Robolectric test of the splash screen while offline. It shows the version label, and the
 * percent label counts up as looper time passes. Finishing the progress and then destroying the
 * screen keeps MainActivity from opening.
 */
package com.selrabex.jimbo2023

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.ui.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {
    @Test
    fun launcherShowsVersionAndCountsProgressUp() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708")
        // offline: the start-up flow stops at its network check and reaches no outside address
        app.getSystemService(ConnectivityManager::class.java).let {
            // Capabilities built with no transport type, so the active network has no usable
            // transport.
            shadowOf(it).setNetworkCapabilities(it.activeNetwork, NetworkCapabilities.Builder().build())
        }
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().start().resume()
        val activity = splash.get()
        val version = activity.findViewById<TextView>(R.id.splash_version)
        val progress = activity.findViewById<TextView>(R.id.splash_progress)
        // The label is the app_version string, a space and 104.0.
        assertEquals(activity.getString(R.string.app_version) + " 104.0", version.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // Strips the percent sign and parses the number; the value after 600 ms must be higher
        // than the one after 200 ms.
        val first = progress.text.toString().removeSuffix("%").toInt()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertTrue(progress.text.toString().removeSuffix("%").toInt() > first)
        // Closed during the wait before the main screen: that screen does not open afterwards.
        activity.finishProgressAndNavigate()
        splash.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        // Scans every activity started so far; none may be MainActivity.
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.component?.className == MainActivity::class.java.name })
    }
}
