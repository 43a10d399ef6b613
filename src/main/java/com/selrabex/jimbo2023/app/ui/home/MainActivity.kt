package com.selrabex.jimbo2023.app.ui.home

import adstate.AdLoadState
import android.Manifest
import android.app.ActivityManager
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.ui.menu.AlternateRateListener
import app.ui.menu.BusConsumer
import app.ui.menu.BusEventHandler
import app.ui.menu.CopyAssetsTask
import app.ui.menu.DialogActionListener
import app.ui.menu.FetchServersTask
import app.ui.menu.InterstitialLoadCallback
import app.ui.menu.MainActivityDelayedTask
import app.ui.menu.MainActivityRunnable
import app.ui.menu.MainClickListener
import app.ui.menu.MainResultListener
import app.ui.menu.MenuAdapter
import app.ui.menu.MenuTouchListener
import app.ui.menu.RateUsListener
import app.ui.menu.RefreshAppDataTask
import app.ui.menu.StateChangeHandler
import app.ui.menu.StateObserver
import binding.ActivityMainBinding
import binding.DisconnectDialogBinding
import bus.DismissedSmartAdEvent
import bus.PassServerDataEvent
import bus.RxBus
import bus.StartAutoConnectProcessEvent
import bus.StartTimeRewardProcessEvent
import bus.StopProxyServiceEvent
import coil.load
import com.bumptech.glide.Glide
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.App
import com.selrabex.jimbo2023.app.dto.LocationModel
import com.selrabex.jimbo2023.app.services.ConnectionTimerService
import com.selrabex.jimbo2023.app.ui.ConnectingActivity
import com.selrabex.jimbo2023.app.ui.connected.ConnectedActivity
import com.selrabex.jimbo2023.app.ui.cv.ButtonRegular
import com.selrabex.jimbo2023.app.ui.cv.TextViewBold
import com.selrabex.jimbo2023.app.ui.cv.TextViewRegular
import com.selrabex.jimbo2023.app.utils.ConnectivityReceiver
import com.selrabex.jimbo2023.app.v2ray.service.V2RayServiceManager
import com.selrabex.jimbo2023.app.v2ray.service.V2RayVpnService
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences
import compat.ReceiverCompat
import adstate.SmartAd
import appcontext.AppContextHolder
import dagger.hilt.android.AndroidEntryPoint
import dialogs.InfoDialogBinding
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import util.ConnectionHelper
import logging.ErrorLogger
import mapper.SettingsMapper
import network.ConnectivityListener
import popup.PopupDialog
import entity.AppData
import reward.RewardDialogBinding
import rxdispose.DisposeUtils
import rxobserver.EventObserver
import service.DeviceIdStore
import com.selrabex.jimbo2023.app.model.MenuItemData
import settingscache.SettingsSnapshot
import storage.AppContainer
import com.selrabex.jimbo2023.app.ui.common.ActivityHolder
import ui.ads.DialogDismissListener
import ui.ads.RewardedLoadListener
import ui.share.FlagLoadListener
import ui.share.ProxyAuthenticator
import com.selrabex.jimbo2023.app.v2ray.repository.ServerRepository
import java.util.Locale

