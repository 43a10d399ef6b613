/*
 * Robolectric tests that drive single screens of the app: the server picker, connecting,
 * connected, disconnecting and the second splash. Each test writes preference keys, builds the
 * activity, advances the paused main looper, then reads views, dialogs, toasts, started activities
 * and recorded broadcasts. Keys must be written before start(), because setup() takes the activity
 * all the way through resume at once. The helpers share the test application, so started
 * activities and broadcasts pile up on its shadow during a test. nextStartedActivity removes the
 * intent it returns, while sent() counts every matching broadcast so far.
 */
package com.selrabex.jimbo2023

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.material.tabs.TabLayout
import bus.PassServerDataEvent
import bus.RxBus
import com.selrabex.jimbo2023.app.ui.ConnectingActivity
import com.selrabex.jimbo2023.app.ui.DisConnectingActivity
import com.selrabex.jimbo2023.app.ui.connected.ConnectedActivity
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.ui.secondsplash.SecondSplashActivity
import com.selrabex.jimbo2023.app.ui.servers.ServerActivity
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences.Key
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * The application whose shadow records every broadcast and activity start that the screens
     * make.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Action of the broadcast the screens send to stop the connection; tests count it to see when,
     * and how often, a screen tears the connection down.
     */
    private val stop = "imevpnStopV2rayServiceAndDisconnectIntentFilter"
    /**
     * Moves the main looper clock on by ms and runs every task due by then; with the default 0,
     * only tasks that are already due run.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Builds the activity from the given intent, by default a plain one for that class, runs
     * setup() and returns the instance.
     */
    private fun <T : Activity> start(c: Class<T>, i: Intent = Intent(app, c)) = Robolectric.buildActivity(c, i).setup().get()
    /**
     * Broadcasts accumulate over a test, so comparing counts taken at two points shows what was
     * sent in between.
     */
    private fun sent(action: String) = shadowOf(app).broadcastIntents.filter { it.action == action }
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * The stored list has three operators. Empty has no countries and gets no tab, while Gamma
     * keeps its tab although Oslo has no servers. Picking the first row, Paris, publishes one
     * event with server index 0 and finishes the screen.
     */
    @Test
    fun serverTabsNameOperatorsWithCountriesAndPickPublishesLocation() {
        Key.OPERATORS_JSON.setString("""[{"name":"Alpha","countries":[{"name":"Paris","flagUrl":"","servers":[{"name":"p1","address":"{}"}]}]},
            {"name":"Empty","countries":[]},{"name":"Gamma","countries":[{"name":"Oslo","flagUrl":"","servers":[]}]}]""")
        val picked = mutableListOf<PassServerDataEvent>()
        // Subscribed before the screen starts so the event published by the click is caught;
        // disposed right after the click.
        val sub = RxBus.listen(PassServerDataEvent::class.java).subscribe { picked += it }
        val screen = start(ServerActivity::class.java)
        // Runs 100 ms of posted work so the list has laid out and bound row 0 before it is looked
        // up.
        idle(100)
        val tabs = screen.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("Alpha", "Gamma"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        val row = screen.findViewById<RecyclerView>(R.id.locationList).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Paris", row.findViewById<TextView>(R.id.locationName).text.toString())
        row.performClick()
        sub.dispose()
        assertEquals("Paris", picked.single().location.name)
        assertEquals(0, picked.single().serverIndex)
        assertTrue(screen.isFinishing)
    }

    /**
     * Runs twice, once with no stored list and once with JSON cut off mid-object. Both must show
     * the blocking dialog and hide the pager; on confirm, both must open the stored store link in
     * an ACTION_VIEW intent and finish.
     */
    @Test
    fun serverWithoutOrWithBrokenListBlocksAndConfirmOpensStore() {
        Key.GOOGLE_PLAY_LINK.setString("https://store.test/app")
        for (json in listOf(null, "[{\"name\":")) {
            Key.OPERATORS_JSON.setString(json)
            val screen = start(ServerActivity::class.java)
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            assertEquals(View.GONE, screen.findViewById<View>(R.id.pager).visibility)
            dialog.findViewById<View>(R.id.buttonConfirm).performClick()
            // nextStartedActivity removes the intent it returns, so the second pass reads its own
            // store intent.
            val store = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, store.action)
            assertEquals("https://store.test/app", store.dataString)
            assertTrue(screen.isFinishing)
        }
    }

    /**
     * Sends the answer as an app broadcast with key 61 and the given content, then runs the
     * receiver at once. The tests use "-1" as a failed answer and "120" as a result the screen
     * shows in its ping toast.
     */
    private fun answerPing(content: String) {
        app.sendBroadcast(Intent("vpn.imevpn.vpnable.gem.action.activity").setPackage(app.packageName)
            .putExtra("key", 61).putExtra("content", content))
        idle()
    }

    /**
     * Turns on LOAD_ADS_BY_VPN and CONNECTION_PING and starts the connecting screen with a
     * "Config" extra of "{}"; with pinging on, the screen sends its first ping request while
     * starting.
     */
    private fun startConnecting(): ConnectingActivity {
        Key.LOAD_ADS_BY_VPN.setBoolean(true)
        Key.CONNECTION_PING.setBoolean(true)
        return start(ConnectingActivity::class.java, Intent(app, ConnectingActivity::class.java).putExtra("Config", "{}"))
    }

    @Test
    fun connectingPingFailureRetriesFourTimesThenCannotConnect() {
        val screen = startConnecting()
        // A lambda, so each call recounts the key 6 requests sent on the service action so far.
        val pings = { sent("vpn.imevpn.vpnable.gem.action.service").count { it.getIntExtra("key", 0) == 6 } }
        assertEquals(1, pings())
        repeat(4) { answerPing("-1") }
        assertEquals(5, pings())
        assertEquals(app.getString(R.string.app_connecting), text(screen, R.id.statusText))
        answerPing("-1")
        assertEquals(5, pings())
        assertEquals(app.getString(R.string.app_notconnected), text(screen, R.id.statusText))
        assertEquals(app.getString(R.string.cannot_connect, "-1"), text(screen, R.id.connectionTextView))
        assertEquals(app.getString(R.string.connect), text(screen, R.id.connectButton))
        assertEquals(View.GONE, screen.findViewById<View>(R.id.closeButton).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.errorImage).visibility)
        assertEquals(1, sent(stop).size)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun connectingPingAnswerToastsThenIdlesAndCountsForcedUpdate() {
        Key.CONNECT_DELAY.setInt(3)
        Key.APP_VERSION.setFloat(105f)
        Key.FORCE_UPDATE.setBoolean(true)
        val screen = startConnecting()
        answerPing("120")
        assertEquals(app.getString(R.string.connection_ping, 120L), ShadowToast.getTextOfLatestToast())
        idle(2000)
        assertEquals(1, Key.FORCE_LIMIT.getInt())
        assertFalse(screen.isFinishing)
        idle(1000)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.idleLayout).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.closeButton).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.progressBar).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.statusText).visibility)
        // Closed before the delay runs out: the delayed idle layout leaves the gone screen alone.
        Robolectric.buildActivity(ConnectingActivity::class.java).setup().pause().stop().destroy()
        idle(3000)
        // A shown connect ad covers the screen: that pause does not stop the connection.
        val covered = Robolectric.buildActivity(ConnectingActivity::class.java).setup()
        // An ad whose show() does nothing and never calls back, so after the connect click the
        // screen stays in its ad-showing state.
        covered.get().interstitialAd = object : InterstitialAd() {
            override var fullScreenContentCallback: FullScreenContentCallback? = null
            override fun show(activity: Activity) {}
        }
        covered.get().findViewById<View>(R.id.connectButton).performClick()
        idle(1000)
        // The count is taken just before pause(), so the assert only sees broadcasts that the
        // pause itself would send.
        val stops = sent(stop).size
        covered.pause()
        assertEquals(stops, sent(stop).size)
    }

    @Test
    fun connectedShowsNameSharesStoreLinkAndCloses() {
        Key.GOOGLE_PLAY_LINK.setString("https://store.test/app")
        val screen = start(ConnectedActivity::class.java, Intent(app, ConnectedActivity::class.java)
            .putExtra("flag", "http://127.0.0.1:9/fr.png").putExtra("name", "Paris"))
        assertEquals("Paris", text(screen, R.id.connectedName))
        screen.findViewById<View>(R.id.buttonShare).performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // getParcelableExtra(String) is deprecated from API 33, hence the suppression.
        @Suppress("DEPRECATION") val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("\nhttps://store.test/app"))
        assertFalse(screen.isFinishing)
        screen.findViewById<View>(R.id.buttonClose).performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun disconnectingStopsThenAfterFailedAdConfirmFinishes() {
        Key.REW_INT_DIS_ACTIVE.setBoolean(true)
        Key.REWARD_INTERSTITIAL_DIS_CONNECT_AD_UNIT.setString("rewarded-unit")
        val screen = start(DisConnectingActivity::class.java)
        assertEquals(1, sent(stop).size)
        idle(1900)
        assertEquals(null, ShadowDialog.getLatestDialog())
        idle(200)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.app_notconnected), text(screen, R.id.statusText))
        dialog.findViewById<View>(R.id.buttonConfirm).performClick()
        assertFalse(dialog.isShowing)
        assertEquals(2, sent(stop).size)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun disconnectingPlainAdFailureShowsDialogButNotAfterLeaving() {
        Key.INT_DIS_ACTIVE.setBoolean(true)
        Key.INTERSTITIAL_DISCONNECT_AD_UNIT.setString("plain-unit")
        start(DisConnectingActivity::class.java)
        idle(2100)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        // Clears the latest dialog so the null check only sees dialogs from the second screen.
        ShadowDialog.reset()
        start(DisConnectingActivity::class.java).finish()
        idle(2100)
        assertEquals(null, ShadowDialog.getLatestDialog())
    }

    @Test
    fun secondSplashHandsOverToMain() {
        Key.SMART_ACTIVE.setBoolean(true)
        val screen = start(SecondSplashActivity::class.java)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertFalse(Key.SMART_ACTIVE.getBoolean())
        assertTrue(screen.isFinishing)
    }
}
