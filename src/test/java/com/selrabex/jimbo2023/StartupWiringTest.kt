package com.selrabex.jimbo2023

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import androidx.lifecycle.ViewModelProvider
import api.ApiService
import com.google.firebase.messaging.RemoteMessage
import com.selrabex.jimbo2023.app.App
import com.selrabex.jimbo2023.app.services.FirebaseMessagingService
import com.selrabex.jimbo2023.app.ui.ConnectingActivity
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.ui.home.MainViewModel
import com.selrabex.jimbo2023.app.ui.servers.ServerActivity
import com.selrabex.jimbo2023.app.ui.servers.ServerViewModel
import com.selrabex.jimbo2023.app.ui.splash.SplashActivity
import com.selrabex.jimbo2023.app.ui.splash.SplashViewModel
import com.selrabex.jimbo2023.app.v2ray.service.V2RayVpnService
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences.Key
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import service.DeviceIdStore
import storage.AppContainer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Base64
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class StartupWiringTest {
    init { org.robolectric.shadows.ShadowLog.stream = System.out }
    private val app = RuntimeEnvironment.getApplication() as App
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val noNet get() = app.getString(R.string.no_internet_connection)

    // Wi-Fi or no usable transport: keeps the splash and main screens from reaching outside servers.
    private fun online(on: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = NetworkCapabilities.Builder().apply { if (on) addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }.build()
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun androidId(id: String) = Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, id)

    @Test
    fun hostCreatedAppOpensPrefsAndResetsConnection() {
        assertSame(app, App.instance)
        val prefs = app.getSharedPreferences("vpn.imevpn.vpnable.gem.shared.preferences", 0)
        assertSame(prefs, AppContainer.sharedPreferences)
        assertTrue(prefs.contains("CONNECTION_STATUS") && prefs.getBoolean("CONNECTION_STATUS", false))
    }

    @Test
    fun onCreateKeepsLiveTunnelStateFirstDeviceIdLocaleAndIranRule() {
        val zone = TimeZone.getDefault()
        try {
            val am = shadowOf(app.getSystemService(ActivityManager::class.java))
            fun vpnOf(pkg: String) = listOf(ActivityManager.RunningServiceInfo().apply { service = ComponentName(pkg, V2RayVpnService::class.java.name) })
            Key.CONNECTION_STATUS.setBoolean(false)
            am.setServices(vpnOf(app.packageName))
            app.onCreate()
            assertFalse(Key.CONNECTION_STATUS.getBoolean())
            am.setServices(vpnOf("other.app"))
            app.onCreate()
            assertTrue(Key.CONNECTION_STATUS.getBoolean())

            androidId("first")
            Key.UNIQUE_DEVICE_ID.setString("")
            Key.LANGUAGE_LOCALE.setString("fa")
            Key.IS_IRANIAN_USER_BY_SERVER.setBoolean(true)
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"))
            app.onCreate()
            assertEquals("first", Key.UNIQUE_DEVICE_ID.getString())
            assertEquals("fa", App.language)
            assertTrue(Key.IS_IRANIAN_USER.getBoolean())

            androidId("second")
            Key.IS_IRANIAN_USER_BY_SERVER.setBoolean(false)
            app.onCreate()
            assertEquals("first", Key.UNIQUE_DEVICE_ID.getString())
            assertFalse(Key.IS_IRANIAN_USER.getBoolean())

            Key.IS_IRANIAN_USER_BY_SERVER.setBoolean(true)
            TimeZone.setDefault(TimeZone.getTimeZone("UTC"))
            app.onCreate()
            assertFalse(Key.IS_IRANIAN_USER.getBoolean())
        } finally {
            TimeZone.setDefault(zone)
            App.language = "en"
        }
    }

    @Test
    fun activitiesGetViewModelsAndApiCallsCarryHeaders() {
        val seen = AtomicReference<Headers>()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/api/v1/apps/data") { ex ->
            seen.set(ex.requestHeaders)
            val body = """{"statusCode":200}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            online(true)
            Key.BASE_URL.setString("http://127.0.0.1:${server.address.port}/")
            Key.UNIQUE_DEVICE_ID.setString("udid-1")
            ViewModelProvider(Robolectric.buildActivity(MainActivity::class.java).get())[MainViewModel::class.java]
            ViewModelProvider(Robolectric.buildActivity(ServerActivity::class.java).get())[ServerViewModel::class.java]
            ViewModelProvider(Robolectric.buildActivity(SplashActivity::class.java).get())[SplashViewModel::class.java]

            val api = app.component.apiService.get() as ApiService
            val result = AtomicReference<Result<Int>>()
            // Retrofit answers on the main thread, so the call waits on another one.
            thread { result.set(runCatching { runBlocking { api.getAppData().statusCode } }) }
            val end = System.currentTimeMillis() + 5000
            while (result.get() == null && System.currentTimeMillis() < end) { looper.idle(); Thread.sleep(10) }
            assertEquals(200, result.get().getOrThrow())
            val h = seen.get()
            assertEquals("YOUR_API_TOKEN", h.getFirst("authorization"))
            assertEquals("104.0", h.getFirst("v"))
            assertEquals("udid-1", h.getFirst("udid"))
            assertEquals(Build.MANUFACTURER, h.getFirst("manufacturer"))
            assertEquals(Build.MODEL, h.getFirst("model"))
            val lock = File(app.applicationInfo.dataDir, "lock.file").readText()
            assertEquals(lock, String(Base64.getDecoder().decode(h.getFirst("qwer"))))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun disconnectedSplashHashesIdInitialisesAdsAndEntersSplashFlow() {
        androidId("0123456789abcdef")
        online(false)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().start()
        assertEquals("4032AF8D61035123906E58E067140CC5", DeviceIdStore.deviceId)
        assertNull(ShadowToast.getTextOfLatestToast())
        looper.idle()
        // The "admob-init" broadcast reached the splash receiver, which found no network.
        assertEquals(noNet, ShadowToast.getTextOfLatestToast())
        splash.destroy()
    }

    @Test
    fun connectedSplashPostsAdInitOrAsksForAppOpenAd() {
        androidId("0123456789abcdef")
        online(false)
        DeviceIdStore.save("kept")
        Key.CONNECTION_STATUS.setBoolean(false)
        Key.SHOW_ADMOB_ADS.setBoolean(true)
        Key.APP_OPEN_AD_UNIT.setString("app-open-unit")
        // Inactive app-open unit: AdInitRunnable (variant 0) after 500 ms, no ad asked for.
        val first = Robolectric.buildActivity(SplashActivity::class.java).create().start()
        looper.idleFor(Duration.ofMillis(600))
        assertNull(app.appOpenAdManager)
        assertEquals(noNet, ShadowToast.getTextOfLatestToast())
        first.destroy()

        ShadowToast.reset()
        Key.APP_OPEN_ACTIVE.setBoolean(true)
        val second = Robolectric.buildActivity(SplashActivity::class.java).create().start()
        assertTrue(app.appOpenAdManager!!.isLoadingAd)
        looper.idle()
        // The app-open load fails (no ad server) and the splash flow goes on.
        assertFalse(app.appOpenAdManager!!.isLoadingAd)
        assertEquals(noNet, ShadowToast.getTextOfLatestToast())
        assertEquals("kept", DeviceIdStore.deviceId)
        second.destroy()
    }

    @Test
    fun failedConnectAdLetsConnectingScreenReportConnectedAndClose() {
        online(true)
        Key.INT_CON_ACTIVE.setBoolean(true)
        Key.INTERSTITIAL_CONNECT_AD_UNIT.setString("connect-unit")
        shadowOf(app.getSystemService(ActivityManager::class.java)).setTasks(listOf(ActivityManager.RunningTaskInfo()
            .apply { topActivity = ComponentName(app, ConnectingActivity::class.java) }))
        val screen = Robolectric.buildActivity(ConnectingActivity::class.java).setup()
        looper.idle()
        assertTrue(screen.get().connected && screen.get().isFinishing)
        screen.pause()
        val actions = shadowOf(app).broadcastIntents.map { it.action }
        assertTrue("imevpnchangeUiStateToConnectedBroadCastIntentFilter" in actions)
        assertFalse("imevpnStopV2rayServiceAndDisconnectIntentFilter" in actions)
    }

    @Test
    fun failedConnectAdOnMainScreenShowsConnectedState() {
        Key.BASE_URL.setString("http://127.0.0.1:9/")
        online(false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        online(true)
        Key.CONNECTION_STATUS.setBoolean(false)
        Key.INT_CON_ACTIVE.setBoolean(true)
        Key.INTERSTITIAL_CONNECT_AD_UNIT.setString("connect-unit")
        MainActivity.showIntConnectLoadingDialog(main)
        val dialog = main.connectingLoadingDialog!!
        assertTrue(dialog.isShowing)
        looper.idle()
        assertFalse(dialog.isShowing)
        assertEquals(main.getString(R.string.disconnect), main.mainBinding!!.tvStatus.text.toString())
        assertEquals(1, Key.CONNECTION_COUNT.getInt())
    }

    @Test
    fun pushWithLinkNotifiesStoreLinkWithoutLinkPostsNothing() {
        val service = Robolectric.buildService(FirebaseMessagingService::class.java).create().get()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("note", "no link") }))
        assertEquals(0, nm.size())
        val link = "market://details?id=vpn.imevpn.vpnable.gem"
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("link", link) }))
        val n = nm.allNotifications.single()
        assertEquals(app.getString(R.string.notification_new_update), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        val intent = shadowOf(n.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse(link), intent.data)
        assertEquals("com.android.vending", intent.`package`)
    }

    @Test
    fun newFcmTokenIsStored() {
        Robolectric.buildService(FirebaseMessagingService::class.java).create().get().onNewToken("token-1")
        assertEquals("token-1", Key.FCM_TOKEN.getString())
    }
}
