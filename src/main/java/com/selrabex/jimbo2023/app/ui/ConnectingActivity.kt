/*
 * Runs the screen shown while a connection is being set up, and chooses among three paths in
 * onCreate from preference keys. When LOAD_ADS_BY_VPN is false, an interstitial ad loads at once
 * if a network transport exists. When LOAD_ADS_BY_VPN is true and CONNECTION_PING is false,
 * checkNetworkForAd runs. When both are true, message 6 is sent through DeviceIdStore and
 * msgReceiver waits for a delay reply. Most outcomes end in finishAfterLimit, which either
 * finishes the activity or only counts the attempt. The connected and navigating flags decide
 * whether onPause broadcasts a stop, and destroyed keeps late callbacks away from the cleared
 * binding.
 */
package com.selrabex.jimbo2023.app.ui

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout

import storage.AppContainer

import service.DeviceIdStore

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.firebase.analytics.FirebaseAnalytics
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.App
import com.selrabex.jimbo2023.app.ui.cv.ButtonRegular
import com.selrabex.jimbo2023.app.ui.cv.TextViewExtraBold
import com.selrabex.jimbo2023.app.ui.cv.TextViewRegular
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences.Key

import logging.ErrorLogger

import databinding.ConnectingBinding

import appcontext.AppContextHolder

import ui.ads.InterstitialCallback

import compat.ReceiverCompat

import java.util.Locale

class ConnectingActivity : Hilt_ConnectingActivity(), OnUserEarnedRewardListener {

    /**
     * Set in onCreate and set to null in onDestroy; every access uses !!, so code that can run
     * late either checks destroyed first or sits inside a try/catch that only logs.
     */
    private var binding: ConnectingBinding? = null
    private val logTag: String = "ConnectingActivity"
    /**
     * connected is set to true before an ad is shown, after a failed ad load on the non-VPN path,
     * and when a measured delay passes; onPause reads it with navigating to decide whether to stop
     * the connection.
     */
    var connected = false
    var navigating = false
    /**
     * Counts how many times the delay request was sent again after a reply of -1 or 0; the
     * receiver stops resending once this reaches 4.
     */
    private var measureRetries = 0
    private var destroyed = false
    /**
     * Stops a second success reply from showing another toast and scheduling another delayed
     * finishAfterLimit.
     */
    private var pingToastShown = false
    var interstitialAd: InterstitialAd? = null
    private var errorShown = false
    private var networkChecked = false
    private val adTag = "ConnectingActivity"
    private var connectionText: String? = null
    private var cannotConnect = false
    /**
     * Holds the last delay parsed from the receiver and stays 0 until one arrives;
     * handleMeasuredPing treats 0 as a pass.
     */
    private var pingDelay: Long = 0

