/*
 * Drives MainActivity end to end under Robolectric: each test seeds AppPreferences keys, launches
 * the screen, then plays the VPN service's and timer's part through broadcasts before checking
 * views, stored keys, started intents and the codes sent to the service. The helpers advance the
 * main looper explicitly with idle, and waitFor polls until background work lands or five seconds
 * of wall time pass. Service codes are read back from recorded broadcasts, so tests take a
 * baseline count first and look only at what follows it. After each test, every launched activity
 * is paused, stopped and destroyed.
 */
package com.selrabex.jimbo2023

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import app.ui.menu.BusEventHandler
import app.ui.menu.MenuViewHolder
import bus.PassServerDataEvent
import bus.RxBus
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.gson.Gson
import com.selrabex.jimbo2023.app.dto.LocationModel
import com.selrabex.jimbo2023.app.dto.OperatorModel
import com.selrabex.jimbo2023.app.dto.ServerModel
import com.selrabex.jimbo2023.app.services.ConnectionTimerService
import com.selrabex.jimbo2023.app.ui.connected.ConnectedActivity
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.ui.servers.ServerActivity
import com.selrabex.jimbo2023.app.v2ray.repository.ServerRepository
import com.selrabex.jimbo2023.app.v2ray.service.V2RayVpnService
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences.Key
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every controller launch creates is kept here so tearDown can take each one down.
     */
    private val launched = ArrayList<ActivityController<MainActivity>>()

    private fun cfg(port: Int) = """{"outbounds":[{"settings":{"vnext":[{"address":"127.0.0.1","port":$port}]}}]}"""

    /**
     * Runs the main-looper tasks due within ms of looper time; idle() with the default 0 runs only
     * what is due now.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun launch(): MainActivity {
        // A fixed ANDROID_ID and the notification permission are set before the activity exists,
        // because setup runs onCreate at once.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708")
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        Key.BASE_URL.setString("http://127.0.0.1:9/") // the splash screen stores it
        // setup() takes the activity through create, start, resume and visible, so the screen is
        // fully shown when launch returns.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        launched.add(controller)
        idle()
        return controller.get()
    }

    private fun waitFor(ok: () -> Boolean) {
        // Polls for up to 5000 ms of wall time, running due looper tasks between 10 ms sleeps; on
        // timeout it returns quietly and the caller's assert reports the failure.
        val end = System.currentTimeMillis() + 5000
        while (!ok() && System.currentTimeMillis() < end) { idle(); Thread.sleep(10) }
    }

    private fun send(action: String, vararg extras: Pair<String, Any>) {
        val intent = Intent(action).setPackage(app.packageName)
        // Int values become Int extras and everything else its string, so "key" to 11 is an Int
        // extra and a speed text a String extra.
        for ((k, v) in extras) if (v is Int) intent.putExtra(k, v) else intent.putExtra(k, v.toString())
        app.sendBroadcast(intent)
        idle()
    }

    // What the VPN service says once it runs: key 11 (running), then the started broadcast.
    private fun serviceStarted() {
        send("vpn.imevpn.vpnable.gem.action.activity", "key" to 11)
        send("imevpnStartV2rayServiceAndShowNotificationIntentFilter")
        // One more second of looper time, so tasks the screen posted with a delay of up to a
        // second also run before the caller checks.
        idle(1000)
    }

    /**
     * Codes in send order from every service broadcast recorded so far, including those from
     * earlier in the test.
     */
    private fun serviceMessages() = shadowOf(app).broadcastIntents
        .filter { it.action == "vpn.imevpn.vpnable.gem.action.service" }.map { it.getIntExtra("key", 0) }

    // Robolectric draws no frames, so the drawer's slide (run from computeScroll) is stepped here.
    private fun settle(activity: MainActivity) = repeat(40) { idle(16); activity.mainBinding!!.drawerLayout.computeScroll() }

    private fun lastDialog() = ShadowDialog.getLatestDialog()

    /**
     * Enables AdMob ads and rewarded ads and gives them a unit id.
     */
    private fun rewardAdsOn() {
        Key.SHOW_ADMOB_ADS.setBoolean(true)
        Key.REW_ACTIVE.setBoolean(true)
        Key.REWARD_AD_UNIT.setString("reward-unit")
    }

    private fun MainActivity.status() = mainBinding!!.tvStatus.text.toString()

    /**
     * Pauses, stops and destroys each activity launched during the test.
     */
    @After
    fun tearDown() = launched.forEach { it.pause().stop().destroy() }

    @Test
    fun opensIdleWithVersionRewardLabelAndFourMenuRows() {
        // Set before launch; the launch copies this limit into USER_CONNECTION_LIMIT_INCREASED,
        // checked below.
        Key.USER_CONNECTION_LIMIT.setInt(1830)
        val activity = launch()
        val binding = activity.mainBinding!!
        assertEquals(activity.getString(R.string.tap_to_connect), binding.tvServerName.text.toString())
        assertEquals(activity.getString(R.string.connect), activity.status())
        assertEquals(activity.getString(R.string.version) + " 104.0", binding.tvVersion.text.toString())
        assertEquals("+ 30 Mins", binding.tvRewardTime.text.toString())
        assertEquals(View.GONE, binding.btnReward.visibility)
        assertEquals(View.GONE, binding.speedLayout.container.visibility)
        // The flag image loads asynchronously, so the test polls before asserting.
        waitFor { binding.ivCountryFlag.drawable != null }
        assertTrue(binding.ivCountryFlag.drawable != null) // the idle flag
        // Idle means disconnected, which this key stores as true.
        assertTrue(Key.CONNECTION_STATUS.boolean)
        assertEquals(1830, Key.USER_CONNECTION_LIMIT_INCREASED.int)
        // Reads each row's title from its bound view holder, in adapter order.
        val titles = (0 until binding.rvMenu.adapter!!.itemCount).map {
            ((binding.rvMenu.findViewHolderForAdapterPosition(it) as MenuViewHolder).binding.title as TextView).text.toString()
        }
        assertEquals(listOf(R.string.speedTest, R.string.server_locations, R.string.share, R.string.settings)
            .map { activity.getString(it) }, titles)
    }

    @Test
    fun menuRowsOpenPolicyShareAboutAndEveryTapClosesDrawer() {
        Key.POLICY_LINK.setString("https://links.example/policy")
        Key.ABOUT_LINK.setString("https://links.example/about")
        Key.GOOGLE_PLAY_LINK.setString("https://store.example/app")
        val activity = launch()
        val binding = activity.mainBinding!!
        // For each row: open the drawer from the header button, tap the row, check the drawer has
        // closed and collect the started intent, null when the row starts nothing.
        val started = (0..3).map { pos ->
            binding.header.ivMenu.performClick()
            settle(activity)
            assertTrue(binding.drawerLayout.isDrawerOpen(GravityCompat.START))
            val row = binding.rvMenu.findViewHolderForAdapterPosition(pos)!!.itemView
            // Centre of the row in rvMenu's coordinates; for example a row at left 0 and width 300
            // gives x = 150.
            val x = row.left + row.width / 2f
            val y = row.top + row.height / 2f
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                // A down/up pair sent through rvMenu, so whatever touch handling the list uses
                // sees a real tap rather than a view click.
                binding.rvMenu.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
            }
            // Lets the row's click work run for 200 ms of looper time before the drawer is stepped
            // shut.
            idle(200)
            settle(activity)
            assertFalse(binding.drawerLayout.isDrawerOpen(GravityCompat.START))
            // nextStartedActivity removes the intent it returns, so each row collects only its
            // own; it is the value map keeps.
            shadowOf(activity).nextStartedActivity
        }
        // Position 0 starts nothing; positions 1, 2 and 3 open the policy link, a share chooser
        // and the about link.
        assertNull(started[0])
        assertEquals(Intent.ACTION_VIEW, started[1].action)
        assertEquals("https://links.example/policy", started[1].dataString)
        assertEquals(Intent.ACTION_CHOOSER, started[2].action)
        val shared = started[2].getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Only the end of the shared text is fixed: a newline followed by the store link.
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("\nhttps://store.example/app"))
        assertEquals("https://links.example/about", started[3].dataString)
    }

    @Test
    fun connectShowsConnectingAndStartsVpnAfterPermission() {
        // One stored server on loopback port 1080; the VPN start is later checked against
        // ServerRepository's first guid.
        BusEventHandler.storeServers(listOf(ServerModel("nl-1", cfg(1080))))
        val consent = Intent("android.net.vpn.PREPARE")
        // A non-null prepare result means consent is still needed, so the screen must start this
        // intent for a result before any service.
        ShadowVpnService.setPrepareResult(consent)
        val activity = launch()
        val binding = activity.mainBinding!!
        binding.ivConnect.performClick()
        idle()
        assertEquals(activity.getString(R.string.connecting), activity.status())
        assertEquals(View.VISIBLE, binding.ivConnecting.visibility)
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(consent.action, asked.intent.action)
        // No service yet: the VPN must wait for consent.
        assertNull(shadowOf(app).nextStartedService)
        // Returning RESULT_OK to the consent request lets the screen start V2RayVpnService with
        // the first server's guid.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
        idle()
        val vpn = shadowOf(app).nextStartedService
        assertEquals(V2RayVpnService::class.java.name, vpn.component!!.className)
        assertEquals(ServerRepository.serverList().first(), vpn.getStringExtra(V2RayVpnService.EXTRA_GUID))
    }

    @Test
    fun serviceStartedShowsConnectedTimerSpeedsAndConnectedActivity() {
        Key.SHOW_ADMOB_ADS.setBoolean(true)
        Key.LOAD_ADS_BY_VPN.setBoolean(true)
        // The 1800 s limit stays far above the few seconds the timer runs in this test.
        Key.USER_CONNECTION_LIMIT.setInt(1800)
        val activity = launch()
        val binding = activity.mainBinding!!
        serviceStarted()
        assertEquals(activity.getString(R.string.disconnect), activity.status())
        assertFalse(Key.CONNECTION_STATUS.boolean)
        assertEquals(View.VISIBLE, binding.speedLayout.container.visibility)
        assertEquals(ConnectedActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Takes started services one by one until the timer; if none matches, first throws and the
        // test fails.
        val timerIntent = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == ConnectionTimerService::class.java.name }
        // The test builds and starts the timer itself from the intent the screen sent, so its
        // ticks can be observed.
        val timer = Robolectric.buildService(ConnectionTimerService::class.java, timerIntent).create().startCommand(0, 1)
        val ticks = { shadowOf(app).broadcastIntents.filter { it.action == ConnectionTimerService.TIMER_UPDATED } }
        var seen = 0
        try {
            // Zero-padded HH:MM:SS compares correctly as text, for example "00:00:02" is less than
            // "00:00:10".
            waitFor { binding.tvTimer.text.toString() >= "00:00:02" }
            // Started again: the new count replaces the old one.
            seen = ticks().size
            // After this restart with TIME_EXTRA 100 the stored timer must reach at least 103.
            timer.withIntent(Intent(timerIntent).putExtra(ConnectionTimerService.TIME_EXTRA, 100)).startCommand(0, 2)
            waitFor { Key.CONNECTION_TIMER.int >= 103 }
        } finally {
            // Destroyed in finally so the timer stops even when a wait or assert fails.
            timer.destroy()
        }
        // Every tick after the restart must carry more than 100, so no tick of the old count
        // arrived late.
        assertTrue(ticks().drop(seen).all { it.getIntExtra(ConnectionTimerService.TIME_EXTRA, 0) > 100 })
        assertTrue(binding.tvTimer.text.toString() >= "00:00:02")
        assertTrue(Key.CONNECTION_TIMER.int >= 2)

        // The screen drops the arrow and the spaces: "↓ 1.2 KB/s" shows as "1.2KB/s" and "↑ 340
        // B/s" as "340B/s".
        send("imevpnPublishDownloadUploadSpeedIntentFilter", "downloadSpeedText" to "↓ 1.2 KB/s", "uploadSpeedText" to "↑ 340 B/s")
        assertEquals("1.2KB/s", binding.speedLayout.tvDownloadSpeed.text.toString())
        assertEquals("340B/s", binding.speedLayout.tvUploadSpeed.text.toString())
    }

    @Test
    fun tapWhileConnectedAsksThenDisconnects() {
        val activity = launch()
        val binding = activity.mainBinding!!
        serviceStarted()
        // Baseline, so only codes sent after this point are checked.
        val sent = serviceMessages().size
        binding.ivConnect.performClick()
        // Declining the question keeps the connection: the status stays disconnect and no code 4
        // is sent.
        lastDialog().findViewById<View>(R.id.negativeView).performClick()
        assertFalse(lastDialog().isShowing)
        assertEquals(activity.getString(R.string.disconnect), activity.status())
        assertFalse(4 in serviceMessages().drop(sent))

        binding.ivConnect.performClick()
        val dialog = lastDialog()
        assertTrue(dialog.isShowing)
        // Confirming disconnects: the status returns to connect, CONNECTION_STATUS is stored true
        // and code 4 goes to the service.
        dialog.findViewById<View>(R.id.positiveView).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertEquals(activity.getString(R.string.connect), activity.status())
        assertTrue(Key.CONNECTION_STATUS.boolean)
        assertTrue(4 in serviceMessages().drop(sent))
    }

    @Test
    fun reachingSessionLimitDisconnects() {
        // With a 600 s limit, 594 s elapsed shows 00:09:54 and keeps the session, while 595 s,
        // still 5 s short of 600, already disconnects.
        Key.USER_CONNECTION_LIMIT.setInt(600)
        val activity = launch()
        val binding = activity.mainBinding!!
        serviceStarted()
        val sent = serviceMessages().size
        send(ConnectionTimerService.TIMER_UPDATED, ConnectionTimerService.TIME_EXTRA to 594)
        assertEquals("00:09:54", binding.tvTimer.text.toString())
        assertEquals(activity.getString(R.string.disconnect), activity.status())
        assertFalse(4 in serviceMessages().drop(sent))
        send(ConnectionTimerService.TIMER_UPDATED, ConnectionTimerService.TIME_EXTRA to 595)
        assertEquals(activity.getString(R.string.connect), activity.status())
        assertEquals("00:00:00", binding.tvTimer.text.toString())
        assertTrue(4 in serviceMessages().drop(sent))
    }

    @Test
    fun rewardButtonOpensDialogAndEarnedRewardDoublesLimit() {
        rewardAdsOn()
        Key.IS_FIRST_CONNECTION.setBoolean(false)
        Key.USER_CONNECTION_LIMIT.setInt(1800)
        val activity = launch()
        val binding = activity.mainBinding!!
        serviceStarted()
        // The reward button appears once connected; in the idle launch it was GONE.
        assertEquals(View.VISIBLE, binding.btnReward.visibility)
        binding.btnReward.performClick()
        val dialog = lastDialog()
        assertTrue(dialog.isShowing)
        // The ads stand-in never loads an ad; this one grants its reward when shown, as AdMob does.
        activity.rewardedInterstitialAd = object : RewardedInterstitialAd() {
            override var fullScreenContentCallback: FullScreenContentCallback? = null
            override fun show(activity: Activity, onUserEarnedRewardListener: OnUserEarnedRewardListener) =
                onUserEarnedRewardListener.onUserEarnedReward(object : RewardItem {})
        }
        dialog.findViewById<View>(R.id.btnWatch).performClick()
        idle()
        assertFalse(dialog.isShowing)
        // Earning the reward doubles the 1800 s limit to 3600 and hides the button.
        assertEquals(3600, Key.USER_CONNECTION_LIMIT_INCREASED.int)
        assertEquals(View.GONE, binding.btnReward.visibility)
        assertEquals(activity.getString(R.string.reward_message), ShadowToast.getTextOfLatestToast())
        // Checked over every code sent during the test, not only those after the reward.
        assertTrue(1003 in serviceMessages())
    }

    @Test
    fun updateDialogsOptionalCancelableForcedBlocking() {
        // A stored version of 105 is above the running app's 104.0 shown in the version label, so
        // the launch opens the optional update dialog.
        Key.APP_VERSION.setFloat(105f)
        Key.ENGLISH_UPDATE_TEXT.setString("Version 105 is out")
        Key.UPDATE_LINK.setString("https://store.example/update")
        val first = launch()
        val optional = lastDialog()
        assertTrue(optional.isShowing)
        assertTrue(shadowOf(optional).isCancelable)
        assertEquals("Version 105 is out", optional.findViewById<TextView>(R.id.messageView).text.toString())
        // Update opens the link and closes the dialog; the recorded time must fall within 60 s of
        // the click.
        optional.findViewById<View>(R.id.positiveView).performClick()
        assertEquals("https://store.example/update", shadowOf(first).nextStartedActivity.dataString)
        assertFalse(optional.isShowing)
        assertTrue(System.currentTimeMillis() - Key.LAST_UPDATE_TIME.long < 60_000)
        assertEquals(105f, Key.SHOWED_APP_VERSION_UPDATE.float)

        // With FORCE_UPDATE on, the next launch shows a second dialog even though version 105 was
        // just recorded as shown.
        Key.FORCE_UPDATE.setBoolean(true)
        Key.FORCE_LIMIT.setInt(4)
        val activity = launch()
        val forced = lastDialog()
        // A different dialog from the optional one, non-cancelable, with actionView as its only
        // button.
        assertTrue(forced !== optional && forced.isShowing)
        assertFalse(shadowOf(forced).isCancelable)
        assertEquals(View.GONE, forced.findViewById<View>(R.id.positiveView).visibility)
        assertEquals(View.GONE, forced.findViewById<View>(R.id.negativeView).visibility)
        forced.findViewById<View>(R.id.actionView).performClick()
        assertEquals("https://store.example/update", shadowOf(activity).nextStartedActivity.dataString)
        assertTrue(forced.isShowing)
    }

    @Test
    fun aboutOnFirstConnectionAndRateUsOnFifth() {
        rewardAdsOn()
        Key.IS_IRANIAN_USER.setBoolean(true)
        // Each started service raises CONNECTION_COUNT: 3 becomes 4 on the first connect, when the
        // about dialog shows, and 5 on the second, when the rate dialog shows.
        Key.CONNECTION_COUNT.setInt(3)
        Key.USER_CONNECTION_LIMIT.setInt(1800)
        val activity = launch()
        // Dialogs already shown, so each connect must add exactly one.
        val before = ShadowDialog.getShownDialogs().size
        serviceStarted()
        assertEquals(4, Key.CONNECTION_COUNT.int)
        val about = lastDialog()
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size)
        assertTrue(about.isShowing && about.findViewById<View>(R.id.closeButton) != null)
        assertFalse(Key.IS_FIRST_CONNECTION.boolean)
        about.findViewById<View>(R.id.closeButton).performClick()
        assertFalse(about.isShowing)

        serviceStarted()
        assertEquals(5, Key.CONNECTION_COUNT.int)
        val rate = lastDialog()
        assertEquals(before + 2, ShadowDialog.getShownDialogs().size)
        assertEquals(activity.getString(R.string.enjoy_using, "IME VPN"), rate.findViewById<TextView>(R.id.labelView).text.toString())
    }

    @Test
    fun updateServerDialogMeasuresReordersAndConnectsToLiveServer() {
        // A null prepare result means consent is already given, so connecting starts the service
        // directly.
        ShadowVpnService.setPrepareResult(null)
        // live accepts connections; dead is bound, its port read and the socket closed, so a
        // connection to that port is refused.
        val live = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val dead = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { it.localPort }
        // The dead server is listed first, so the order check below shows the live one moved to
        // the front.
        val here = LocationModel("Here", "", listOf(ServerModel("at-dead", cfg(dead)), ServerModel("at-alive", cfg(live.localPort))))
        Key.OPERATORS_JSON.setString(Gson().toJson(listOf(OperatorModel("Op", listOf(here)))))
        Key.AUTO_CONNECT_PING.setBoolean(true)
        val activity = launch()
        // Gives the active network a Wi-Fi transport before the dialog's check runs.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork,
            NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build())
        activity.showUpdateServerDialog()
        // trailingView starts the check of both servers; the test waits for SERVER_FIND to be
        // stored true and then a further second.
        activity.updateServerDialogBinding!!.trailingView.performClick()
        waitFor { Key.SERVER_FIND.boolean }
        idle(1000)
        // Closed only after the check, so the live port answered throughout.
        live.close()
        // After the check the reachable server comes first.
        assertEquals(listOf("at-alive", "at-dead"), ServerRepository.serverList().map { ServerRepository.getServerConfig(it)!!.remarks })
        assertFalse(activity.updateServerDialog!!.isShowing)
        val vpn = generateSequence { shadowOf(app).nextStartedService }.first { it.component!!.className == V2RayVpnService::class.java.name }
        assertEquals(ServerRepository.serverList().first(), vpn.getStringExtra(V2RayVpnService.EXTRA_GUID))
    }

    @Test
    fun serverRowOpensServerActivityAndPickedLocationConnects() {
        ShadowVpnService.setPrepareResult(null) // VPN already allowed
        val activity = launch()
        val binding = activity.mainBinding!!
        binding.layoutServer.performClick()
        assertEquals(ServerActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // Index 1 in the event picks the second server, de-2, which the row shows and
        // SELECTED_LOCATION_SERVER_INDEX stores.
        val location = LocationModel("Germany", "", listOf(ServerModel("de-1", cfg(1081)), ServerModel("de-2", cfg(1082))))
        // Published straight on RxBus, so ServerActivity itself does not run.
        RxBus.publish(PassServerDataEvent(location, 1))
        idle()
        assertEquals("Germany", binding.tvServerName.text.toString())
        assertEquals("de-2", binding.tvServerType.text.toString())
        assertEquals(1, Key.SELECTED_LOCATION_SERVER_INDEX.int)
        // The connect is delayed: nothing starts right after the pick, but after 1000 ms of looper
        // time the VPN starts with de-2.
        assertNull(shadowOf(app).nextStartedService)
        idle(1000)
        assertEquals(activity.getString(R.string.connecting), activity.status())
        val vpn = shadowOf(app).nextStartedService
        assertEquals(V2RayVpnService::class.java.name, vpn.component!!.className)
        assertEquals("de-2", ServerRepository.getServerConfig(vpn.getStringExtra(V2RayVpnService.EXTRA_GUID)!!)!!.remarks)
    }
}
