/*
 * Robolectric tests that run the splash start-up against AppDataBackend, a local HTTP server fed
 * from the sample JSON file. They check which preferences get stored and whether MainActivity, a
 * dialog or an error toast follows. Each test points BASE_URL at the server's port and builds the
 * splash with the device zone selected. It then pumps the main looper through runUntil while
 * requests run on OkHttp threads. Tests that need a failed fetch stop the server and register
 * networkLostAfterFirstFetch before launch; @After stops the server and unregisters that receiver.
 */
package com.selrabex.jimbo2023

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.di.provider.BaseApplication
import backend.AppDataBackend
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.ui.splash.SplashActivity
import com.selrabex.jimbo2023.app.v2ray.repository.ServerRepository
import com.selrabex.jimbo2023.app.v2ray.service.V2RayVpnService
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences.Key
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import okhttp3.OkHttpClient
import java.io.File
import java.time.Duration
import java.util.TimeZone

/** The launcher's data flow against the backend stand-in (stubs/backend). */
@RunWith(RobolectricTestRunner::class)
class SplashFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The sample payload; tests serve it as is, or as an edited copy made by dataWith.
     */
    private val data = File("stubs/backend/appdata.json")
    /**
     * The JVM default zone id; it is put into the selected zones at launch so the zone check
     * matches the machine running the test.
     */
    private val zone = TimeZone.getDefault().id
    /**
     * Kept so stopBackend can unregister the receiver a test registered.
     */
    private var offline: BroadcastReceiver? = null

    @Before
    fun device() {
        // A fixed ANDROID_ID before each test.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708")
    }

    @After
    fun stopBackend() {
        AppDataBackend.stop()
        offline?.let { LocalBroadcastManager.getInstance(app).unregisterReceiver(it) }
    }

    /** The stored base URL points at the stand-in; the user counts as Iranian by time zone, so that URL is used. */
    private fun pointAt(port: Int) {
        Key.BASE_URL.setString("http://127.0.0.1:$port/")
        Key.KEY_BASE_URL_RESOLVED.setBoolean(true)
    }

    /** A temp copy of the sample data with the given text replacements. */
    private fun dataWith(vararg changes: Pair<String, String>): File {
        var text = data.readText()
        // Inside also, text still holds the old value. The assert therefore fails, with the
        // searched text as its message, when the sample no longer contains that text and the edit
        // would quietly change nothing.
        for ((from, to) in changes) text = text.replace(from, to).also { assertTrue(from, it != text) }
        // Removed when the JVM exits.
        return File.createTempFile("appdata", ".json").apply { deleteOnExit(); writeText(text) }
    }

    private fun launch(): SplashActivity {
        Key.SELECTED_TIMEZONES.setStringList(listOf(zone, "Asia/Kabul"))
        return Robolectric.buildActivity(SplashActivity::class.java).setup().get()
    }

    /**
     * Runs the main looper until [done]; looper time moves on only once handleAppData stored the operators,
     * so the fetch's own timeout never fires while the request is still under way.
     */
    private fun runUntil(done: () -> Boolean): Boolean {
        // A wall-clock cap of 40 s; on timeout the caller's assertTrue fails with its message
        // instead of the test hanging.
        val end = System.currentTimeMillis() + 40_000
        while (System.currentTimeMillis() < end) {
            if (Key.OPERATORS_JSON.getString() != null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            else shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            // Gives the OkHttp threads time to finish and post their results.
            Thread.sleep(20)
        }
        return false
    }

    private fun mainStarted(): Boolean {
        // Drains the started-activity queue until it finds MainActivity or reaches the end;
        // entries read here are gone, so a later call only sees later starts.
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: return false
            if (next.component?.className == MainActivity::class.java.name) return true
        }
    }

    /**
     * When the direct fetch fails the app races its fixed domain mirrors before the fallbacks. The network goes
     * away once the splash's request to the stopped stand-in has failed (its result is then already posted to the
     * main looper), so that race stops at the network check and no fixed address is reached (the proxy fallback
     * names an unresolvable host).
     */
    private fun networkLostAfterFirstFetch() {
        // The app's own OkHttpClient from its component; its dispatcher counts calls still
        // running.
        val calls = ((app as BaseApplication).component.okHttpClient.get() as OkHttpClient).dispatcher
        offline = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                Handler(Looper.getMainLooper()).post {
                    val end = System.currentTimeMillis() + 10_000
                    // Blocks the main thread for up to 10 s until those calls end, so the failed
                    // result is already posted before the network goes.
                    while (calls.runningCallsCount() > 0 && System.currentTimeMillis() < end) Thread.sleep(10)
                    shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
                }
            }
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(offline!!, IntentFilter("perform_action"))
    }

    @Test
    fun splashStoresBackendSettingsAndOpensMain() {
        pointAt(AppDataBackend.start(data))
        Key.AUTO_CONNECT.setBoolean(false)
        launch()
        // Set while the splash is being created, before any fetch has answered.
        assertTrue("device zone is in the list", Key.IS_IRANIAN_USER.getBoolean())
        assertTrue("MainActivity opened", runUntil(::mainStarted))
        assertTrue(Key.AUTO_CONNECT.getBoolean())
        assertEquals(12, Key.STATIC_CONFIG_DELAY.getInt())
        assertTrue(Key.OPERATORS_JSON.getString()!!.contains("Operator A"))
        assertEquals("1.1.1.1", Key.DNS_SERVER.getString())
        assertEquals("connect-unit", Key.INTERSTITIAL_CONNECT_AD_UNIT.getString())
        assertFalse(Key.NEEDS_BACKGROUND_APP_DATA_REFRESH.getBoolean())
    }

    @Test
    fun blockedTimeZoneShowsDialogWhoseButtonOnlyClosesTheApp() {
        // With the device zone in blockedTimezones, the splash shows the blocked dialog and never
        // opens MainActivity; the dialog's button closes it and finishes the splash.
        pointAt(AppDataBackend.start(dataWith("\"blockedTimezones\": []" to "\"blockedTimezones\": [\"$zone\"]")))
        val splash = launch()
        assertTrue("blocked dialog", runUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        assertFalse(mainStarted())
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.closeButton).performClick()
        // Six seconds of looper time let any delayed step run, so the checks below also cover late
        // navigation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(splash.isFinishing)
        assertFalse(mainStarted())
    }

    @Test
    fun backendDownUsesCachedPayloadAndOpensMain() {
        pointAt(AppDataBackend.start(data))
        launch()
        assertTrue("first launch opened MainActivity", runUntil(::mainStarted))
        AppDataBackend.stop()
        // Cleared so the second launch must restore the operators from the cache, and so runUntil
        // holds looper time until it does.
        Key.OPERATORS_JSON.setString(null)
        networkLostAfterFirstFetch()
        launch()
        assertTrue("MainActivity opened from the cache", runUntil(::mainStarted))
        assertTrue(Key.NEEDS_BACKGROUND_APP_DATA_REFRESH.getBoolean())
        assertTrue(Key.OPERATORS_JSON.getString()!!.contains("Operator A"))
    }

    @Test
    fun backendDownWithoutCacheShowsServerError() {
        // Started and stopped at once to get a port nothing listens on; with no cached payload,
        // the splash shows the server-error toast and stores nothing.
        val port = AppDataBackend.start(data)
        AppDataBackend.stop()
        pointAt(port)
        networkLostAfterFirstFetch()
        launch()
        val error = "Server error, Please try again after a few minuets!"
        assertTrue("server-error toast", runUntil { ShadowToast.getTextOfLatestToast() == error })
        assertNull(Key.LAST_APP_DATA_JSON.getString())
        assertFalse(mainStarted())
    }

    @Test
    fun smartModeAsksVpnPermissionThenStartsTheSmartServerBeforeMain() {
        pointAt(AppDataBackend.start(dataWith(
            "\"intSmartConActive\": false" to "\"intSmartConActive\": true",
            "\"intSmartConInterval\": 2" to "\"intSmartConInterval\": 0",
        )))
        val splash = launch()
        assertTrue("VPN permission dialog", runUntil { ShadowDialog.getLatestDialog()?.isShowing == true })
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.permission_allow).performClick()
        // Skips runtime permission requests and answers the first other request with RESULT_OK;
        // first() throws if none was made.
        val ask = generateSequence { shadowOf(splash).nextStartedActivityForResult }
            .first { it.intent.action != "android.content.pm.action.REQUEST_PERMISSIONS" }
        shadowOf(splash).receiveResult(ask.intent, Activity.RESULT_OK, null)
        assertTrue("MainActivity opened", runUntil(::mainStarted))
        val vpn = generateSequence { shadowOf(app).nextStartedService }
            .firstOrNull { it.component?.className == V2RayVpnService::class.java.name }
        assertNotNull("V2RayVpnService started", vpn)
        assertTrue(vpn!!.getBooleanExtra(V2RayVpnService.EXTRA_SMART, false))
        // single() fails unless exactly one server was stored.
        val guid = ServerRepository.serverList().single()
        assertEquals(guid, vpn.getStringExtra(V2RayVpnService.EXTRA_GUID))
        assertEquals("smart-1", ServerRepository.getServerConfig(guid)?.remarks)
    }
}
