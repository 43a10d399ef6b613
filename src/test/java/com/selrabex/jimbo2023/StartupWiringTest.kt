/*
 * Robolectric tests of the app's start-up wiring. They cover App.onCreate setting up preferences,
 * connection state, device id, language and the Iran flag, and the API client's headers as seen by
 * a local JDK HttpServer. They also cover the splash's ad start paths, the two paths after a
 * failed connect ad, and push message handling. Helpers switch the network on or off through
 * connectivity capabilities and turn on the connect interstitial; most checks read preference keys
 * and the application shadow.
 */
package com.selrabex.jimbo2023

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import androidx.lifecycle.ViewModelProvider
import api.ApiService
import bus.PassServerDataEvent
import backend.AppDataBackend
import bus.RxBus
import com.google.firebase.messaging.RemoteMessage
import com.selrabex.jimbo2023.app.App
import com.selrabex.jimbo2023.app.dto.LocationModel
import com.selrabex.jimbo2023.app.dto.ServerModel
import com.selrabex.jimbo2023.app.services.FirebaseMessagingService
import com.selrabex.jimbo2023.app.ui.ConnectingActivity
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.ui.home.MainViewModel
import com.selrabex.jimbo2023.app.ui.servers.ServerActivity
import com.selrabex.jimbo2023.app.ui.servers.ServerViewModel
import com.selrabex.jimbo2023.app.ui.splash.SplashActivity
import com.selrabex.jimbo2023.app.ui.splash.SplashViewModel
import com.selrabex.jimbo2023.app.v2ray.repository.ServerRepository
import com.selrabex.jimbo2023.app.v2ray.service.V2RayVpnService
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences.Key
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import service.DeviceIdStore
import storage.AppContainer
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Base64
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class StartupWiringTest {
    /**
     * The App that Robolectric created from the manifest, already through onCreate before each
     * test.
     */
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * Getters, so each use fetches the shadow afresh.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val noNet get() = app.getString(R.string.no_internet_connection)
    private val am get() = shadowOf(app.getSystemService(ActivityManager::class.java))

    /**
     * With on, the active network gets WIFI as its transport; with off, it gets capabilities with
     * no transport at all.
     */
    private fun online(on: Boolean) = app.getSystemService(ConnectivityManager::class.java).let {
        shadowOf(it).setNetworkCapabilities(it.activeNetwork, NetworkCapabilities.Builder()
            .apply { if (on) addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }.build())
    }

    /**
     * Turns on the connect interstitial with the unit "unit".
     */
    private fun connectAd() = Key.INT_CON_ACTIVE.setBoolean(true).also { Key.INTERSTITIAL_CONNECT_AD_UNIT.setString("unit") }

    /**
     * Created and started but not resumed.
     */
    private fun splash() = Robolectric.buildActivity(SplashActivity::class.java).create().start()

    private fun androidId(id: String) = Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, id)

    @Test
    fun appOnCreateSetsUpPrefsStateIdLocaleAndIranFlag() {
        // As the host created it: prefs opened, connection state reset (no tunnel).
        assertSame(app, App.instance)
        // The name under which App opens its preferences; assertSame shows that AppContainer holds
        // that same instance.
        val prefs = app.getSharedPreferences("vpn.imevpn.vpnable.gem.shared.preferences", 0)
        assertSame(prefs, AppContainer.sharedPreferences)
        assertTrue(prefs.getBoolean("CONNECTION_STATUS", false))
        val zone = TimeZone.getDefault()
        try {
            fun vpnOf(pkg: String) = am.setServices(listOf(
                ActivityManager.RunningServiceInfo().apply { service = ComponentName(pkg, V2RayVpnService::class.java.name) }))
            // Trace: with this package's V2RayVpnService listed as running, onCreate leaves
            // CONNECTION_STATUS false. With the service listed under another package, it sets the
            // status to true, so a service of another app does not count.
            Key.CONNECTION_STATUS.setBoolean(false)
            vpnOf(app.packageName)
            app.onCreate()
            assertFalse(Key.CONNECTION_STATUS.getBoolean())
            vpnOf("other.app")
            app.onCreate()
            assertTrue(Key.CONNECTION_STATUS.getBoolean())

            // Sets ANDROID_ID, the server's Iran flag and the default zone, reruns onCreate and
            // returns the device id, language and Iran flag.
            fun start(id: String, byServer: Boolean, zone: String): List<Any?> {
                androidId(id)
                Key.IS_IRANIAN_USER_BY_SERVER.setBoolean(byServer)
                TimeZone.setDefault(TimeZone.getTimeZone(zone))
                app.onCreate()
                return listOf(Key.UNIQUE_DEVICE_ID.getString(), App.language, Key.IS_IRANIAN_USER.getBoolean())
            }
            Key.UNIQUE_DEVICE_ID.setString("")
            Key.LANGUAGE_LOCALE.setString("fa")
            // The first run stores "first" as the device id and takes the fa locale. A later
            // ANDROID_ID of "second" does not replace the stored id. The Iran flag needs both the
            // server flag and the Tehran zone: a false server flag or the UTC zone each give
            // false.
            assertEquals(listOf("first", "fa", true), start("first", true, "Asia/Tehran"))
            assertEquals(listOf("first", "fa", false), start("second", false, "Asia/Tehran"))
            assertEquals(false, start("second", true, "UTC")[2])
        } finally {
            // The default zone and App.language are JVM-wide, so they are restored for later
            // tests.
            TimeZone.setDefault(zone)
            App.language = "en"
        }
    }

    @Test
    fun activitiesGetViewModelsApiCallsCarryHeaders() {
        val seen = AtomicReference<Headers>()
        // Port 0 lets the system pick a free port, which is read back below from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/v1/apps/data") {
            seen.set(it.requestHeaders)
            // 18 is the byte length of the body written next.
            it.sendResponseHeaders(200, 18)
            it.responseBody.use { out -> out.write("""{"statusCode":200}""".toByteArray()) }
        }
        server.start()
        try {
            online(true)
            Key.BASE_URL.setString("http://127.0.0.1:${server.address.port}/")
            Key.UNIQUE_DEVICE_ID.setString("u1")
            // Getting each view model from activities that are built but not yet created checks
            // that all three can be made.
            ViewModelProvider(Robolectric.buildActivity(MainActivity::class.java).get())[MainViewModel::class.java]
            ViewModelProvider(Robolectric.buildActivity(ServerActivity::class.java).get())[ServerViewModel::class.java]
            ViewModelProvider(Robolectric.buildActivity(SplashActivity::class.java).get())[SplashViewModel::class.java]

            val api = app.component.apiService.get() as ApiService
            val result = AtomicReference<Result<Int>>()
            // Retrofit answers on the main looper.
            thread { result.set(runCatching { runBlocking { api.getAppData().statusCode } }) }
            val end = System.currentTimeMillis() + 5000
            // Pumps the main looper until the call ends or 5 s pass.
            while (result.get() == null && System.currentTimeMillis() < end) { looper.idle(); Thread.sleep(10) }
            assertEquals(200, result.get().getOrThrow())
            // v carries the version 104.0, and udid carries the stored UNIQUE_DEVICE_ID, u1.
            val want = mapOf("authorization" to "YOUR_API_TOKEN", "v" to "104.0", "udid" to "u1",
                "manufacturer" to Build.MANUFACTURER, "model" to Build.MODEL)
            assertEquals(want, want.mapValues { seen.get().getFirst(it.key) })
            // The qwer header is the Base64 of lock.file in the app's data directory.
            assertEquals(File(app.applicationInfo.dataDir, "lock.file").readText(), String(Base64.getDecoder().decode(seen.get().getFirst("qwer"))))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun splashAdStartPathsLeadIntoSplashFlow() {
        // Offline, so the splash's flow stops at its network check.
        androidId("0123456789abcdef")
        online(false)
        // Disconnected, offline (no outside server): hashed id, MobileAds init.
        val splash = splash()
        // A 32-hex-digit id computed from the ANDROID_ID just set.
        assertEquals("4032AF8D61035123906E58E067140CC5", DeviceIdStore.deviceId)
        looper.idle()
        // "admob-init" reached the splash receiver: it found no network.
        assertEquals(noNet, ShadowToast.getTextOfLatestToast())
        splash.destroy()

        ShadowToast.reset()
        // A saved id that later splash starts keep, as checked at the end.
        DeviceIdStore.save("kept")
        Key.CONNECTION_STATUS.setBoolean(false)
        Key.SHOW_ADMOB_ADS.setBoolean(true)
        Key.APP_OPEN_AD_UNIT.setString("unit")
        // Connected, app-open unit inactive: AdInitRunnable (variant 0) after 500 ms.
        val first = splash()
        looper.idleFor(Duration.ofMillis(600))
        // With the app-open unit off, no app-open manager is made, and the flow still ends at the
        // no-network toast.
        assertNull(app.appOpenAdManager)
        assertEquals(noNet, ShadowToast.getTextOfLatestToast())
        first.destroy()

        ShadowToast.reset()
        Key.APP_OPEN_ACTIVE.setBoolean(true)
        val second = splash()
        // With the app-open unit active, loading starts during create and has stopped once the
        // looper idles.
        assertTrue(app.appOpenAdManager!!.isLoadingAd)
        looper.idle()
        assertFalse(app.appOpenAdManager!!.isLoadingAd)
        assertEquals(noNet, ShadowToast.getTextOfLatestToast())
        assertEquals("kept", DeviceIdStore.deviceId)
        second.destroy()
    }

    @Test
    fun failedConnectAdConnectingScreenConnectsVpnAndCloses() {
        // A local port, and offline while MainActivity sets up, so no app data call is made then.
        Key.BASE_URL.setString("http://127.0.0.1:9/")
        online(false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        online(true)
        Key.SHOW_ADMOB_ADS.setBoolean(true)
        connectAd()
        ShadowVpnService.setPrepareResult(null) // VPN already allowed
        // A config with one vnext entry, stored below as server de-1.
        val cfg = """{"outbounds":[{"settings":{"vnext":[{"address":"127.0.0.1","port":1081}]}}]}"""
        // Publishes a picked location the way the server screen does; within a second,
        // MainActivity opens the connecting screen.
        RxBus.publish(PassServerDataEvent(LocationModel("Germany", "", listOf(ServerModel("de-1", cfg))), 0))
        looper.idleFor(Duration.ofSeconds(1))
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(ConnectingActivity::class.java.name, opened.component!!.className)
        val screen = Robolectric.buildActivity(ConnectingActivity::class.java, opened).setup()
        looper.idle()
        // Building the connecting screen from the opened intent and idling connects and finishes
        // it.
        assertTrue(screen.get().connected && screen.get().isFinishing)
        screen.pause() // connected: no stop broadcast
        // The imevpn prefix keeps only the app's own connection broadcasts: one connect and no
        // stop.
        assertEquals(listOf("imevpnconnectV2rayBroadCastIntentFilter"),
            shadowOf(app).broadcastIntents.map { it.action }.filter { it.startsWith("imevpn") })
        val vpn = shadowOf(app).nextStartedService
        assertEquals(V2RayVpnService::class.java.name, vpn.component!!.className)
        // The started VPN service's GUID leads to the stored config named de-1.
        assertEquals("de-1", ServerRepository.getServerConfig(vpn.getStringExtra(V2RayVpnService.EXTRA_GUID)!!)!!.remarks)
    }

    @Test
    fun failedConnectAdMainScreenShowsConnected() {
        // A running backend plus the refresh flag make the app fetch data in the background during
        // this test.
        Key.BASE_URL.setString("http://127.0.0.1:${AppDataBackend.start(File("stubs/backend/appdata.json"))}/")
        Key.NEEDS_BACKGROUND_APP_DATA_REFRESH.setBoolean(true)
        online(false)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        online(true)
        Key.CONNECTION_STATUS.setBoolean(false)
        connectAd()
        // With the ad unit set but no ad loaded, the loading dialog closes on the next idle. The
        // main screen then shows the connected state, with the status reading disconnect, and
        // counts one connection.
        MainActivity.showIntConnectLoadingDialog(main)
        val dialog = main.connectingLoadingDialog!!.apply { assertTrue(isShowing) }
        looper.idle()
        assertFalse(dialog.isShowing)
        assertEquals(main.getString(R.string.disconnect), main.mainBinding!!.tvStatus.text.toString())
        assertEquals(1, Key.CONNECTION_COUNT.getInt())
        // The app data refresh started on the way stores the server list and keeps it out of the log.
        val end = System.currentTimeMillis() + 5000
        // Waits up to 5 s for the background refresh to clear its flag.
        while (Key.NEEDS_BACKGROUND_APP_DATA_REFRESH.getBoolean() && System.currentTimeMillis() < end) { looper.idle(); Thread.sleep(10) }
        AppDataBackend.stop()
        assertTrue(Key.OPERATORS_JSON.getString()!!.contains("Operator A"))
        assertTrue(ShadowLog.getLogs().none { "Operator A" in it.msg })
    }

    @Test
    fun pushLinkNotifiesNoLinkPostsNothingTokenStored() {
        // A message without "link" posts nothing. One with a link posts a single update
        // notification whose tap opens the link in the store app's package.
        val service = Robolectric.buildService(FirebaseMessagingService::class.java).create().get()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("note", "x") }))
        assertEquals(0, nm.size())
        val link = "market://details?id=x"
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("link", link) }))
        val n = nm.allNotifications.single()
        assertEquals(app.getString(R.string.notification_new_update), n.extras.getString(Notification.EXTRA_TITLE))
        val intent = shadowOf(n.contentIntent).savedIntent
        // Android 12 and later refuse a pending intent without a mutability flag; this host does not check it.
        assertTrue(shadowOf(n.contentIntent).flags and PendingIntent.FLAG_IMMUTABLE != 0)
        assertEquals(listOf(Intent.ACTION_VIEW, link, "com.android.vending"), intent.run { listOf(action, dataString, `package`) })
        // A new token is stored in FCM_TOKEN.
        service.onNewToken("tok")
        assertEquals("tok", Key.FCM_TOKEN.getString())
    }
}