    /**
     * Before super is called, sets App.language as the JVM default locale and wraps the context in
     * a configuration with that locale, so this activity's resources resolve in that language; a
     * null newBase or configuration is passed on unchanged.
     */
    override fun attachBaseContext(newBase: Context?) {
        var context = newBase
        val language = App.language
        val locale = Locale(language)
        Locale.setDefault(locale)
        context?.resources?.configuration?.let {
            it.setLocale(locale)
            context = context?.createConfigurationContext(it) ?: context
        }
        super.attachBaseContext(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        var processName: String? = null

        super.onCreate(savedInstanceState)

        // On API 28 and up, WebView cannot share one data directory across processes. The current
        // process name is found by matching its pid, and a secondary process gets its own
        // directory suffix; the main package process keeps the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val processes = am.runningAppProcesses
            var pid = android.os.Process.myPid()
            for (info in processes) {
                if (info.pid == pid) {
                    processName = info.processName
                    break
                }
            }
            if (packageName != processName && processName != null) {
                WebView.setDataDirectorySuffix(processName)
            }
        }
        try {
            binding = ConnectingBinding.inflate(layoutInflater)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // The close and connect buttons start hidden; a later result such as
            // showConnectionReady, showCannotConnect or showIdleLayout decides which ones appear.
            setContentView(binding!!.rootLayout as LinearLayoutCompat)

            (binding!!.closeButton as ImageButton).visibility = View.INVISIBLE

            (binding!!.connectButton as ButtonRegular).visibility = View.INVISIBLE
            try {
                // Orientation stays unspecified on API 26 exactly and is portrait everywhere else;
                // a failure here is only logged, so setup continues.
                requestedOrientation = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                    ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                } else {
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            } catch (e: Exception) {
                ErrorLogger.logError(logTag, "OnCreate", e, "")
            }

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // On API 33 and up, registration goes through ReceiverCompat. The receiver
                    // is unregistered in onDestroy.
                    ReceiverCompat.register(this, msgReceiver, IntentFilter("vpn.imevpn.vpnable.gem.action.activity"))
                } else {
                    // Below API 33 the receiver is registered directly; it reacts only to intents
                    // whose int extra "key" is 61.
                    registerReceiver(msgReceiver, IntentFilter("vpn.imevpn.vpnable.gem.action.activity"))
                }
                // Marks the app as in the foreground; onResume repeats this each time the screen
                // returns.
                AppContainer.setInForeground(true)
                destroyed = false
                pingToastShown = false
                if (intent.hasExtra("Config")) {
                    intent.getStringExtra("Config")!!
                }
                (binding!!.statusText as TextViewExtraBold).text = this.resources.getString(R.string.app_connecting)
            } catch (e: Exception) { ErrorLogger.logError(logTag, "onCreate", e, "") }
        } catch (e: Exception) {
            ErrorLogger.logError(logTag, "onCreate", e, "")
        }

        (binding!!.connectButton as ButtonRegular).setOnClickListener {
            // The click waits 1000 ms and then calls showInterstitialAd, so a click does nothing
            // if no ad has loaded by then.
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({
                showInterstitialAd()
            }, 1000)
        }

        (binding!!.secondaryButton as ButtonRegular).setOnClickListener {
            finish()
        }

        (binding!!.closeButton as ImageButton).setOnClickListener {
            finish()
        }
        // Branch choice, for example: LOAD_ADS_BY_VPN=false loads an ad now; LOAD_ADS_BY_VPN=true
        // with CONNECTION_PING=false calls checkNetworkForAd; both true sends message 6, and the
        // flow continues in msgReceiver.
        if (!Key.LOAD_ADS_BY_VPN.getBoolean()) {
            val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

            val network = connectivityManager.activeNetwork
            if (network != null) {
                // True only when the active network reports a cellular, Wi‑Fi or VPN transport.
                // Null capabilities or an exception give false, and then nothing is loaded; the
                // screen stays in the connecting state until the CONNECT_DELAY timer fires or the
                // user leaves.
                val hasNetwork: Boolean =
                    try {
                        val capabilities = connectivityManager.getNetworkCapabilities(network)
                        capabilities?.let {
                            return@let it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || it.hasTransport(
                                NetworkCapabilities.TRANSPORT_WIFI
                            ) || it.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        } ?: false
                    } catch (e: Exception) {
                        false
                    }
                if (hasNetwork) {
                    // An ad is requested only when INT_CON_ACTIVE is set and an ad unit id is
                    // stored; otherwise showConnectionReady updates the screen without an ad.
                    if (Key.INT_CON_ACTIVE.getBoolean() && Key.INTERSTITIAL_CONNECT_AD_UNIT.getString() != null) {
                        try {
                            val unitId: String = Key.INTERSTITIAL_CONNECT_AD_UNIT.getString()!!
                            val adRequest = AdManagerAdRequest.Builder().build()

                            InterstitialAd.load(this, unitId, adRequest, object : InterstitialAdLoadCallback() {
                                override fun onAdLoaded(ad: InterstitialAd) {
                                    interstitialAd = ad
                                    // This path passes 1 as the callback's second argument, and
                                    // loadInterstitialAdWithVpn passes 0.
                                    ad.fullScreenContentCallback = InterstitialCallback(this@ConnectingActivity, 1)
                                    // Loading finishes asynchronously and may complete after
                                    // onDestroy, so the ad is shown only while the activity still
                                    // exists.
                                    if (!destroyed) {
                                        showInterstitialAd()
                                    }
                                }

                                override fun onAdFailedToLoad(adError: LoadAdError) {
                                    interstitialAd = null
                                    if (!destroyed){
                                        // If the ad fails to load, connecting goes on as after a
                                        // failed show: the VPN is not running yet on this path.
                                        connected = true
                                        // After broadcasting the connect action, finishAfterLimit
                                        // closes the screen or counts the attempt.
                                        sendBroadcast(Intent("imevpnconnectV2rayBroadCastIntentFilter"))
                                        finishAfterLimit()
                                    }
                                }
                            })
                            // The analytics event is logged when the load is requested, not when
                            // it succeeds; "WithOutVPN" separates it from the "ByVPN" event logged
                            // by loadInterstitialAdWithVpn.
                            val bundle = Bundle()
                            bundle.putString("label", "Interstitial")
                            bundle.putString("detail", "WithOutVPN")
                            FirebaseAnalytics.getInstance(AppContextHolder.context).logEvent("IntConReqLoad104.0", bundle)
                        } catch (e: Exception) {
                            ErrorLogger.logError(logTag, "loadInterstitialConnectWithoutVPN", e, "")
                        }
                    } else {
                        showConnectionReady()
                        Log.d("TCC", "1")
                    }
                }
            }
            (binding!!.adContainer as FrameLayout).visibility = View.GONE
        } else if (!Key.CONNECTION_PING.getBoolean()) {
            checkNetworkForAd()
        } else {
            DeviceIdStore.sendMessage(this, 6)
        }
        // CONNECT_DELAY is in seconds and becomes milliseconds; for example, 5 schedules
        // showIdleLayout after 5000 ms. The timer is never cancelled, so showIdleLayout checks
        // destroyed itself.
        if (Key.CONNECT_DELAY.getInt() > 0) {
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed(
                {
                    showIdleLayout()
                },
                (Key.CONNECT_DELAY.getInt() * 1000).toLong()
            )
        }
    }

    override fun onUserEarnedReward(rewardItem: RewardItem) {}

    override fun onDestroy() {
        // binding and interstitialAd are cleared first so that nothing runs against this
        // activity's views or ad afterwards.
        binding = null
        interstitialAd = null
        // destroyed stops ad callbacks, checkNetworkForAd and showIdleLayout from touching the
        // cleared binding.
        destroyed = true
        unregisterReceiver(msgReceiver)
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Any pause before a path has set connected, while navigating is false, broadcasts the
        // stop action and then calls finishAfterLimit.
        if (!connected && !navigating) {
            Log.d("CODY", "2")
            sendBroadcast(Intent("imevpnStopV2rayServiceAndDisconnectIntentFilter"))
            finishAfterLimit()
        }
    }

    override fun onResume() {
        super.onResume()
        AppContainer.setInForeground(true)
    }

    private val msgReceiver: BroadcastReceiver = object : BroadcastReceiver() {

        @SuppressLint("SetTextI18n")
        override fun onReceive(context: Context?, intent: Intent?) {
            // An intent without the "key" extra reads as 0 and is ignored.
            val key = intent?.getIntExtra("key", 0) ?: 0
            // 61: the service reports the measured delay of the connection
            if (key == 61) {
                binding!!
                try {
                    Log.e("mMsgReceiver", "ConnectingActivity MSG_MEASURE_DELAY_SUCCESS : ${intent?.getStringExtra("content")}")
                    // The "content" extra must be a decimal number; if it is missing or not
                    // numeric, an exception is thrown and only logged, and the screen keeps its
                    // current state.
                    pingDelay = intent!!.getStringExtra("content")!!.toLong()

                    // A reply of -1 or 0 resends message 6 while measureRetries is 0 to 3, so at
                    // most four resends happen. On the fifth bad reply, -1 falls through to
                    // showCannotConnect and 0 passes as a delay under 8000.
                    if (pingDelay == -1L || pingDelay.toInt() == 0) {
                        if (measureRetries < 4) {
                            DeviceIdStore.sendMessage(this@ConnectingActivity, 6)
                            measureRetries++
                            return
                        }
                    }

                    // For example, 350 passes: a toast shows the value and, if CONNECTION_PING is
                    // set, finishAfterLimit runs 2000 ms later. A value of 8000 or more, or -1,
                    // goes to showCannotConnect.
                    if (pingDelay != -1L && pingDelay < 8000) {
                        if (pingToastShown) return
                        pingToastShown = true
                        connectionText = getString(R.string.connection_ping, pingDelay)

                        Toast.makeText(this@ConnectingActivity, connectionText, Toast.LENGTH_LONG).show()
                        if (Key.CONNECTION_PING.getBoolean()) {
                            val handler = Handler(Looper.getMainLooper())
                            handler.postDelayed({
                                finishAfterLimit()
                            }, 2000)
                        }
                    } else {
                        showCannotConnect()
                    }
                } catch (e: Exception) { ErrorLogger.logError("ConnectingActivity", "mMsgReceiver", e, "") }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun showCannotConnect() {
        try {
            // The message takes pingDelay as text, for example "-1" after the retries run out.
            connectionText = getString(R.string.cannot_connect, pingDelay.toString())
            // With AUTO_CONNECT set, the button reads "reconnect" and the screen finishes after
            // 1500 ms without a stop broadcast; otherwise the button reads "connect", the stop
            // action is broadcast, and finishAfterLimit runs at once.
            if (Key.AUTO_CONNECT.getBoolean()) {
                binding!!.connectButton.text = getString(R.string.reconnect)
            } else {
                binding!!.connectButton.text = getString(R.string.connect)
            }
            binding!!.closeButton.visibility = View.GONE
            binding!!.connectButton.setTextColor(Color.RED)
            binding!!.statusText.text = getString(R.string.app_notconnected)
            binding!!.errorImage.visibility = View.VISIBLE
            binding!!.progressBar.visibility = View.GONE
            cannotConnect = true
            binding!!.connectionTextView.visibility = View.VISIBLE
            binding!!.connectionTextView.text = connectionText
            if (Key.AUTO_CONNECT.getBoolean()) {
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    finishAfterLimit()
                }, 1500)
            } else {
                Log.d("CODY", "1")
                sendBroadcast(Intent("imevpnStopV2rayServiceAndDisconnectIntentFilter"))
                finishAfterLimit()
            }
        } catch (e: Exception) {
            ErrorLogger.logError("ConnectingActivity", "changeUIstateToCannotConnect", e, "")
        }
    }

    // While a newer version is forced, the attempt is counted instead of closing the screen.
    fun finishAfterLimit() {
        // Compares the literal 104.0 with AppContainer.getAppVersion() and needs the force-update
        // flag to equal true. In that case finish is skipped and FORCE_LIMIT goes up by one per
        // call (0 becomes 1, 3 becomes 4), so the screen stays open.
        if ("104.0".toFloat() < AppContainer.getAppVersion() && AppContainer.getForceUpdate() == true) {
            if (Key.FORCE_LIMIT.getInt() == 0) {
                Key.FORCE_LIMIT.setInt(1)
            } else {
                val i = Key.FORCE_LIMIT.getInt()
                Key.FORCE_LIMIT.setInt(i + 1)
            }
            return
        } else {
            finish()
        }
    }

    private fun handleMeasuredPing() {
        // The limit here includes 8000, while the receiver needs less than 8000. If no delay reply
        // arrived, pingDelay is still 0 and passes.
        if (pingDelay <= 8000) {
            connected = true
            // The connected broadcast is sent only when this activity is on top of the task, but
            // finishAfterLimit runs either way.
            if (isTopActivity()) {
                sendBroadcast(Intent("imevpnchangeUiStateToConnectedBroadCastIntentFilter"))
            }
            finishAfterLimit()
        } else {
            showCannotConnect()
        }
    }

    /**
     * Callers check that the ad unit id is not null before calling, so the !! holds. If the load
     * fails, handleMeasuredPing decides the result instead. If it succeeds, showInterstitialAd
     * takes over and the delay check is not made on this path.
     */
    private fun loadInterstitialAdWithVpn() {
        try {
            val unitId = Key.INTERSTITIAL_CONNECT_AD_UNIT.getString()
            val adRequest = AdManagerAdRequest.Builder().build()

            InterstitialAd.load(this, unitId!!, adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    interstitialAd = ad
                    ad.fullScreenContentCallback = InterstitialCallback(this@ConnectingActivity, 0)
                    if (!destroyed) {
                        showInterstitialAd()
                    }
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    interstitialAd = null
                    if (!destroyed) {
                        handleMeasuredPing()
                    }
                }
            })
            val bundle = Bundle()
            bundle.putString("label", "Interstitial")
            bundle.putString("detail", "ByVPN")
            FirebaseAnalytics.getInstance(AppContextHolder.context).logEvent("IntConReqLoad104.0", bundle)
        } catch (e: Exception) {
            ErrorLogger.logError(logTag, "loadInterstitialConnectByVPN", e, "")
        }
    }

    /**
     * Reads only the top entry of getRunningTasks(1) and compares its class name with this class;
     * an empty list or a null top activity gives false.
     */
    fun isTopActivity(): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val tasks = manager.getRunningTasks(1)
        if (tasks.isNotEmpty()) {
            val componentInfo = tasks[0].topActivity
            return componentInfo?.className == this@ConnectingActivity.javaClass.name
        }
        return false
    }

    private fun showInterstitialAd() {
        // Does nothing until an ad has loaded. The 1000 ms finish is scheduled only when
        // CLICK_TO_CON is false and ads load through the VPN; this calls finish directly and does
        // not go through finishAfterLimit.
        if (interstitialAd != null) {
            // The ad covers this screen; connected keeps onPause from stopping the connection.
            connected = true
            interstitialAd?.show(this)
            if (!Key.CLICK_TO_CON.getBoolean() && Key.LOAD_ADS_BY_VPN.getBoolean()) {
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    finish()
                }, 1000)
            }
        }
    }

    /**
     * Returns at once once destroyed is set, and then hides the ad container. Any exception is
     * only printed, so a failure leaves the screen as it was.
     */
    private fun checkNetworkForAd() {
        try {
            if (destroyed) return
            (binding!!.adContainer as FrameLayout).visibility = View.GONE
            val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val network = connectivityManager.activeNetwork
            var hasNetwork = false
            if (network != null) {
                hasNetwork =
                    try {
                        val capabilities = connectivityManager.getNetworkCapabilities(network)
                        capabilities?.let {
                            return@let it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || it.hasTransport(
                                NetworkCapabilities.TRANSPORT_WIFI
                            ) || it.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        } ?: false
                    } catch (e: Exception) {
                        false
                    }
            }

            if (hasNetwork) {
                // Nothing more happens when CONNECTION_STATUS is true, and the screen then waits
                // for the idle timer or the user.
                if(!(Key.CONNECTION_STATUS.getBoolean())){
                    if(Key.INT_CON_ACTIVE.getBoolean() && Key.INTERSTITIAL_CONNECT_AD_UNIT.getString() != null){
                        loadInterstitialAdWithVpn()
                    }else{
                        handleMeasuredPing()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * networkChecked is set before the checks. With no active network, null capabilities or an
     * exception from the capability lookup, the method returns without changing the screen.
     */
    private fun showConnectionReady() {
        networkChecked = true
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return
        val hasTransport = try {
            val capabilities = connectivityManager.getNetworkCapabilities(network)
            capabilities?.let {
                return@let it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || it.hasTransport(
                    NetworkCapabilities.TRANSPORT_WIFI) || it.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            } ?: false
        } catch (e: Exception) {
            return
        }
        if (hasTransport) {
            val statusText = resources.getString(R.string.app_free_con)
            (binding!!.statusText as TextViewExtraBold).text = statusText
            (binding!!.progressBar as ProgressBar).visibility = View.GONE

            // When CLICK_TO_CON is false, connected is set and the button hidden before
            // showInterstitialAd runs, and that call does nothing unless an ad is already loaded.
            // When CLICK_TO_CON is true, the button is shown and its click shows the ad after a
            // delay.
            if (!Key.CLICK_TO_CON.getBoolean()) {
                connected = true
                (binding!!.connectButton as ButtonRegular).visibility = View.GONE
                showInterstitialAd()
            } else {
                (binding!!.connectButton as ButtonRegular).visibility = View.VISIBLE
            }

            (binding!!.connectButton as ButtonRegular).setTextColor(Color.GREEN)
            (binding!!.closeButton as ImageButton).visibility = View.VISIBLE
            // connectionText is set only by the delay receiver or by showCannotConnect; while it
            // is null, the connection text view keeps its earlier visibility.
            connectionText?.let {
                (binding!!.connectionTextView as TextViewRegular).visibility = View.VISIBLE
                (binding!!.connectionTextView as TextViewRegular).text = it
            }
        }
    }

    /**
     * Called from the CONNECT_DELAY timer whatever the earlier result was. It hides the status,
     * progress, error and connect views and shows the idle views and the close button.
     */
    fun showIdleLayout() {
        if (destroyed) return
        errorShown = true
        (binding!!.closeButton as ImageButton).visibility = View.VISIBLE
        (binding!!.progressBar as ProgressBar).visibility = View.GONE
        (binding!!.idleTitle as TextViewExtraBold).visibility = View.VISIBLE
        (binding!!.errorImage as ImageView).visibility = View.GONE
        (binding!!.statusText as TextViewExtraBold).visibility = View.GONE
        (binding!!.connectionTextView as TextViewRegular).visibility = View.GONE
        (binding!!.connectButton as ButtonRegular).visibility = View.GONE
        (binding!!.idleLayout as ConstraintLayout).visibility = View.VISIBLE
        (binding!!.idleImage as ImageView).visibility = View.VISIBLE
    }
}