@AndroidEntryPoint
class MainActivity : Hilt_MainActivity(), OnUserEarnedRewardListener, ConnectivityListener {
    val logTag = "MainActivity"
    /**
     * Lazily created by the Hilt-aware viewModels delegate. It supplies isRunning, connectionState
     * and its own mMsgReceiver, and it persists settings through saveSettings.
     */
    val mainViewModel: MainViewModel by viewModels()
    /**
     * Registered in registerReceivers for CONNECTIVITY_ACTION. onResume points its static callback
     * at this activity, because the class implements ConnectivityListener.
     */
    val connectivityReceiver = ConnectivityReceiver()
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Handles the "vpn.imevpn.vpnable.gem.action.activity" broadcast, which onCreate registers and
     * onDestroy unregisters. Only key values 9994 and 61 are acted on. Any other key, or a null
     * intent (key becomes null), falls through both branches and does nothing.
     */
    val mMsgReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // getIntExtra returns 0 when the extra is absent, so a broadcast without "key" is
            // ignored.
            val key = intent?.getIntExtra("key", 0)
            if (key == 9994) {
                changeUiStateToDisconnected()
                Handler(Looper.getMainLooper()).postDelayed(MainActivityDelayedTask(this@MainActivity, 10), 1500L)
            } else if (key == 61) {
                val dialog = interstitialLoadingDialog
                // When the interstitial loading dialog exists but is hidden, the reply is dropped.
                // When that dialog is null, the reply is still processed.
                if (dialog != null && !dialog.isShowing) return
                Log.e("mMsgReceiver", "MainActivity MSG_MEASURE_DELAY_SUCCESS : " + intent!!.getStringExtra("content"))
                // Expects "content" to be a decimal integer string in milliseconds. A missing
                // value fails the !! and non-digits fail toLong, and neither is caught here.
                val delay = intent.getStringExtra("content")!!.toLong()

                // Stored before any branching, so onConnectionTimeout sees the latest value,
                // including a failed -1 or 0.
                lastPingDelay = delay

                // A failed measurement (-1 or 0) is repeated up to four times
                if ((delay == -1L || delay.toInt() == 0) && pingRetryCount < 4) {
                    DeviceIdStore.sendMessage(this@MainActivity, 6)
                    pingRetryCount++
                    return
                }
                // After the four retries are used up, -1 goes to showConnectionFailed, while 0
                // passes this test and shows the alert toast with 0. For example, 350 shows the
                // toast, and 8000 or more fails.
                if (delay != -1L && delay < 8000L) {
                    // pingAlertShown is only ever set to true here, so the toast and the follow-up
                    // task run at most once for each activity instance.
                    if (pingAlertShown) return
                    pingAlertShown = true
                    val message = getString(R.string.gray_alert, delay)
                    Toast.makeText(this@MainActivity, message, Toast.LENGTH_LONG).show()

                    // The 2 s delayed task with code 11 is posted only when CONNECTION_PING is on,
                    // which is the same setting that made showIntConnectLoadingDialog request the
                    // measurement.
                    if (AppPreferences.Key.CONNECTION_PING.boolean) {
                        Handler(Looper.getMainLooper()).postDelayed(MainActivityDelayedTask(this@MainActivity, 11), 2000L)
                    }
                } else {
                    showConnectionFailed()
                }
            }
        }
    }

    /**
     * Main-looper handler that holds the single pending connect timeout.
     * changeUiStateToDisconnected and onStop remove connectTimeoutRunnable from it and set that
     * runnable to null.
     */
    val connectTimeoutHandler = Handler(Looper.getMainLooper())
    /**
     * Non-null only while a connect timeout is scheduled by showIntConnectLoadingDialog.
     */
    var connectTimeoutRunnable: MainActivityRunnable? = null
    /**
     * When non-null and hidden, it blocks delay replies in mMsgReceiver. onStop and onDestroy
     * dismiss it and set it to null.
     */
    var interstitialLoadingDialog: Dialog? = null
    var connectInterstitialAd: InterstitialAd? = null
    var disconnectInterstitialAd: InterstitialAd? = null
    var rewardedInterstitialAd: RewardedInterstitialAd? = null
    var adLoadState: AdLoadState? = null

    lateinit var adapter: MenuAdapter

    /**
     * Index into selectedLocation.servers that changeUiStateToConnecting reads to pick the
     * "Config" address passed to ConnectingActivity.
     */
    var selectedServerIndex = 0
    /**
     * Cleared in changeUiStateToDisconnected and restored from SELECTED_LOCATION in onCreate.
     * changeUiStateToConnected only requests measurement 6 while this is non-null.
     */
    var selectedLocation: LocationModel? = null
    /**
     * Used only when AUTO_CONNECT is on, as a fallback after selectedDefaultServer, to put the
     * flag and name extras on ConnectedActivity.
     */
    var selectedRandomLocation: LocationModel? = null

    /**
     * Last delay in milliseconds reported through key 61. It starts at 0, so onConnectionTimeout's
     * 8000 ms test passes when no reply has arrived yet.
     */
    var lastPingDelay = 0L
    /**
     * Counts re-sent measurements after a -1 or 0 reply. It is capped at four by the check in
     * mMsgReceiver.
     */
    var pingRetryCount = 0
    var pingAlertShown = false

    var selectedDefaultServer: LocationModel? = null

    lateinit var connectingAnimation: Animation

    /**
     * Set only in changeUiStateToConnecting and cleared by both other state changes. onStop uses
     * it to tell an in-progress connection apart.
     */
    var isOnConnectingState = false
    /**
     * True only between changeUiStateToConnected and the next connecting or disconnected change.
     */
    var isOnConnectedState = false
    /**
     * Set when the connected state is entered and cleared on disconnect. In onStop it blocks the
     * immediate finish and selects the delayed-finish branch.
     */
    var resumeAfterOnStop = false
    /**
     * Read in onStop, where true blocks the immediate finish. It is reset there just before
     * finish().
     */
    var isSmartAdDismissed = false

    /**
     * Each of these five observers is assigned in subscribeBus and disposed in onDestroy, so
     * onDestroy needs subscribeBus to have run first.
     */
    lateinit var passServerDataDisposable: EventObserver
    lateinit var stopProxyServiceDisposable: EventObserver
    lateinit var startAutoConnectProcessDisposable: EventObserver
    lateinit var dismissedSmartAdDisposable: EventObserver
    lateinit var startTimeRewardProcessDisposable: EventObserver

    lateinit var timerServiceIntent: Intent
    /**
     * Seconds of connection time from the latest timer broadcast. resetTimer sets it back to 0.
     */
    var elapsedSeconds = 0
    var updateServerDialog: PopupDialog? = null
    var rewardDialog: PopupDialog? = null
    var updateServerDialogBinding: InfoDialogBinding? = null
    var rewardDialogBinding: RewardDialogBinding? = null
    var pendingRetryCount = 0
    var isRateUsAlternate = false

    var disconnectDialog: Dialog? = null
    lateinit var rDisconnectDialogNewBinding: DisconnectDialogBinding

    /**
     * Shared by showIntConnectLoadingDialog, showConnectionFailed, onConnectionTimeout and onStop.
     * Each of these checks isShowing before acting, so a stale or dismissed dialog stops that
     * flow.
     */
    var connectingLoadingDialog: Dialog? = null
    lateinit var connectingLoadingDialogBinding: DisconnectDialogBinding

    var isInterstitialShowing = false
    /**
     * Set in onPause and cleared in onResume. The service-start receiver reads it to broadcast a
     * stop instead of opening ConnectedActivity while the screen is not in the foreground.
     */
    var isPaused = false
    var settingsCache: SettingsSnapshot? = null

    var downloadSpeedText = ""
    var uploadSpeedText = ""

    var isServerFinding = false

    /**
     * Set when the connect loading dialog is shown and cleared when the connection fails. onStop
     * treats true as still allowed to finish even while connecting.
     */
    var canShowIntConnect = false

    /**
     * Nullable so onDestroy can drop it. The !! uses assume every receiver and UI method runs
     * between onCreate and onDestroy.
     */
    var mainBinding: ActivityMainBinding? = null

    /**
     * Updates the speed panel from the speed broadcast. Both extras are required: a missing one
     * fails the !!, which lands in the catch and leaves the old text.
     */
    val updateSpeedPublish = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                downloadSpeedText = intent.getStringExtra("downloadSpeedText")!!
                uploadSpeedText = intent.getStringExtra("uploadSpeedText")!!
                // Keeps the text after the arrow and removes every space, so "↓ 1.2 MB/s" becomes
                // "1.2MB/s". When the arrow is absent, indexOf gives -1, so the whole string is
                // kept.
                val downloadSpeed = downloadSpeedText.substring(downloadSpeedText.indexOf("↓") + 1, downloadSpeedText.length).trim().replace(" ", "")
                val uploadSpeed = uploadSpeedText.substring(uploadSpeedText.indexOf("↑") + 1, uploadSpeedText.length).trim().replace(" ", "")

                (mainBinding!!.speedLayout.tvUploadSpeed as TextViewBold).text = uploadSpeed
                (mainBinding!!.speedLayout.tvDownloadSpeed as TextViewBold).text = downloadSpeed
            } catch (e: Exception) {
                ErrorLogger.logError(logTag, "onReceive", e, "updateSpeedPublish BroadcastReceiver")
            }
        }
    }

    /**
     * Runs on the stop broadcast. It puts the disconnected state into preferences before redrawing
     * the UI, so anything that reads the keys during the redraw already sees a stopped session.
     */
    val stopV2rayServiceAndDisconnect = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                AppPreferences.Key.CONNECTION_TIMER.setInt(0)
                // Every disconnect path in this class passes true, and the service-start receiver
                // passes false. In onCreate and onConnectionTimeout, a false CONNECTION_STATUS is
                // what leads to connected handling.
                AppContainer.setConnectionStatus(true)
                // Restores the session limit to the base value, dropping any doubling granted by
                // onUserEarnedReward.
                AppPreferences.Key.USER_CONNECTION_LIMIT_INCREASED.setInt(
                    AppPreferences.Key.USER_CONNECTION_LIMIT.int
                )
                changeUiStateToDisconnected()
                Log.d("RAOS", "Stop receiver cause ChangeUiToDisconnected")
            } catch (e: Exception) {
                ErrorLogger.logError(logTag, "onReceive", e, "stopV2rayServiceAndDisconnect BroadcastReceiver")
            }
        }
    }

    /**
     * Runs on the service-start broadcast. It marks the connection as up, then picks one of three
     * routes: a delayed task when ads are off, an immediate connected UI when ads are not loaded
     * over the VPN, or, with a usable network, the connect interstitial flow or ConnectedActivity.
     */
    val startV2rayServiceAndShowNotificationIntentFilter = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val connectivityManager: ConnectivityManager
            val activeNetwork: Network
            try {
                AppContainer.setConnectionStatus(false)

                // With SHOW_ADMOB_ADS off, no ad decision is needed, so the delayed task with code
                // 13 runs after 1 s.
                if (!AppPreferences.Key.SHOW_ADMOB_ADS.boolean) {
                    Handler(Looper.getMainLooper()).postDelayed(MainActivityDelayedTask(this@MainActivity, 13), 1000L)
                    return
                }

                // Both nested checks read the same key, so the inner test always holds once the
                // outer one does.
                val loadAdsByVpn = AppPreferences.Key.LOAD_ADS_BY_VPN
                if (!loadAdsByVpn.boolean) {
                    if (!loadAdsByVpn.boolean) {
                        updateRewardVisibility()
                        changeUiStateToConnected()
                    }
                    return
                }
                connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
                // Without an active network the receiver returns silently and the UI stays in the
                // connecting state.
                activeNetwork = connectivityManager.activeNetwork ?: return
            } catch (e: Exception) {
                ErrorLogger.logError(logTag, "onReceive", e, "startV2rayServiceAndShowNotificationIntentFilter BroadcastReceiver")
                return
            }
            try {
                // Requires a cellular, Wi-Fi or VPN transport. Missing capabilities fail the !!,
                // and the catch treats that the same as no network.
                val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)!!
                if (!networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                    !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                    !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                ) {
                    return
                }
            } catch (e: Exception) {
                return
            }
            try {
                // isRunning is a LiveData read here without observing. A null value counts as not
                // running, so nothing happens.
                if (mainViewModel.isRunning().value == true) {
                    if (!isPaused) {
                        // When a connect interstitial is configured, the loading dialog takes over
                        // and the connected UI is deferred to the ping reply, onConnectionTimeout
                        // or the ad path.
                        if (AppPreferences.Key.INT_CON_ACTIVE.boolean &&
                            !AppPreferences.Key.INTERSTITIAL_CONNECT_AD_UNIT.string.isNullOrEmpty()
                        ) {
                            showIntConnectLoadingDialog(this@MainActivity)
                            return
                        }
                        // Without the interstitial, the request flag is set before the UI switches
                        // to connected and ConnectedActivity opens.
                        AppContainer.setConnectionRequested(true)

                        updateRewardVisibility()
                        changeUiStateToConnected()

                        val connectedIntent = Intent(this@MainActivity, ConnectedActivity::class.java)
                        Log.d("RSJ", "selectedDefaultServer= $selectedDefaultServer \nrandomServer= $selectedRandomLocation \nautoConnect= ${AppPreferences.Key.AUTO_CONNECT.boolean}")
                        // The extras are added only under AUTO_CONNECT. A preset default server
                        // wins over a random one, and with neither set ConnectedActivity starts
                        // without flag or name.
                        if (selectedDefaultServer != null && AppPreferences.Key.AUTO_CONNECT.boolean) {
                            connectedIntent.putExtra("flag", selectedDefaultServer!!.flagUrl)
                            connectedIntent.putExtra("name", selectedDefaultServer!!.name)
                        } else if (selectedRandomLocation != null && AppPreferences.Key.AUTO_CONNECT.boolean) {
                            connectedIntent.putExtra("flag", selectedRandomLocation!!.flagUrl)
                            connectedIntent.putExtra("name", selectedRandomLocation!!.name)
                        }

                        startActivity(connectedIntent)
                        return
                    }
                    // Paused while running: instead of showing the connected screen, it broadcasts
                    // the stop action that stopV2rayServiceAndDisconnect handles.
                    sendBroadcast(Intent("imevpnStopV2rayServiceAndDisconnectIntentFilter"))
                }
            } catch (e: Exception) {
                ErrorLogger.logError(logTag, "onReceive", e, "startV2rayServiceAndShowNotificationIntentFilter BroadcastReceiver")
            }
        }
    }

    /**
     * Lets other components move this screen to connected without the checks made by the
     * service-start receiver.
     */
    val changeUiStateToConnectedBroadCastIntentFilter = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateRewardVisibility()
            changeUiStateToConnected()
        }
    }

    /**
     * Starts the VPN on request through connectV2ray, including the permission prompt when one is
     * needed.
     */
    val connectV2rayBroadCastIntentFilter = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            connectV2ray()
        }
    }

    /**
     * Asks stopServiceIfAppHidden whether the connection should be dropped because
     * ConnectingActivity is not on top.
     */
    val checkConnectActivitySeenIntentFilter = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                stopServiceIfAppHidden()
            } catch (e: Exception) {
                ErrorLogger.logError(logTag, "onReceive", e, "stopV2rayServiceAndDisconnect BroadcastReceiver")
            }
        }
    }

    val adsLogTag = "GoogleAdsLog"

    /**
     * Handles each timer tick. It checks the session limit, redraws the clock, and may reveal the
     * reward button once the limit has not yet been raised.
     */
    val updateTime = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            try {
                elapsedSeconds = intent.getIntExtra("vpn.imevpn.vpnable.gem.timeExtra", 0)
                Log.d("TIME_UPDATE", "time 1 = $elapsedSeconds")
                // The timer counts up, so the value is compared against the session limit as
                // time used. The session ends once it is within 5 seconds of
                // USER_CONNECTION_LIMIT_INCREASED. With a limit of 3600 the UI switches to
                // disconnected at 3595 and the timer text is not updated.
                if (AppPreferences.Key.USER_CONNECTION_LIMIT_INCREASED.int - elapsedSeconds <= 5) {
                    changeUiStateToDisconnected()
                    return
                }
                // Wraps at a day and splits into hours, minutes and seconds. For example, 3725
                // gives 01:02:05, and 90061 wraps to 3661, which gives 01:01:01.
                val daySeconds = elapsedSeconds % 86400
                val hours = daySeconds / 3600
                val minutes = daySeconds % 3600 / 60
                val seconds = daySeconds % 3600 % 60
                mainBinding!!.tvTimer.text = String.format("%02d:%02d:%02d", hours, minutes, seconds)

                if (isRewardAdEnabled()) {
                    Log.d("COLI", "userConnectionLimit = ${AppPreferences.Key.USER_CONNECTION_LIMIT.int} \n userConnectionLimitIncreased = ${AppPreferences.Key.USER_CONNECTION_LIMIT_INCREASED.int} \n minus time = ${AppPreferences.Key.USER_CONNECTION_LIMIT_INCREASED.int - elapsedSeconds}")
                    // The button appears only while it is hidden and the increased limit has not
                    // grown past the base limit, so once a reward doubles the limit it stays
                    // hidden.
                    if (!mainBinding!!.btnReward.isShown && AppPreferences.Key.USER_CONNECTION_LIMIT.int >=
                        AppPreferences.Key.USER_CONNECTION_LIMIT_INCREASED.int
                    ) {
                        // A server version above the 104.0 shown in the version label, combined
                        // with forced update, keeps the reward button hidden.
                        // updateRewardVisibility and changeUiStateToConnected repeat the same
                        // test.
                        if ("104.0".toFloat() < AppContainer.getAppVersion() && AppContainer.getForceUpdate() == true) {
                            return
                        }
                        mainBinding!!.btnReward.visibility = View.VISIBLE
                    }
                }
            } catch (e: Exception) {
                ErrorLogger.logError(logTag, "onReceive", e, "updateTime BroadcastReceiver")
            }
        }
    }

    /**
     * Both launchers are registered as property initializers, so they exist before the activity
     * reaches STARTED, which is required for registerForActivityResult. The VPN consent result
     * goes to MainResultListener.
     */
    val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        MainResultListener(this)
    )

    /**
     * Used only by askNotificationPermission on API 33 and later. The grant result goes to
     * ProxyAuthenticator(1).
     */
    val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
        ProxyAuthenticator(1)
    )

    /**
     * onStop posts finishRunnable here for the delayed finish, and onStart removes it, so
     * returning within the limit cancels the finish.
     */
    val finishHandler = Handler(Looper.getMainLooper())
    val finishRunnable = MainActivityRunnable(this, 1)

    companion object {

        @JvmStatic
        fun dismissDialogSafely(dialog: Dialog?) {
            try {
                if (dialog != null && dialog.isShowing) {
                    dialog.dismiss()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        @JvmStatic
        fun isRewardAdEnabled(): Boolean {
            val adsVisible = AppPreferences.Key.SHOW_ADMOB_ADS.boolean
            if (!adsVisible) {
                return false
            }
            return AppPreferences.Key.REW_ACTIVE.boolean &&
                    !AppPreferences.Key.REWARD_AD_UNIT.string.isNullOrEmpty()
        }

        @JvmStatic
        fun handleAppData(activity: MainActivity, appData: AppData) {
            // Written before the null check, so LAST_APP_DATA_JSON is refreshed even when the
            // settings object is missing.
            val json = Gson().toJson(appData)
            AppPreferences.Key.LAST_APP_DATA_JSON.setString(json)
            val settingsEntity = appData.settings
            if (settingsEntity != null) {
                val settings = SettingsMapper.toSettingsConfig(settingsEntity)
                Log.d("handleAppData", "settingsEntity : $settingsEntity")
                Log.d("handleAppData", "Settings : $settings")
                val settingsApp = settings.app
                Log.d("handleAppData", "app : $settingsApp")
                val settingsAdMob = settings.admob
                Log.d("handleAppData", "admob : $settingsAdMob")
                val settingsAppUpdate = settings.appUpdate
                Log.d("handleAppData", "appUpdate : $settingsAppUpdate")
                val loadAdsByVpnAll = settingsApp.loadAdsByVpnAll

                activity.mainViewModel.saveSettings(settingsApp, settingsAdMob, settingsAppUpdate)

                // The two flags are swapped on the object, and each key then reads the opposite
                // field. So APP_OPEN_ACTIVE gets the original appOpenActive and APP_OPEN_IN_IRAN
                // the original appOpenInIran, while smartAds is left holding the swapped pair.
                val smartAds = settingsAdMob.smartAds
                val appOpenActive = smartAds.appOpenActive
                smartAds.appOpenActive = smartAds.appOpenInIran
                smartAds.appOpenInIran = appOpenActive
                AppPreferences.Key.APP_OPEN_ACTIVE.setBoolean(smartAds.appOpenInIran)
                AppPreferences.Key.APP_OPEN_IN_IRAN.setBoolean(smartAds.appOpenActive)
                AppPreferences.Key.INT_SMART_CON_ACTIVE.setBoolean(smartAds.intSmartConActive)
                AppPreferences.Key.INT_SMART_DISCONNECT_ACTIVE.setBoolean(smartAds.intSmartDisconnectActive)
                AppPreferences.Key.INTERSTITIAL_SMART_CONNECT_AD_UNIT.setString(smartAds.interstitialSmartConnectAdUnit)
                AppPreferences.Key.INTERSTITIAL_SMART_DISCONNECT_AD_UNIT.setString(smartAds.interstitialSmartDisconnectAdUnit)
                AppPreferences.Key.INT_SMART_CON_INTERVAL.setInt(smartAds.intSmartConInterval)
                AppPreferences.Key.INT_SMART_DISCONNECT_INTERVAL.setInt(smartAds.intSmartDisconnectInterval)

                AppPreferences.Key.APP_VERSION.setFloat(settingsAppUpdate.appVersion)
                AppPreferences.Key.FORCE_UPDATE.setBoolean(settingsAppUpdate.forceUpdate)

                AppPreferences.Key.UPDATE_LINK.setString(settingsApp.updateLink)
                AppPreferences.Key.AUTO_CONNECT.setBoolean(settingsApp.autoConnect)
                AppPreferences.Key.CONNECTION_PING.setBoolean(settingsApp.connectionPing)
                AppPreferences.Key.AUTO_CONNECT_PING.setBoolean(settingsApp.autoConnectPing)

                AppPreferences.Key.LOAD_SMART_TOGETHER.setBoolean(settingsApp.loadSmartTogether)

                AppPreferences.Key.FOREIGN_SMART.setBoolean(settingsApp.foreignSmart)
                AppPreferences.Key.SELECTED_TIMEZONES.setStringList(settingsApp.selectedTimezones)
                AppPreferences.Key.BLOCKED_TIMEZONES.setStringList(settingsApp.blockedTimezones)

                AppPreferences.Key.STATIC_CONFIG_DELAY.setInt(settingsApp.staticConfigDelay)

                // The server's click-to-connect setting applies only when IS_IRANIAN_USER is set.
                // Every other user gets true.
                if (AppPreferences.Key.IS_IRANIAN_USER.boolean) {
                    AppPreferences.Key.CLICK_TO_CON.setBoolean(settingsApp.clickToCon)
                } else {
                    AppPreferences.Key.CLICK_TO_CON.setBoolean(true)
                }

                // One encrypted profile is picked at random on each call, so repeated calls can
                // store different SMART_SERVER values. An empty or null list turns smart mode off.
                val smartProfiles = appData.smartProfiles
                Log.d("handleAppData", "smartProfiles : $smartProfiles")
                if (!smartProfiles.isNullOrEmpty()) {
                    val encryptedSmart = smartProfiles.random()
                    Log.d("handleAppData", "encryptedSmart : $encryptedSmart")
                    AppPreferences.Key.SMART_SERVER.setString(encryptedSmart)
                    AppContainer.setSmartActive(true)
                } else {
                    AppContainer.setSmartActive(false)
                }

                AppPreferences.Key.DNS_SERVER.setString(settingsApp.dnsServer ?: "8.8.8.8")
                AppPreferences.Key.DELAY_SMART.setInt(settingsApp.delaySmart ?: 350)

                // The restart limit is enabled only when the server enables it with a positive
                // value. In every other case it is disabled and reset to 60, so onStop never
                // schedules a finish with a zero or negative delay.
                if (settingsApp.restartTimeLimitEnabled) {
                    if (settingsApp.restartTimeLimit > 0) {
                        AppPreferences.Key.RESTART_TIME_LIMIT_ENABLED.setBoolean(settingsApp.restartTimeLimitEnabled)
                        AppPreferences.Key.RESTART_TIME_LIMIT.setInt(settingsApp.restartTimeLimit)
                    } else {
                        AppPreferences.Key.RESTART_TIME_LIMIT_ENABLED.setBoolean(false)
                        AppPreferences.Key.RESTART_TIME_LIMIT.setInt(60)
                    }
                } else {
                    AppPreferences.Key.RESTART_TIME_LIMIT_ENABLED.setBoolean(false)
                    AppPreferences.Key.RESTART_TIME_LIMIT.setInt(60)
                }

                val dnsServer = AppPreferences.Key.DNS_SERVER.string
                // The stored DNS value, after the fallback above, is copied into
                // ServerRepository's settings storage under "pref_vpn_dns".
                ServerRepository.settingsStorage().encode("pref_vpn_dns", dnsServer)

                val loadAdsByVpnForeign = settingsApp.loadAdsByVpnForeign

                val loadAdsByVpnIranian = settingsApp.loadAdsByVpnIranian

                // Loading ads by VPN turns on for everyone when the "all"
                // flag is set. Otherwise it depends on the region: the Iranian flag applies to
                // Iranian users and the foreign flag applies to everyone else. Any other
                // combination turns it off.
                try {
                    if (loadAdsByVpnAll) {
                        AppContainer.setLoadAdsByVpn(true)
                    } else if (AppPreferences.Key.IS_IRANIAN_USER.boolean && loadAdsByVpnIranian) {
                        AppContainer.setLoadAdsByVpn(true)
                    } else if (!AppPreferences.Key.IS_IRANIAN_USER.boolean && loadAdsByVpnForeign) {
                        AppContainer.setLoadAdsByVpn(true)
                    } else {
                        AppContainer.setLoadAdsByVpn(false)
                    }
                } catch (e: Exception) {
                    ErrorLogger.logError(activity.logTag, "setupLoadAdsMode", e, "")
                }

                // A forced update above version 104.0 sets the base session limit to 380.
                // onCreate, changeUiStateToDisconnected and the stop receiver copy that value into
                // USER_CONNECTION_LIMIT_INCREASED.
                if ("104.0".toFloat() < AppContainer.getAppVersion() && AppContainer.getForceUpdate() == true) {
                    AppPreferences.Key.USER_CONNECTION_LIMIT.setInt(380)
                }

                // Resets the launch counter on the first launch, and SC_RUNNING turns smart mode
                // back off even when a profile was just stored.
                if (AppPreferences.Key.IS_FIRST_TIME_LAUNCH.boolean) {
                    AppContainer.setAppLaunchCount(0)
                }
                if (AppPreferences.Key.SC_RUNNING.boolean) {
                    AppContainer.setSmartActive(false)
                }

                // refreshServerList needs this stored JSON. When it is null or blank, the refresh
                // shows the try-later toast instead of fetching.
                val operatorsJson = Gson().toJson(appData.operators)
                AppPreferences.Key.OPERATORS_JSON.setString(operatorsJson)
                Log.d("handleAppData", "AppPreferences.operatorsJson : ${operatorsJson.length} chars")
            }
        }

        @JvmStatic
        fun showIntConnectLoadingDialog(activity: MainActivity) {
            val lifecycle = activity.lifecycle
            try {
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    Log.e(
                        "showIntConLoadingDialog",
                        "Activity is not RESUMED, won't create or show dialog"
                    )
                    return
                }
                // Marks that the connect interstitial may still show. onStop reads this to allow
                // finishing during a connection, and showConnectionFailed clears it.
                activity.canShowIntConnect = true

                // Any previous loading dialog is dismissed and dropped first, so only one exists
                // and the state checks in other methods always refer to the current one.
                dismissDialogSafely(activity.connectingLoadingDialog)
                activity.connectingLoadingDialog = null
                val dialog = Dialog(activity)
                activity.connectingLoadingDialog = dialog
                dialog.window?.setDimAmount(0.4f)
                dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                activity.connectingLoadingDialogBinding = DisconnectDialogBinding.inflateConnectLoading(activity.layoutInflater)
                dialog.setContentView(activity.connectingLoadingDialogBinding.root)
                // The card width is 90% of the screen width in pixels, so a 1080 px screen gives
                // 972 px.
                val width = (activity.resources.displayMetrics.widthPixels * 0.9).toInt()
                val layoutParams = activity.connectingLoadingDialogBinding.actionView.layoutParams
                layoutParams.width = width
                activity.connectingLoadingDialogBinding.actionView.layoutParams = layoutParams
                dialog.setCancelable(false)

                // The lifecycle is checked again after inflation. If it left RESUMED meanwhile,
                // the dialog is created but not shown, and onConnectionTimeout then returns early
                // because isShowing is false.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    dialog.show()
                } else {
                    Log.e("Dialog", "Activity is not in RESUMED state, not showing dialog")
                }

                AppContainer.setConnectionRequested(true)

                // With CONNECTION_PING off, the check runs at once. Otherwise message 6 is sent,
                // and the reply comes back as key 61 in mMsgReceiver.
                if (!AppPreferences.Key.CONNECTION_PING.boolean) {
                    activity.onConnectionTimeout()
                } else {
                    DeviceIdStore.sendMessage(activity, 6)
                }

                activity.connectTimeoutRunnable = MainActivityRunnable(activity, 0)
                val connectDelay = AppPreferences.Key.CONNECT_DELAY
                // The timeout is CONNECT_DELAY seconds plus 500 ms, so 3 gives 3500 ms. A negative
                // setting schedules nothing. The pending runnable is removed in
                // changeUiStateToDisconnected and onStop.
                if (connectDelay.int >= 0) {
                    activity.connectTimeoutHandler.postDelayed(
                        activity.connectTimeoutRunnable!!,
                        (connectDelay.int * 1000 + 500).toLong()
                    )
                }
            } catch (e: Exception) {
                ErrorLogger.logError(activity.logTag, "showIntConLoadingDialog", e, "")
            }
        }
    }

    /**
     * Wraps the base context in a configuration that uses App.language, so resources load in the
     * chosen language before any layout inflates. If the configuration is null, the original
     * context is used.
     */
    override fun attachBaseContext(newBase: Context?) {
        val locale = Locale(App.language)
        Locale.setDefault(locale)
        val configuration = newBase?.resources?.configuration
        var context = newBase
        if (configuration != null) {
            configuration.setLocale(locale)
            context = newBase.createConfigurationContext(configuration) ?: newBase
        }
        super.attachBaseContext(context)
    }

    /**
     * Runs the default back handling, then sends the whole task to the background rather than
     * leaving the app.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        moveTaskToBack(true)
    }

    /**
     * Window flags come before super.onCreate. The first try block inflates and sets the content
     * view, and if it fails onCreate returns before any receivers or subscriptions exist. The
     * second block registers everything else and restores the saved connection state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        DeviceIdStore.setDecorFitsSystemWindows(window, false)
        super.onCreate(savedInstanceState)
        try {
            timerServiceIntent = Intent(applicationContext, ConnectionTimerService::class.java)
            mainBinding = ActivityMainBinding.inflate(layoutInflater)

            // Fullscreen applies only in the smart-ads scenario. API 30 and later hide the system
            // bars through the insets controller, and older versions use the fullscreen window
            // flag.
            if (AppPreferences.Key.smartAdsScenario.boolean) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    window.decorView.windowInsetsController?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    requestWindowFeature(Window.FEATURE_NO_TITLE)
                    window.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }
            }

            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            window.statusBarColor = Color.TRANSPARENT
            window.navigationBarColor = Color.TRANSPARENT

            setContentView(mainBinding!!.root)
            ViewCompat.setOnApplyWindowInsetsListener(mainBinding!!.drawerLayout, ProxyAuthenticator(2))

            // Every new screen starts with no pending connection request. Later paths set it to
            // true once a connection is actually under way.
            AppContainer.setConnectionRequested(false)
        } catch (e: Exception) {
            ErrorLogger.logError(logTag, "onCreate", e, "")
            return
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Registered separately from registerReceivers and unregistered last in onDestroy.
                ReceiverCompat.register(this, mMsgReceiver, IntentFilter("vpn.imevpn.vpnable.gem.action.activity"))
            } else {
                ContextCompat.registerReceiver(this, mMsgReceiver, IntentFilter("vpn.imevpn.vpnable.gem.action.activity"), ContextCompat.RECEIVER_NOT_EXPORTED)
            }

            // Only API 26 is left unspecified. Every other version is locked to portrait, and a
            // failed assignment is only logged.
            val orientation = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }

            try {
                requestedOrientation = orientation
            } catch (e: Exception) {
                ErrorLogger.logError(logTag, "OnCreate", e, "")
            }

            if (AppPreferences.Key.LANGUAGE_SELECTED.boolean && AppPreferences.Key.IS_IRANIAN_USER.boolean) {
                askNotificationPermission()
            } else {
                askNotificationPermission()
            }

            connectingAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate)

            initViews()
            // Firebase initialization and the token request happen only when the active network
            // has a cellular, Wi-Fi or VPN transport. Otherwise a no-connection toast appears and
            // setup continues.
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetwork
            var hasNetwork = false
            if (activeNetwork != null) {
                hasNetwork = try {
                    val networkCapabilities = cm.getNetworkCapabilities(activeNetwork)!!
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                } catch (e: Exception) {
                    false
                }
            }
            if (hasNetwork) {
                try {
                    FirebaseAnalytics.getInstance(this)
                    FirebaseMessaging.getInstance().token
                        .addOnCompleteListener(MainResultListener(this))
                } catch (e: Exception) {
                    ErrorLogger.logError(logTag, "initFireBase", e, "FirebaseMessaging.getInstance()")
                }
            } else {
                Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show()
            }

            // These steps run in this order after initViews. The menu and bus handlers rely on
            // views being bound, and subscribeViewModel resets isRunning before it registers the
            // view model's receiver.
            copyAssets()
            subscribeBus()
            registerReceivers()
            setupMenuRecyclerview()
            subscribeViewModel()

            // If the VPN service is not actually running, the stored status is forced to
            // disconnected, so the check below cannot restore a stale connected UI.
            if (!isV2RayServiceRunning()) {
                AppContainer.setConnectionStatus(true)
            }

            // A stored connected status restores the connected UI, and otherwise the session limit
            // and timer are reset. Without AUTO_CONNECT, SELECTED_LOCATION must hold a
            // LocationModel JSON and SELECTED_LOCATION_SERVER_INDEX a valid index, otherwise the
            // outer catch skips the rest of onCreate.
            if (!AppPreferences.Key.CONNECTION_STATUS.boolean) {
                if (!AppPreferences.Key.AUTO_CONNECT.boolean) {
                    val location = Gson().fromJson(AppPreferences.Key.SELECTED_LOCATION.string, LocationModel::class.java) as LocationModel
                    selectedLocation = location
                    mainBinding!!.tvServerName.text = location.name
                    mainBinding!!.ivCountryFlag.load(location.flagUrl) {
                        crossfade(true)
                        listener(FlagLoadListener(4))
                    }
                    mainBinding!!.tvServerType.visibility = View.VISIBLE

                    mainBinding!!.tvServerType.text = location.servers[AppPreferences.Key.SELECTED_LOCATION_SERVER_INDEX.int].name
                }

                changeUiStateToConnected()
            } else {
                changeUiStateToDisconnected()
                val limit = AppPreferences.Key.USER_CONNECTION_LIMIT.int
                AppPreferences.Key.USER_CONNECTION_LIMIT_INCREASED.setInt(limit)
                AppPreferences.Key.CONNECTION_TIMER.setInt(0)
            }

            // The reward button is hidden here after the state change, so it appears only later,
            // through the timer tick or updateRewardVisibility.
            mainBinding!!.btnReward.setOnClickListener(MainClickListener(this, 8))
            mainBinding!!.btnReward.visibility = View.GONE

            // Message 9990 is sent only in the smart-ads scenario, the same flag that made the
            // window fullscreen above.
            if (AppPreferences.Key.smartAdsScenario.boolean) {
                DeviceIdStore.sendMessage(this, 9990)
            }
            // Adds one to the persisted launch counter on every creation. handleAppData resets it
            // to 0 on the first launch.
            val launchCount = AppPreferences.Key.APP_LAUNCH_COUNT.int
            AppContainer.setAppLaunchCount(launchCount + 1)

            checkAppUpdate()
            // Auto-connect mode hides every server-selection view, since the server is not chosen
            // by hand.
            if (AppPreferences.Key.AUTO_CONNECT.boolean) {
                mainBinding!!.tvServerName.visibility = View.GONE
                mainBinding!!.ivCountryFlag.visibility = View.GONE
                mainBinding!!.ivServerArrow.visibility = View.GONE
                mainBinding!!.tvServerType.visibility = View.GONE
                mainBinding!!.layoutServer.visibility = View.GONE
            }
        } catch (e: Exception) {
            ErrorLogger.logError(logTag, "onCreate", e, "")
        }
    }

    /**
     * Hidden when a forced update above version 104.0 is pending. Otherwise the button follows
     * isRewardAdEnabled.
     */
    fun updateRewardVisibility() {
        if ("104.0".toFloat() < AppContainer.getAppVersion() && AppContainer.getForceUpdate() == true) {
            mainBinding!!.btnReward.visibility = View.GONE
            return
        }
        if (isRewardAdEnabled()) {
            mainBinding!!.btnReward.visibility = View.VISIBLE
        } else {
            mainBinding!!.btnReward.visibility = View.GONE
        }
    }

    /**
     * Sends message 4 unless SC_RUNNING is set, the same message disconnectV2ray sends, then shows
     * the non-cancelable update-server dialog. A failure to send does not stop the dialog.
     */
    fun showUpdateServerDialog() {
        try {
            if (!AppPreferences.Key.SC_RUNNING.boolean) {
                DeviceIdStore.sendMessage(this, 4)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            val dialog = PopupDialog(this)
            updateServerDialog = dialog
            dialog.window?.setDimAmount(0.4f)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            updateServerDialogBinding = InfoDialogBinding.inflateUpdateServer(dialog.layoutInflater)
            updateServerDialog!!.setCancelable(false)
            updateServerDialog!!.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            dialog.setContentView(updateServerDialogBinding!!.root)

            val lp = updateServerDialogBinding!!.centerView.layoutParams
            updateServerDialogBinding!!.centerView.layoutParams = lp

            updateServerDialogBinding!!.trailingView.setOnClickListener(MainClickListener(this, 7))

            dialog.show()
        } catch (e: Exception) {
            ErrorLogger.logError(logTag, "showUpdateDialog", e, "")
        }
    }

    /**
     * Acts only while the connect loading dialog is showing and the activity is RESUMED. It turns
     * the dialog into a failure message and clears canShowIntConnect, then after 2 s runs delayed
     * task 1.
     */
    fun showConnectionFailed() {
        val dialog = connectingLoadingDialog
        if (dialog != null && dialog.isShowing && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            canShowIntConnect = false

            val binding = connectingLoadingDialogBinding
            binding.negativeView.visibility = View.GONE
            binding.messageView.visibility = View.GONE
            (binding.positiveView as TextViewBold).text = "Oops! Connection Failed!"
            binding.contentView.visibility = View.VISIBLE

            Handler(Looper.getMainLooper()).postDelayed(
                MainActivityDelayedTask(this, 1),
                2000L
            )
        }
    }

    /**
     * Runs only when the server version is above 104.0. A forced update shows the dialog once
     * FORCE_LIMIT reaches 4. A normal update shows it when more than 172800000 ms, which is 48
     * hours, have passed since LAST_UPDATE_TIME.
     */
    fun checkAppUpdate() {
        try {
            if ("104.0".toFloat() < AppContainer.getAppVersion()) {
                // With a forced update and FORCE_LIMIT at 3, nothing is shown; at 4 the dialog
                // opens.
                if (AppContainer.getForceUpdate() == true && AppPreferences.Key.FORCE_LIMIT.int < 4) {
                    return
                }
                if (AppContainer.getForceUpdate() == true) {
                    showOptionalUpdateDialog()
                } else if (System.currentTimeMillis() - AppPreferences.Key.LAST_UPDATE_TIME.long > 172800000L) {
                    showOptionalUpdateDialog()
                }
            }
        } catch (e: Exception) {
            ErrorLogger.logError(logTag, "checkAppUpdate", e, "")
        }
    }

    /**
     * Does nothing in the smart-ads scenario. Otherwise it looks at the top activity of the most
     * recent task to see whether ConnectingActivity is in front.
     */
    fun stopServiceIfAppHidden() {
        if (AppPreferences.Key.smartAdsScenario.boolean) return
        val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val runningTaskInfoList = activityManager.getRunningTasks(1)
        var showingConActivity = false
        if (runningTaskInfoList.isNotEmpty()) {
            val cn: ComponentName? = runningTaskInfoList[0].topActivity
            showingConActivity = cn?.className == ConnectingActivity::class.java.name
        }
        // The stop broadcast is sent only when all four hold: ConnectingActivity is not on top, it
        // has already been seen, ads are on, and the user is marked Iranian.
        if (!showingConActivity &&
            !AppPreferences.Key.IS_CONNECTING_ACTIVITY_NOT_SEEN.boolean &&
            AppPreferences.Key.SHOW_ADMOB_ADS.boolean &&
            AppPreferences.Key.IS_IRANIAN_USER.boolean
        ) {
            sendBroadcast(Intent("imevpnStopV2rayServiceAndDisconnectIntentFilter"))
        }
    }

    /**
     * When the background refresh flag is set, a refresh coroutine starts first. The ad load then
     * goes ahead without waiting for it.
     */
    fun loadInterstitialConnectByVpn() {
        val needsRefresh =
            AppContainer.sharedPreferences?.getBoolean("NEEDS_BACKGROUND_APP_DATA_REFRESH", false) ?: false
        if (needsRefresh) {
            lifecycleScope.launch(block = RefreshAppDataTask(this, null))
        }
        try {
            // A null ad unit fails the !!, which lands in the catch, so no ad is requested and no
            // analytics event is logged.
            val adUnit = AppPreferences.Key.INTERSTITIAL_CONNECT_AD_UNIT.string!!
            val adRequest = AdManagerAdRequest.Builder().build()
            InterstitialAd.load(
                this,
                adUnit,
                adRequest,
                InterstitialLoadCallback(this, 0)
            )
            val bundle = Bundle()
            bundle.putString("label", "Interstitial")
            bundle.putString("detail", "ByVPN")
            FirebaseAnalytics.getInstance(AppContextHolder.context).logEvent(
                "IntConReqLoad104.0",
                bundle
            )
        } catch (e: Exception) {
            ErrorLogger.logError(logTag, "loadInterstitialConnectByVPN", e, "")
        }
    }

    /**
     * Unlike the connect variant, this has no try block, so a null DISCONNECT ad unit or a failing
     * load call goes to the caller.
     */
    fun loadInterstitialDisconnectAd() {
        val adUnit = AppPreferences.Key.INTERSTITIAL_DISCONNECT_AD_UNIT.string!!
        val adRequest = AdManagerAdRequest.Builder().build()
        InterstitialAd.load(
            this,
            adUnit,
            adRequest,
            InterstitialLoadCallback(this, 1)
        )
        val bundle = Bundle()
        bundle.putString("label", "InterstitialDisconnect")
        bundle.putString("detail", "ByVPN")
        FirebaseAnalytics.getInstance(AppContextHolder.context).logEvent("IntDisReqload104.0", bundle)
    }

    /**
     * VpnService.prepare returns null when the app already holds VPN consent, and then V2Ray
     * starts directly. Otherwise the system consent screen opens, and MainResultListener receives
     * the result.
     */
    fun connectV2ray() {
        try {
            val intent = VpnService.prepare(this)
            if (intent == null) {
                try {
                    V2RayServiceManager.startV2Ray(this, false)
                } catch (e: Exception) {
                    ErrorLogger.logError(logTag, "startV2Ray", e, "")
                }
            } else {
                vpnPermissionLauncher.launch(intent)
            }
        } catch (e: Exception) {
            ErrorLogger.logError(logTag, "connectV2ray", e, "")
        }
    }

    /**
     * Cancels any pending connect timeout first so it cannot bring the connecting flow back. It
     * then resets the limit and flags, clears the chosen server, stops V2Ray when allowed, and
     * redraws the idle UI.
     */
    fun changeUiStateToDisconnected() {
        try {
            connectTimeoutRunnable?.let { connectTimeoutHandler.removeCallbacks(it) }
            connectTimeoutRunnable = null

            // The increased limit goes back to the base limit, so a reward earned for one session
            // does not carry over.
            val limit = AppPreferences.Key.USER_CONNECTION_LIMIT.int
            AppPreferences.Key.USER_CONNECTION_LIMIT_INCREASED.setInt(limit)

            isOnConnectingState = false
            Log.d("IOCS", "false - 1")

            isOnConnectedState = false
            resumeAfterOnStop = false
            try {
                selectedLocation = null
                mainBinding!!.tvServerName.text = getString(R.string.tap_to_connect)
                mainBinding!!.tvServerType.visibility = View.GONE
                mainBinding!!.ivCountryFlag.load(getDrawable(R.drawable.idle)) {
                    crossfade(true)
                    listener(FlagLoadListener(3))
                }
            } catch (e: Exception) {
                ErrorLogger.logError(logTag, "changeUiStateToDisConnected", e, "clear selected server")
            }

            // The service is stopped here only when no smart interstitial is held and SC_RUNNING
            // is off. In other cases, onDestroy or other code decides when to disconnect.
            if (SmartAd.interstitialAd == null && !AppPreferences.Key.SC_RUNNING.boolean) {
                disconnectV2ray()
            }
            resetTimer()

            stopConnectingAnimation()
            if (App.language == "fa") {
                mainBinding!!.ivConnect.setImageResource(R.drawable.disconnect_2)
            } else {
                mainBinding!!.ivConnect.setImageResource(R.drawable.disconnect)
            }
            mainBinding!!.tvStatus.text = getString(R.string.connect)
            mainBinding!!.tvStatus.setTextColor(getColor(R.color.black))

            if (isRewardAdEnabled()) {
                mainBinding!!.btnReward.visibility = View.GONE
            }

            // Where a view gets two values in this method, the later one wins: the timer ends
            // visible with 00:00:00 from resetTimer, and the status text ends white.
            mainBinding!!.tvTimer.visibility = View.GONE
            mainBinding!!.ivConnect.visibility = View.VISIBLE
            mainBinding!!.ivConnecting.visibility = View.GONE
            mainBinding!!.speedLayout.container.visibility = View.GONE
            mainBinding!!.tvTimer.visibility = View.VISIBLE

            mainBinding!!.tvStatus.setTextColor(Color.WHITE)
        } catch (e: Exception) {
            ErrorLogger.logError(logTag, "changeUiStateToDisConnected", e, "")
        }
    }

    /**
     * Writes the stopped state into preferences and then sends message 4. Exceptions are only
     * logged, so callers continue even if the message fails.
     */
    fun disconnectV2ray() {
        try {
            AppPreferences.Key.CONNECTION_TIMER.setInt(0)
            AppContainer.setConnectionStatus(true)
            Log.d("ESTOP", "7")
            DeviceIdStore.sendMessage(this, 4)
        } catch (e: Exception) {
            ErrorLogger.logError(logTag, "disConnectV2ray", e, "")
        }
    }

    /**
     * Enters the connected state. It restarts the timer, sends message 9993 and redraws the UI,
     * may request a measurement, then runs the forced-update, first-connection and rate-us checks
     * in that order.
     */
    fun changeUiStateToConnected() {
        try {
            isOnConnectingState = false
            Log.d("IOCS", "false - 3")
            isOnConnectedState = true
            resumeAfterOnStop = true
            // resetTimer stops the timer service and shows 00:00:00, then startTimerService starts
            // it again from the stored CONNECTION_TIMER value. This order lets a restored session
            // keep its count.
            resetTimer()
            startTimerService()
            DeviceIdStore.sendMessage(this, 9993)
            mainBinding!!.tvTimer.visibility = View.VISIBLE
            mainBinding!!.ivConnect.visibility = View.VISIBLE
            mainBinding!!.ivConnecting.visibility = View.GONE
            mainBinding!!.speedLayout.container.visibility = View.VISIBLE

            mainBinding!!.tvStatus.text = getString(R.string.disconnect)
            mainBinding!!.tvStatus.setTextColor(getColor(R.color.Red))
            mainBinding!!.tvTimer.visibility = View.VISIBLE
            mainBinding!!.tvStatus.setTextColor(Color.WHITE)
            if (App.language == "fa") {
                mainBinding!!.ivConnect.setImageResource(R.drawable.ic_conected_2)
            } else {
                mainBinding!!.ivConnect.setImageResource(R.drawable.ic_conected_2_en)
            }

            if (::connectingAnimation.isInitialized && connectingAnimation.hasStarted()) {
                stopConnectingAnimation()
            }

            // Measurement 6 is requested only with a connected status, a running state that is not
            // false (null counts), and a chosen location.
            if (!AppPreferences.Key.CONNECTION_STATUS.boolean &&
                mainViewModel.isRunning().value != false && selectedLocation != null
            ) {
                DeviceIdStore.sendMessage(this, 6)
            }

            // A forced update above version 104.0 shows the update dialog and returns, skipping
            // the reward prompt and the connection counter.
            if ("104.0".toFloat() < AppContainer.getAppVersion() && AppContainer.getForceUpdate() == true) {
                showUpdateDialog()
                return
            }
            // On the first connection, with rewards enabled, the delayed task with code 5 runs
            // after 1 s.
            if (AppPreferences.Key.IS_FIRST_CONNECTION.boolean && isRewardAdEnabled() && !isFinishing) {
                Handler(Looper.getMainLooper()).postDelayed(MainActivityDelayedTask(this, 5), 1000L)
            }

            // Both branches come down to adding one, so 0 becomes 1 and 4 becomes 5.
            val connectionCount = AppPreferences.Key.CONNECTION_COUNT
            if (connectionCount.int == 0) {
                connectionCount.setInt(1)
            } else {
                connectionCount.setInt(connectionCount.int + 1)
            }
            // Rate-us appears on every fifth connection (5, 10, 15 and so on), and only for users
            // marked Iranian.
            if (connectionCount.int % 5 == 0 && AppPreferences.Key.IS_IRANIAN_USER.boolean) {
                Log.d("CONNECTION_COUNT", connectionCount.int.toString())
                showRateUsDialog()
            }
        } catch (e: Exception) {
            ErrorLogger.logError(logTag, "changeUiStateToConnected", e, "")
        }
    }

    /**
     * Shows the spinning connecting state, then picks how to connect based on ads: no ads connects
     * at once, a configured interstitial without ads over the VPN goes through ConnectingActivity,
     * and every other case calls connectV2ray.
     */
    fun changeUiStateToConnecting() {
        try {
            isOnConnectingState = true
            Log.d("IOCS", "true - 2")

            isOnConnectedState = false
            // The request flag is cleared on entry and set again only on the direct-connect path
            // without ads over the VPN. The ConnectingActivity path leaves it false.
            AppContainer.setConnectionRequested(false)
            mainBinding!!.ivConnect.visibility = View.GONE
            mainBinding!!.ivConnecting.visibility = View.VISIBLE
            mainBinding!!.speedLayout.container.visibility = View.GONE
            if (::connectingAnimation.isInitialized) {
                mainBinding!!.ivConnecting.startAnimation(connectingAnimation)
            } else {
                Log.d("Gem", "Not init animation")
            }

            mainBinding!!.tvStatus.text = getString(R.string.connecting)
            mainBinding!!.tvStatus.setTextColor(Color.BLACK)
            mainBinding!!.tvTimer.visibility = View.GONE
            mainBinding!!.tvTimer.visibility = View.VISIBLE

            mainBinding!!.tvStatus.setTextColor(Color.WHITE)

            if (!AppPreferences.Key.SHOW_ADMOB_ADS.boolean) {
                connectV2ray()
                return
            }

            // Without ads over the VPN, a connect interstitial must be shown before the tunnel
            // exists, so ConnectingActivity takes over the connection.
            if (!AppPreferences.Key.LOAD_ADS_BY_VPN.boolean) {
                if (AppPreferences.Key.INT_CON_ACTIVE.boolean &&
                    !AppPreferences.Key.INTERSTITIAL_CONNECT_AD_UNIT.string.isNullOrEmpty()
                ) {
                    val intent = Intent(this, ConnectingActivity::class.java)
                    val location = selectedLocation
                    if (location != null) {
                        // selectedServerIndex must be valid for the chosen location's servers.
                        // Without a location, the activity opens with no "Config" extra.
                        val serverAddress = location.servers[selectedServerIndex].address

                        intent.putExtra("Config", serverAddress)
                    }
                    startActivity(intent)
                    return
                }
                AppContainer.setConnectionRequested(true)
                connectV2ray()
            } else {
                // With ads loaded over the VPN, the connect interstitial comes after the
                // service-start broadcast, through showIntConnectLoadingDialog.
                connectV2ray()
            }
        } catch (e: Exception) {
            ErrorLogger.logError(logTag, "changeUiStateToConnecting", e, "")
        }
    }

    /**
     * An empty or null reward unit skips both the load and the analytics event.
     * RewardedLoadListener(this, 1) handles the loaded ad.
     */
    fun loadRewardedInterstitialAd() {
        val rewardAdUnit = AppPreferences.Key.REWARD_AD_UNIT.string
        val adRequest = AdManagerAdRequest.Builder().build()
        if (!rewardAdUnit.isNullOrEmpty()) {
            RewardedInterstitialAd.load(this, rewardAdUnit, adRequest, RewardedLoadListener(this, 1))

            val bundle = Bundle()
            bundle.putString("label", "RewardedInterstitialDisconnect")
            bundle.putString("detail", "ByVPN")
            FirebaseAnalytics.getInstance(AppContextHolder.context).logEvent("RewIntDisReqload104.0", bundle)
        }
    }

    /**
     * Registers eight receivers: ReceiverCompat on API 33 and later, and not-exported
     * ContextCompat registration below that, except for the system connectivity action. onDestroy
     * unregisters all of them plus mMsgReceiver.
     */
    fun registerReceivers() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ReceiverCompat.register(this, updateTime, IntentFilter("vpn.imevpn.vpnable.gem.timerUpdated"))
            ReceiverCompat.register(this, updateSpeedPublish, IntentFilter("imevpnPublishDownloadUploadSpeedIntentFilter"))
            ReceiverCompat.register(this, stopV2rayServiceAndDisconnect, IntentFilter("imevpnStopV2rayServiceAndDisconnectIntentFilter"))
            ReceiverCompat.register(this, startV2rayServiceAndShowNotificationIntentFilter, IntentFilter("imevpnStartV2rayServiceAndShowNotificationIntentFilter"))
            ReceiverCompat.register(this, connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            ReceiverCompat.register(this, changeUiStateToConnectedBroadCastIntentFilter, IntentFilter("imevpnchangeUiStateToConnectedBroadCastIntentFilter"))
            ReceiverCompat.register(this, connectV2rayBroadCastIntentFilter, IntentFilter("imevpnconnectV2rayBroadCastIntentFilter"))
            ReceiverCompat.register(this, checkConnectActivitySeenIntentFilter, IntentFilter("imevpncheckConnectActivitySeenIntentFilter"))
        } else {
            ContextCompat.registerReceiver(this, updateTime, IntentFilter("vpn.imevpn.vpnable.gem.timerUpdated"), ContextCompat.RECEIVER_NOT_EXPORTED)
            ContextCompat.registerReceiver(this, updateSpeedPublish, IntentFilter("imevpnPublishDownloadUploadSpeedIntentFilter"), ContextCompat.RECEIVER_NOT_EXPORTED)
            ContextCompat.registerReceiver(this, stopV2rayServiceAndDisconnect, IntentFilter("imevpnStopV2rayServiceAndDisconnectIntentFilter"), ContextCompat.RECEIVER_NOT_EXPORTED)
            ContextCompat.registerReceiver(this, startV2rayServiceAndShowNotificationIntentFilter, IntentFilter("imevpnStartV2rayServiceAndShowNotificationIntentFilter"), ContextCompat.RECEIVER_NOT_EXPORTED)
            registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            ContextCompat.registerReceiver(this, changeUiStateToConnectedBroadCastIntentFilter, IntentFilter("imevpnchangeUiStateToConnectedBroadCastIntentFilter"), ContextCompat.RECEIVER_NOT_EXPORTED)
            ContextCompat.registerReceiver(this, connectV2rayBroadCastIntentFilter, IntentFilter("imevpnconnectV2rayBroadCastIntentFilter"), ContextCompat.RECEIVER_NOT_EXPORTED)
            ContextCompat.registerReceiver(this, checkConnectActivitySeenIntentFilter, IntentFilter("imevpncheckConnectActivitySeenIntentFilter"), ContextCompat.RECEIVER_NOT_EXPORTED)
        }
    }

    /**
     * A failure to stop the timer service is logged separately, so the elapsed count and display
     * are still reset to 00:00:00.
     */
    fun resetTimer() {
        try {
            try {
                stopService(timerServiceIntent)
            } catch (e: Exception) {
                ErrorLogger.logError(logTag, "stopTimer", e, "")
            }
            elapsedSeconds = 0
            val daySeconds = elapsedSeconds % 86400
            val hours = daySeconds / 3600
            val minutes = daySeconds % 3600 / 60
            val seconds = daySeconds % 3600 % 60
            mainBinding!!.tvTimer.text = String.format("%02d:%02d:%02d", hours, minutes, seconds)
        } catch (e: Exception) {
            ErrorLogger.logError(logTag, "resetTimer", e, "")
        }
    }

    /**
     * Sets up the menu list and its touch listener, then fills it through setupMenuItems and wires
     * the header menu icon.
     */
    fun setupMenuRecyclerview() {
        try {
            mainBinding!!.rvMenu.layoutManager = LinearLayoutManager(this)
            mainBinding!!.rvMenu.setHasFixedSize(true)

            mainBinding!!.rvMenu.addOnItemTouchListener(MenuTouchListener(this, ActivityHolder(this, 2)))

            setupMenuItems()

            (mainBinding!!.header.ivMenu as ImageView).setOnClickListener(MainClickListener(this, 4))
        } catch (e: Exception) {
            ErrorLogger.logError(logTag, "setupMenuRecyclerview", e, "")
        }
    }

    /**
     * Every view is reset to idle, and the click listeners for server selection, connect and
     * connecting are attached. Any view missing from the binding is logged without stopping
     * onCreate.
     */
    fun initViews() {
        try {
            mainBinding!!.ivLogo.setImageResource(R.drawable.logo_timer)
            mainBinding!!.ivBadge.visibility = View.GONE
            mainBinding!!.btnReward.visibility = View.GONE
            initViewsBasedOnLanguage()

            mainBinding!!.tvVersion.text = resources.getString(R.string.version) + " 104.0"

            // Whole minutes with integer division, so 1800 shows "+ 30 Mins" and 90 shows "+ 1
            // Mins".
            val rewardMinutes = AppPreferences.Key.USER_CONNECTION_LIMIT.int / 60

            mainBinding!!.tvRewardTime.text = "+ $rewardMinutes Mins"

            (mainBinding!!.header.ivMenu as ImageView).visibility = View.VISIBLE
            (mainBinding!!.header.ivBack as ImageView).visibility = View.GONE

            mainBinding!!.ivCountryFlag.load(R.drawable.idle) {
                try {
                    crossfade(true)
                    listener(FlagLoadListener(1))
                } catch (e: Exception) {
                    ErrorLogger.logError(logTag, "initViews", e, "ivCountryFlag.load")
                }
            }

            mainBinding!!.layoutServer.setOnClickListener(MainClickListener(this, 0))
            mainBinding!!.ivConnect.setOnClickListener(MainClickListener(this, 1))
            mainBinding!!.ivConnecting.setOnClickListener(MainClickListener(this, 2))
        } catch (e: Exception) {
            ErrorLogger.logError(logTag, "initViews", e, "")
        }
    }

    /**
     * The "fa" language uses the second drawable set and every other language the English set. The
     * same split picks the connect icon in the state methods.
     */
    fun initViewsBasedOnLanguage() {
        try {
            if (App.language == "fa") {
                mainBinding!!.timeBackground.setBackgroundResource(R.drawable.bg_connected_time)
                mainBinding!!.ivConnecting.setImageResource(R.drawable.connecting_2)
                mainBinding!!.ivConnect.setImageResource(R.drawable.disconnect_2)
                mainBinding!!.speedBackground.setBackgroundResource(R.drawable.speed_bg_icon)
            } else {
                mainBinding!!.ivConnecting.setImageResource(R.drawable.connecting)
                mainBinding!!.timeBackground.setBackgroundResource(R.drawable.bg_connected_time_en)
                mainBinding!!.speedBackground.setBackgroundResource(R.drawable.speed_bg_icon_en)
                mainBinding!!.ivConnect.setImageResource(R.drawable.disconnect)
            }
        } catch (e: Exception) {
            ErrorLogger.logError(logTag, "initViewsBasedOnSelectedLanguage", e, "")
        }
    }

    /**
     * Lists the running services and compares each class name, ignoring case, with
     * V2RayVpnService, requiring this app's package. No match returns false.
     */
    fun isV2RayServiceRunning(): Boolean {
        val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        for (info in activityManager.getRunningServices(Int.MAX_VALUE)) {
            if (V2RayVpnService::class.java.name.equals(info.service.className, ignoreCase = true) &&
                info.service.packageName == packageName
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Resets isRunning to false before the view model's receiver can update it, then registers
     * that receiver on the application context for the same action as mMsgReceiver, so both
     * receive each broadcast.
     */
    fun subscribeViewModel() {
        mainViewModel.isRunning().value = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ReceiverCompat.register(mainViewModel.getApplication<App>(), mainViewModel.mMsgReceiver, IntentFilter("vpn.imevpn.vpnable.gem.action.activity"))
        } else {
            ContextCompat.registerReceiver(mainViewModel.getApplication<App>(), mainViewModel.mMsgReceiver, IntentFilter("vpn.imevpn.vpnable.gem.action.activity"), ContextCompat.RECEIVER_NOT_EXPORTED)
        }
        DeviceIdStore.sendMessage(mainViewModel.getApplication<App>(), 1)
        // Connection state changes go to StateChangeHandler, scoped to this activity's lifecycle.
        mainViewModel.connectionState.observe(this, StateObserver(StateChangeHandler()))
    }

    /**
     * Needs connectingAnimation, which onCreate sets before any state method can run. Clearing,
     * cancelling and resetting lets the next startAnimation begin from the start.
     */
    fun stopConnectingAnimation() {
        mainBinding!!.ivConnecting.clearAnimation()
        connectingAnimation.cancel()
        connectingAnimation.reset()
    }

    /**
     * Prefers the app's external "assets" folder and falls back to a private internal directory
     * when external storage is unavailable. The copy itself runs on the IO dispatcher.
     */
    fun copyAssets() {
        try {
            val extFolder = getExternalFilesDir("assets")
            val assetsPath = if (extFolder == null) {
                getDir("assets", Context.MODE_PRIVATE).absolutePath
            } else {
                extFolder.absolutePath
            }
            lifecycleScope.launch(Dispatchers.IO, block = CopyAssetsTask(this, assetsPath, null))
        } catch (e: Exception) {
            ErrorLogger.logError(logTag, "copyAssets", e, "")
        }
    }

    /**
     * Starts loading the rewarded interstitial before the dialog appears, so the ad can be ready
     * by the time the watch button is tapped. Nothing happens when rewards are disabled.
     */
    fun showRewardDialog() {
        try {
            if (!isRewardAdEnabled()) return
            loadRewardedInterstitialAd()
            val dialog = PopupDialog(this)
            rewardDialog = dialog
            dialog.window?.setDimAmount(0.4f)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            rewardDialogBinding = RewardDialogBinding.inflate(dialog.layoutInflater)
            rewardDialog!!.setCancelable(false)
            rewardDialog!!.setCanceledOnTouchOutside(false)
            dialog.setCancelable(false)
            dialog.setContentView(rewardDialogBinding!!.root)
            val lp = rewardDialogBinding!!.container.layoutParams
            rewardDialogBinding!!.container.layoutParams = lp
            rewardDialogBinding!!.btnWatch.setOnClickListener(MainClickListener(this, 3))
            dialog.show()
            rewardDialogBinding?.let {
                Glide.with(applicationContext).asGif().into(it.ivRight as ImageView)
                Glide.with(applicationContext).asGif().into(it.ivLeft as ImageView)
            }
        } catch (e: Exception) {
            ErrorLogger.logError(logTag, "showUpdateDialog", e, "")
        }
    }

    /**
     * Resets the finding flags and the dialog label, requests new servers, then fetches for
     * operators only when the network and OPERATORS_JSON allow it. Every failure hides the
     * update-server dialog and shows a toast.
     */
    fun refreshServerList() {
        try {
            isServerFinding = false
            updateServerDialogBinding?.let {
                Glide.with(applicationContext).asGif().into(it.leadingView as ImageView)
            }
            AppPreferences.Key.SERVER_FIND.setBoolean(false)
            updateServerDialogBinding?.let {
                (it.labelView as TextViewRegular).text = getText(R.string.update_server)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // New servers are requested from ServerRepository before the network check, so the request
        // happens even when there is no connection.
        ServerRepository.getNewServers()
        try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = cm.activeNetwork
            if (activeNetwork != null) {
                val hasNetwork = try {
                    val networkCapabilities = cm.getNetworkCapabilities(activeNetwork)!!
                    networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                } catch (e: Exception) {
                    false
                }
                // With a network but no stored operators, the try-later toast appears. With no
                // network or an unusable one, the no-connection toast appears.
                if (hasNetwork) {
                    val operatorsJson = AppPreferences.Key.OPERATORS_JSON.string
                    if (!operatorsJson.isNullOrBlank()) {
                        lifecycleScope.launch(block = FetchServersTask(this, operatorsJson, null))
                        return
                    }
                    updateServerDialog?.hide()
                    Toast.makeText(this, getString(R.string.try_later), Toast.LENGTH_LONG).show()
                    return
                }
            }
            updateServerDialog?.hide()
            Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show()
        } catch (e: Exception) {
            updateServerDialog?.hide()
            Toast.makeText(this, getString(R.string.no_connection), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The list order fixes adapter positions 0 to 3: speed test, server locations, share,
     * settings.
     */
    fun setupMenuItems() {
        val speedTestTitle = resources.getString(R.string.speedTest)
        val serverLocationsTitle = resources.getString(R.string.server_locations)
        val shareTitle = resources.getString(R.string.share)
        val settingsTitle = resources.getString(R.string.settings)
        val menuList = arrayListOf(
            MenuItemData(R.drawable.ig_speedtest, speedTestTitle),
            MenuItemData(R.drawable.ig_navigation, serverLocationsTitle),
            MenuItemData(R.drawable.ig_share, shareTitle),
            MenuItemData(R.drawable.ig_setting, settingsTitle)
        )
        val menuAdapter = MenuAdapter()
        menuAdapter.items = menuList
        adapter = menuAdapter
        mainBinding!!.rvMenu.adapter = adapter
        adapter.notifyDataSetChanged()
    }

    /**
     * Records the shown version, then builds the update dialog with text chosen by App.language. A
     * forced update hides both buttons and cannot be cancelled, so only the action view responds.
     */
    fun showUpdateDialog() {
        try {
            AppPreferences.Key.SHOWED_APP_VERSION_UPDATE.setFloat(AppContainer.getAppVersion())

            val dialog = Dialog(this)
            dialog.window?.setDimAmount(0.4f)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            val dialogBinding = DisconnectDialogBinding.inflateUpdate(dialog.layoutInflater)
            val linearLayoutCompat = dialogBinding.contentView
            val messageText = dialogBinding.messageView

            if (App.language == "fa") {
                messageText.text = AppPreferences.Key.UPDATE_TEXT.string
            } else {
                messageText.text = AppPreferences.Key.ENGLISH_UPDATE_TEXT.string
            }
            val forceUpdate = AppContainer.getForceUpdate() == true

            val btnUpdate = dialogBinding.positiveView
            val btnLater = dialogBinding.negativeView
            if (forceUpdate) {
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)
                btnLater.visibility = View.GONE
                btnUpdate.visibility = View.GONE
                dialog.setCancelable(false)
            } else {
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(false)
                dialog.setCancelable(true)
            }
            btnLater.setOnClickListener(DialogDismissListener(dialog, 3))
            dialogBinding.actionView.setOnClickListener(DialogActionListener(dialog, this, 0))
            btnUpdate.setOnClickListener(DialogDismissListener(dialog, 4))
            val width = (resources.displayMetrics.widthPixels * 0.9).toInt()
            dialog.setContentView(dialogBinding.root)
            val lp = linearLayoutCompat.layoutParams
            lp.width = width
            linearLayoutCompat.layoutParams = lp
            dialog.show()
        } catch (e: Exception) {
            ErrorLogger.logError(logTag, "showUpdateDialog", e, "")
        }
    }

    /**
     * Decides the result of a connect attempt while the loading dialog is showing and a network is
     * available. It loads the connect interstitial when one is configured, otherwise accepts a
     * delay of 8000 ms or less, and otherwise fails.
     */
    fun onConnectionTimeout() {
        val manager: ConnectivityManager
        val activeNetwork: Network
        try {
            // A null dialog makes the !! throw, and the catch returns, so a missing dialog ends
            // the check the same way as a hidden one.
            if (!connectingLoadingDialog?.isShowing!!) {
                return
            }
            manager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            activeNetwork = manager.activeNetwork ?: return
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        try {
            val networkCapabilities = manager.getNetworkCapabilities(activeNetwork)!!
            if (!networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            ) {
                return
            }
        } catch (e: Exception) {
            return
        }
        try {
            // Nothing is decided unless the stored status shows a connection. This check uses !=
            // null, unlike the isNullOrEmpty checks elsewhere.
            if (!AppPreferences.Key.CONNECTION_STATUS.boolean) {
                if (AppPreferences.Key.INT_CON_ACTIVE.boolean &&
                    AppPreferences.Key.INTERSTITIAL_CONNECT_AD_UNIT.string != null
                ) {
                    loadInterstitialConnectByVpn()
                    return
                }
                // The comparison includes 8000 here, while mMsgReceiver requires less than 8000. A
                // delay of 8000 passes this path, and so does the initial 0.
                if (lastPingDelay <= 8000L) {
                    val dialog = connectingLoadingDialog
                    if (dialog != null && dialog.isShowing && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        dismissDialogSafely(connectingLoadingDialog)
                        updateRewardVisibility()
                        changeUiStateToConnected()
                    }
                    return
                }
                showConnectionFailed()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Passes the stored CONNECTION_TIMER value as the service's starting seconds. Before onCreate
     * sets timerServiceIntent, this does nothing.
     */
    fun startTimerService() {
        try {
            if (::timerServiceIntent.isInitialized) {
                val timeExtra = AppPreferences.Key.CONNECTION_TIMER.int
                timerServiceIntent.putExtra("vpn.imevpn.vpnable.gem.timeExtra", timeExtra)
                startService(timerServiceIntent)
            }
        } catch (e: Exception) {
            ErrorLogger.logError(logTag, "startTimer", e, "")
        }
    }

    /**
     * Subscribes one observer per RxBus event, each routed through BusConsumer and BusEventHandler
     * with index 0 to 4, and keeps each observer so onDestroy can dispose it.
     */
    fun subscribeBus() {
        try {
            val passServerDataObserver = EventObserver(BusConsumer(0, BusEventHandler(this, 0)))
            RxBus.listen(PassServerDataEvent::class.java).subscribe(passServerDataObserver)
            passServerDataDisposable = passServerDataObserver

            val stopProxyServiceObserver = EventObserver(BusConsumer(1, BusEventHandler(this, 1)))
            RxBus.listen(StopProxyServiceEvent::class.java).subscribe(stopProxyServiceObserver)
            stopProxyServiceDisposable = stopProxyServiceObserver

            val startAutoConnectProcessObserver = EventObserver(BusConsumer(2, BusEventHandler(this, 2)))
            RxBus.listen(StartAutoConnectProcessEvent::class.java).subscribe(startAutoConnectProcessObserver)
            startAutoConnectProcessDisposable = startAutoConnectProcessObserver

            val dismissedSmartAdObserver = EventObserver(BusConsumer(3, BusEventHandler(this, 3)))
            RxBus.listen(DismissedSmartAdEvent::class.java).subscribe(dismissedSmartAdObserver)
            dismissedSmartAdDisposable = dismissedSmartAdObserver

            val startTimeRewardProcessObserver = EventObserver(BusConsumer(4, BusEventHandler(this, 4)))
            RxBus.listen(StartTimeRewardProcessEvent::class.java).subscribe(startTimeRewardProcessObserver)
            startTimeRewardProcessDisposable = startTimeRewardProcessObserver
        } catch (e: Exception) {
            ErrorLogger.logError(logTag, "subscribeBus", e, "")
        }
    }

    override fun onUserEarnedReward(p0: RewardItem) {
        try {
            // The new limit is twice the base limit, not twice the current one, so 1800 becomes
            // 3600 however many rewards are earned.
            val doubledLimit = AppPreferences.Key.USER_CONNECTION_LIMIT.int * 2
            AppPreferences.Key.USER_CONNECTION_LIMIT_INCREASED.setInt(doubledLimit)
            mainBinding!!.btnReward.visibility = View.GONE
            DeviceIdStore.sendMessage(this, 1003)
            Toast.makeText(this, R.string.reward_message, Toast.LENGTH_LONG).show()
            ConnectionHelper.notifyEvent(this, "reward")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Asks only on API 33 and later, while the permission is still missing and the system does not
     * want a rationale shown first.
     */
    fun askNotificationPermission() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED &&
                !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
            ) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        } catch (e: Exception) {
            ErrorLogger.logError(logTag, "askNotificationPermission", e, "")
        }
    }

    /**
     * Same as showUpdateDialog, except the text follows IS_IRANIAN_USER instead of App.language
     * and the listeners use codes 7, 8 and 3.
     */
    fun showOptionalUpdateDialog() {
        try {
            AppPreferences.Key.SHOWED_APP_VERSION_UPDATE.setFloat(AppContainer.getAppVersion())

            val dialog = Dialog(this)
            dialog.window?.setDimAmount(0.4f)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val dialogBinding = DisconnectDialogBinding.inflateUpdate(dialog.layoutInflater)
            val linearLayoutCompat = dialogBinding.contentView
            val messageText = dialogBinding.messageView

            val isIranianUser = AppPreferences.Key.IS_IRANIAN_USER.boolean
            if (isIranianUser) {
                messageText.text = AppPreferences.Key.UPDATE_TEXT.string
            } else {
                messageText.text = AppPreferences.Key.ENGLISH_UPDATE_TEXT.string
            }

            val forceUpdate = AppContainer.getForceUpdate() == true
            val btnUpdate = dialogBinding.positiveView
            val btnLater = dialogBinding.negativeView
            if (forceUpdate) {
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)
                btnLater.visibility = View.GONE
                btnUpdate.visibility = View.GONE
                dialog.setCancelable(false)
            } else {
                dialog.setCancelable(true)
                dialog.setCanceledOnTouchOutside(false)
                dialog.setCancelable(true)
            }
            btnLater.setOnClickListener(DialogDismissListener(dialog, 7))
            dialogBinding.actionView.setOnClickListener(DialogActionListener(dialog, this, 3))
            btnUpdate.setOnClickListener(DialogDismissListener(dialog, 8))
            val width = (resources.displayMetrics.widthPixels * 0.9).toInt()
            dialog.setContentView(dialogBinding.root)
            val lp = linearLayoutCompat.layoutParams
            lp.width = width
            linearLayoutCompat.layoutParams = lp
            dialog.show()
        } catch (e: Exception) {
            ErrorLogger.logError(logTag, "showUpdateDialog", e, "")
        }
    }

    /**
     * Builds the cancelable rate-us dialog with the spinning rate button. isRateUsAlternate swaps
     * the text and click handling for the alternate flow.
     */
    fun showRateUsDialog() {
        try {
            val rateUsDialog = Dialog(this)
            rateUsDialog.window?.setDimAmount(0.4f)
            rateUsDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val rateUsBinding = InfoDialogBinding.inflateRateUs(rateUsDialog.layoutInflater)
            val card = rateUsBinding.trailingView
            val rateUsText = rateUsBinding.labelView as TextViewBold
            val btnRate = rateUsBinding.centerView

            rateUsDialog.setCancelable(true)
            rateUsDialog.setCanceledOnTouchOutside(true)

            btnRate.startAnimation(connectingAnimation)
            // Splits the literal just before its "vpn" suffix, upper-cases both parts, and joins
            // them with a space to form the name used in the prompt.
            val middle = "imevpn".indexOf("vpn")
            val firstPart = "imevpn".substring(0, middle).uppercase(Locale.ROOT)
            val secondPart = "imevpn".substring(middle).uppercase(Locale.ROOT)

            val appName = "$firstPart $secondPart"
            rateUsText.text = getString(R.string.enjoy_using, appName)

            rateUsBinding.leadingView.setOnClickListener(RateUsListener(rateUsDialog, rateUsBinding, this, appName))

            if (isRateUsAlternate) {
                rateUsText.text = getString(R.string.alternate_rate_us)
                btnRate.setOnClickListener(AlternateRateListener(this, rateUsBinding, rateUsDialog, 0))
            } else {
                btnRate.setOnClickListener(DialogActionListener(this, rateUsDialog))
            }

            val width = (resources.displayMetrics.widthPixels * 0.9).toInt()
            rateUsDialog.setContentView(rateUsBinding.root)
            val lp = card.layoutParams
            lp.width = width
            card.layoutParams = lp
            rateUsDialog.show()
        } catch (e: Exception) {
            ErrorLogger.logError(logTag, "showRateUsDialog", e, "")
        }
    }

    /**
     * Builds the non-cancelable disconnect confirmation with its message hidden. The negative and
     * positive buttons go to MainClickListener codes 5 and 6.
     */
    fun showDisconnectDialog() {
        try {
            val dialog = Dialog(this)
            disconnectDialog = dialog
            dialog.window?.setDimAmount(0.4f)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

            rDisconnectDialogNewBinding = DisconnectDialogBinding.inflateDisconnect(dialog.layoutInflater)
            rDisconnectDialogNewBinding.messageView.visibility = View.GONE

            (rDisconnectDialogNewBinding.positiveView as ButtonRegular).setTextColor(Color.WHITE)

            rDisconnectDialogNewBinding.positiveView.setBackgroundResource(R.drawable.bg_gray)

            rDisconnectDialogNewBinding.positiveView.isEnabled = true
            rDisconnectDialogNewBinding.positiveView.isClickable = true
            rDisconnectDialogNewBinding.messageView.visibility = View.GONE
            rDisconnectDialogNewBinding.negativeView.setOnClickListener(MainClickListener(this, 5))

            rDisconnectDialogNewBinding.positiveView.setOnClickListener(MainClickListener(this, 6))

            val width = (resources.displayMetrics.widthPixels * 0.9).toInt()
            dialog.setContentView(rDisconnectDialogNewBinding.root)
            val lp = rDisconnectDialogNewBinding.contentView.layoutParams
            lp.width = width
            rDisconnectDialogNewBinding.contentView.layoutParams = lp
            dialog.setCancelable(false)
            dialog.show()
        } catch (e: Exception) {
            ErrorLogger.logError(logTag, "showDisconnectDialog", e, "")
        }
    }

    /**
     * The five subscriptions must exist here, because lateinit access before subscribeBus throws.
     * Receivers are unregistered after the UI and dialogs are released, and super.onDestroy comes
     * last.
     */
    override fun onDestroy() {
        if (!passServerDataDisposable.isDisposed()) DisposeUtils.dispose(passServerDataDisposable)
        if (!stopProxyServiceDisposable.isDisposed()) DisposeUtils.dispose(stopProxyServiceDisposable)
        if (!startAutoConnectProcessDisposable.isDisposed()) DisposeUtils.dispose(startAutoConnectProcessDisposable)
        if (!dismissedSmartAdDisposable.isDisposed()) DisposeUtils.dispose(dismissedSmartAdDisposable)
        if (!startTimeRewardProcessDisposable.isDisposed()) DisposeUtils.dispose(startTimeRewardProcessDisposable)
        // Dropping the binding means any receiver callback that runs later fails its !! and is
        // caught by that receiver's catch.
        mainBinding = null
        rewardedInterstitialAd = null
        dismissDialogSafely(interstitialLoadingDialog)
        interstitialLoadingDialog = null
        dismissDialogSafely(connectingLoadingDialog)
        connectingLoadingDialog = null
        // This disconnect runs only when SmartAd.interstitialAd is non-null, which is the opposite of the condition
        // in changeUiStateToDisconnected.
        if (SmartAd.interstitialAd != null) {
            disconnectV2ray()
        }
        updateServerDialog?.dismiss()
        rewardDialog?.dismiss()

        // Each unregisterReceiver matches one registration from registerReceivers or onCreate.
        // Unregistering one that was never registered throws.
        unregisterReceiver(updateTime)
        unregisterReceiver(updateSpeedPublish)
        unregisterReceiver(stopV2rayServiceAndDisconnect)
        unregisterReceiver(connectivityReceiver)
        unregisterReceiver(startV2rayServiceAndShowNotificationIntentFilter)
        unregisterReceiver(changeUiStateToConnectedBroadCastIntentFilter)
        unregisterReceiver(connectV2rayBroadCastIntentFilter)
        unregisterReceiver(checkConnectActivitySeenIntentFilter)
        unregisterReceiver(mMsgReceiver)
        super.onDestroy()
    }

    /**
     * Stays true until onResume, and the service-start receiver uses it to stop rather than show
     * the connected screen.
     */
    override fun onPause() {
        super.onPause()
        isPaused = true
    }

    /**
     * Re-checks the service and stored connection through the view model and points
     * ConnectivityReceiver's callback here, then hides the loading overlay.
     */
    override fun onResume() {
        super.onResume()
        try {
            mainViewModel.checkConnectionServiceAndConnectionShared()
            ConnectivityReceiver.callback = this
            mainBinding!!.loadingView.visibility = View.GONE
            isPaused = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Cancels any delayed finish scheduled by onStop, so coming back within RESTART_TIME_LIMIT
     * keeps the activity alive.
     */
    override fun onStart() {
        super.onStart()

        finishHandler.removeCallbacks(finishRunnable)
        Log.d("FINISH_RUNNABLE", "Callbacks have been removed!")
    }

    /**
     * Clears every pending dialog and timeout so nothing fires while the activity is hidden, then
     * decides whether to finish immediately, schedule a finish, or stay.
     */
    override fun onStop() {
        super.onStop()

        dismissDialogSafely(interstitialLoadingDialog)
        interstitialLoadingDialog = null

        // Removing the timeout here prevents onConnectionTimeout from running against a dialog
        // that is about to be dismissed.
        connectTimeoutRunnable?.let { connectTimeoutHandler.removeCallbacks(it) }
        connectTimeoutRunnable = null

        // Leaving while the connecting dialog is shown drops the connection attempt
        if (connectingLoadingDialog?.isShowing == true) disconnectV2ray()

        dismissDialogSafely(connectingLoadingDialog)
        connectingLoadingDialog = null

        Log.d("ASAS", "onStop - ${AppPreferences.Key.smartAdsScenario.boolean}")
        val smartConnectAdActive = AppPreferences.Key.INT_SMART_CON_ACTIVE.boolean
        Log.d("RIS", "onStop -> \nisOnConnectingState = $isOnConnectingState \nresumeAfterOnStop = $resumeAfterOnStop \nisOnConnectedState = $isOnConnectedState \ncanShowIntC = $canShowIntConnect \nisIranian = ${AppPreferences.Key.IS_IRANIAN_USER.boolean} \nhandleDismissedSMD = $isSmartAdDismissed \n getSmartAd = ${SmartAd.interstitialAd} \n smartActive = $smartConnectAdActive")

        // The activity finishes on stop only when all of these hold: not connected, not connecting
        // (or the connect interstitial may still show), no resume flag set, an Iranian user, no
        // smart ad dismissed, SmartAd.interstitialAd null, and smart connect ads active.
        if (!isOnConnectedState && (!isOnConnectingState || canShowIntConnect) && !resumeAfterOnStop && AppPreferences.Key.IS_IRANIAN_USER.boolean && !isSmartAdDismissed && SmartAd.interstitialAd == null && smartConnectAdActive) {
            isSmartAdDismissed = false
            finish()
        } else if (!isOnConnectingState && (isOnConnectedState || !resumeAfterOnStop) && AppPreferences.Key.IS_IRANIAN_USER.boolean && AppPreferences.Key.RESTART_TIME_LIMIT_ENABLED.boolean) {
            // The limit is in seconds, so 60 schedules finishRunnable after 60000 ms.
            // handleAppData keeps this value positive whenever the limit is enabled.
            val timeLimit = AppPreferences.Key.RESTART_TIME_LIMIT.int
            finishHandler.postDelayed(finishRunnable, timeLimit * 1000L)
            Log.d("FINISH_RUNNABLE", "starting the process!")
        }
    }
}
