/*
 * Robolectric tests that drive the VPN service through the home screen, the delay-test service and
 * the failure paths, checking outcomes through the broadcasts the app records. Each test first
 * clears ServerRepository and saves one or two servers whose outbound points at a loopback port,
 * so reachability is decided by whether a local socket is listening. The tests talk to the running
 * service with DeviceIdStore.sendMessage and read its answers as ACTION_ACTIVITY broadcasts tagged
 * with an int "key". Main-looper time is advanced by hand, so scheduled UI updates and speed
 * broadcasts only happen when a test idles the looper.
 */
package com.selrabex.jimbo2023

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.v2ray.repository.ServerRepository
import com.selrabex.jimbo2023.app.v2ray.service.V2RayServiceManager
import com.selrabex.jimbo2023.app.v2ray.service.V2RayTestService
import com.selrabex.jimbo2023.app.v2ray.service.V2RayVpnService
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import service.DeviceIdStore
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the shadow of the main looper afresh.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Port 0 lets the OS pick a free port, and binding to loopback keeps it local; while this
     * socket stays open, connections to the port succeed, which makes a saved server measurable.
     */
    private fun listener() = ServerSocket(0, 50, InetAddress.getLoopbackAddress())

    /**
     * use closes the socket before returning, so the port has no listener and a connection to it
     * is refused.
     */
    private fun closedPort(): Int = listener().use { it.localPort }

    /** Stores a server the way SplashActivity.connectSmartServer does. */
    private fun saveServer(name: String, port: Int, outbound: String = "127.0.0.1"): String {
        // Name and address are spliced into the JSON as they are, so they must not contain quotes;
        // the returned String is the id later passed to getAffiliationInfo and saveServerRaw.
        val json = """{"remarks":"$name","inbounds":[],"outbounds":[{"protocol":"vmess","settings":""" +
            """{"vnext":[{"address":"$outbound","port":$port}]}}],"routing":{}}"""
        return ServerRepository.saveCustomConfig(json)
    }

    private fun mainActivity(): MainActivity {
        // With BASE_URL aimed at a port with no listener, any request to it fails at once instead
        // of waiting.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708")
        AppPreferences.Key.BASE_URL.setString("http://127.0.0.1:${closedPort()}/")
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().get()
        // Runs the main-thread work posted during create, start and resume before the test starts
        // clicking.
        looper.idle()
        return activity
    }

    private fun startedVpnService(): V2RayVpnService {
        // Takes started-service intents until one targets V2RayVpnService, dropping the others;
        // first throws if the queue runs out without one.
        val intent = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == V2RayVpnService::class.java.name }
        return Robolectric.buildService(V2RayVpnService::class.java, intent).create().startCommand(0, 1).get()
    }

    /**
     * A missing "key" extra reads as 0, so it never matches the nonzero keys the tests ask for.
     */
    private fun replies(key: Int) = shadowOf(app).broadcastIntents
        .filter { it.action == V2RayVpnService.ACTION_ACTIVITY && it.getIntExtra("key", 0) == key }

    /**
     * Polls for up to 5 s, idling the looper every 10 ms, until more than after replies exist;
     * after is a zero-based index, so 1 waits for the second reply, and indexing throws if time
     * runs out first.
     */
    private fun awaitReply(key: Int, after: Int): Intent {
        val end = System.currentTimeMillis() + 5000
        while (replies(key).size <= after && System.currentTimeMillis() < end) {
            looper.idle()
            Thread.sleep(10)
        }
        return replies(key)[after]
    }

    @Test
    fun connectMeasureDelayPublishSpeedsAndDisconnect() {
        val server = listener()
        ServerRepository.clearServers()
        saveServer("live", server.localPort)
        val activity = mainActivity()
        val ui = activity.mainBinding!!

        ui.ivConnect.performClick()
        // First connect: the user allows the app's VPN in the system consent screen.
        val consent = shadowOf(activity).nextStartedActivityForResult
        // Granting consent is what makes the activity start the service.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        val service = startedVpnService()
        looper.idle()
        assertEquals(1, replies(11).size)
        assertTrue(activity.mainViewModel.isRunning().value!!)
        // One second of looper time lets delayed status updates and the first speed broadcast run.
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(app.getString(R.string.disconnect), ui.tvStatus.text.toString())
        assertTrue(activity.isOnConnectedState)

        val speeds = shadowOf(app).broadcastIntents.filter { it.action == "imevpnPublishDownloadUploadSpeedIntentFilter" }
        assertEquals("↓ 0 B/s", speeds.last().getStringExtra("downloadSpeedText"))
        assertEquals("↑ 0 B/s", speeds.last().getStringExtra("uploadSpeedText"))
        assertEquals("0B/s", ui.speedLayout.tvDownloadSpeed.text.toString())
        // The count check expects exactly one speed broadcast per simulated second.
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(speeds.size + 1,
            shadowOf(app).broadcastIntents.count { it.action == "imevpnPublishDownloadUploadSpeedIntentFilter" })

        DeviceIdStore.sendMessage(app, 6)
        // Message 6 asks for a delay test; with the listener open the reply carries a positive
        // millisecond count.
        val delay = awaitReply(61, 0).getStringExtra("content")!!.toLong()
        assertTrue("delay $delay", delay in 1..5000)
        looper.idle()
        assertEquals(app.getString(R.string.gray_alert, delay), ShadowToast.getTextOfLatestToast())

        server.close()
        DeviceIdStore.sendMessage(app, 6)
        // Once the socket is closed, the second answer to message 6 reports -1.
        assertEquals("-1", awaitReply(61, 1).getStringExtra("content"))

        // Clicking connect while connected opens a confirmation dialog, and its positive button
        // stops the service.
        ui.ivConnect.performClick()
        activity.rDisconnectDialogNewBinding.positiveView.performClick()
        looper.idle()
        assertTrue(replies(41).isNotEmpty())
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(activity.mainViewModel.isRunning().value!!)
        assertEquals(app.getString(R.string.connect), ui.tvStatus.text.toString())
        assertFalse(activity.isOnConnectedState)
        // Counting from this point shows that two more seconds produce no speed broadcasts.
        val published = shadowOf(app).broadcastIntents.size
        looper.idleFor(Duration.ofSeconds(2))
        assertEquals("no speeds after stop", 0, shadowOf(app).broadcastIntents.drop(published)
            .count { it.action == "imevpnPublishDownloadUploadSpeedIntentFilter" })
    }

    @Test
    fun delayTestServiceMeasuresEveryServerAndStops() {
        val server = listener()
        ServerRepository.clearServers()
        val slow = saveServer("closed", closedPort())
        val fast = saveServer("live", server.localPort)

        // The service is given key 72 and left to stop itself when it is done; the poll allows up
        // to 10 s.
        val test = Robolectric.buildService(V2RayTestService::class.java, Intent().putExtra("key", 72))
            .create().startCommand(0, 1).get()
        val end = System.currentTimeMillis() + 10000
        while (!shadowOf(test).isStoppedBySelf && System.currentTimeMillis() < end) {
            looper.idle()
            Thread.sleep(10)
        }
        assertTrue(shadowOf(test).isStoppedBySelf)
        assertEquals(-1L, ServerRepository.getAffiliationInfo(slow)!!.getTestDelayMillis())
        assertTrue(ServerRepository.getAffiliationInfo(fast)!!.getTestDelayMillis() > 0)
        server.close()
    }

    @Test
    fun serviceStopsAndTellsTheScreensWhenItCannotRun() {
        // A config whose outbound has no port cannot start the core: stop with 41, never "started".
        ServerRepository.clearServers()
        val guid = saveServer("broken", closedPort())
        // Overwrites the stored config with an outbound that has no port.
        ServerRepository.saveServerRaw(guid, """{"outbounds":[{"protocol":"freedom"}]}""")
        V2RayServiceManager.startV2Ray(app, false)
        val broken = startedVpnService()
        assertTrue(shadowOf(broken).isStoppedBySelf)
        looper.idle()
        assertEquals(1, replies(41).size)
        assertTrue(replies(11).isEmpty())
        assertFalse(shadowOf(app).broadcastIntents.any { it.action == "imevpnStartV2rayServiceAndShowNotificationIntentFilter" })

        // The system revoking the VPN stops it and sends 9994; message 6 then gets no answer.
        ServerRepository.clearServers()
        val server = listener()
        saveServer("live", server.localPort)
        V2RayServiceManager.startV2Ray(app, false)
        val running = startedVpnService()
        looper.idle()
        running.onRevoke()
        looper.idle()
        assertTrue(shadowOf(running).isStoppedBySelf)
        assertEquals(1, replies(9994).size)
        DeviceIdStore.sendMessage(app, 6)
        // The sleep gives any off-main-thread reply time to arrive before the looper is idled and
        // replies are checked.
        Thread.sleep(200)
        looper.idle()
        assertTrue(replies(61).isEmpty())
        server.close()
    }
}
