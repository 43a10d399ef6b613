/*
 * Runs app-wide startup and uses activity lifecycle callbacks to drive ad setup when the started
 * activity's localClassName equals the splash activity name. onCreate assigns the shared
 * preferences and sets the connection status when the VPN service is not found running. It then
 * registers itself for lifecycle callbacks, publishes itself in instance, initializes MMKV and
 * AppInitializer, and settles the stored device id, language and region flag. In
 * onActivityStarted, when CONNECTION_STATUS is false, it either requests an app open ad or posts a
 * delayed admob-init intent. When CONNECTION_STATUS is true, it saves a hashed device id,
 * configures and initializes MobileAds and schedules a delayed start task.
 */
package com.selrabex.jimbo2023.app

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import androidx.lifecycle.LifecycleObserver

import storage.AppContainer

import app.di.provider.AdInitRunnable
import app.di.provider.AdsInitListener
import app.di.provider.AppOpenAdLoadCallback
import app.di.provider.AppOpenAdManager
import app.di.provider.BaseApplication
import app.di.provider.DelayedStartTask

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.selrabex.jimbo2023.app.v2ray.service.V2RayVpnService
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences
import com.tencent.mmkv.MMKV

import util.ConnectionHelper
import logging.ErrorLogger

import appcontext.AppContextHolder

import setup.AppInitializer

import bundle.BundleFactory

import service.DeviceIdStore

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Date
import java.util.Locale

class App : BaseApplication(), Application.ActivityLifecycleCallbacks, LifecycleObserver {
    companion object {
        /**
         * Stays null until onCreate assigns it, which happens after lifecycle callbacks are
         * registered.
         */
        var instance: App? = null
        /**
         * Defaults to "en" and is replaced in onCreate only by a non-empty LANGUAGE_LOCALE value.
         */
        var language = "en"
    }

    /**
     * Replaced with a new manager each time an ad load is attempted, and handed to
     * AppOpenAdLoadCallback for that load.
     */
    var appOpenAdManager: AppOpenAdManager? = null

    val adTag = "Admob App Open"

    /**
     * Matches a running service whose class name equals V2RayVpnService's, ignoring case, and
     * whose package is this app's; returns false when none matches.
     */
    val isVpnServiceRunning: Boolean
        get() {
            val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            for (service in manager.getRunningServices(Int.MAX_VALUE)) if (V2RayVpnService::class.java.name.equals(service.service.className, true)) if (service.service.packageName == packageName) return true
            return false
        }

    override fun onActivityStarted(activity: Activity) {
        // App open ads are only handled while the splash screen is shown
        if (activity.localClassName == "com.selrabex.jimbo2023.app.ui.splash.SplashActivity") {
            // This branch runs only while CONNECTION_STATUS is false and always returns, so the
            // MobileAds setup below runs only when the status is true.
            if (!AppPreferences.Key.CONNECTION_STATUS.getBoolean()) {
                if (AppPreferences.Key.SHOW_ADMOB_ADS.getBoolean()) {
                    val appOpenAdUnit = AppPreferences.Key.APP_OPEN_AD_UNIT.getString()
                    val appOpenActive = AppPreferences.Key.APP_OPEN_ACTIVE.getBoolean()
                    if (appOpenAdUnit != null && appOpenActive) {
                        // An existing manager that is busy showing or loading blocks a second
                        // request.
                        if (appOpenAdManager != null && (appOpenAdManager!!.isShowingAd || appOpenAdManager!!.isLoadingAd)) {
                            // An ad is already showing or loading
                        } else {
                            appOpenAdManager = AppOpenAdManager(this)
                            // The manager was just created, so this check sees only the state its
                            // constructor leaves; 14400000 ms is 4 × 60 × 60 × 1000.
                            if (appOpenAdManager!!.isLoadingAd ||
                                appOpenAdManager!!.appOpenAd != null &&
                                Date().time - appOpenAdManager!!.loadTime < 14400000L
                            ) {
                                // An ad loaded less than four hours ago is still usable
                            } else {
                                // Set before the asynchronous load so that a later splash start
                                // hits the busy check above instead of loading again.
                                appOpenAdManager!!.isLoadingAd = true
                                val request = AdRequest.Builder().build()
                                val eventData = BundleFactory.create("label", "AppOpen", "detail", "")
                                var firebaseAnalytics = FirebaseAnalytics.getInstance(AppContextHolder.context)
                                // The analytics event is logged before the load request is sent.
                                firebaseAnalytics.logEvent("AppOpenReqloadAd104.0", eventData)

                                // The ad unit id comes from the preferences
                                AppOpenAd.load(
                                    this, AppPreferences.Key.APP_OPEN_AD_UNIT.getString()!!, request,
                                    AppOpenAdLoadCallback(appOpenAdManager!!, this)
                                )
                            }
                        }
                    } else {
                        // Asks for the AdMob initialization instead of an app open ad
                        val intent = Intent("perform_action")
                        intent.putExtra("action", "admob-init")
                        // Posted 500 ms later with 0 here, when ads are enabled but the app open
                        // unit is missing or inactive; the branch below passes 1 when ads are
                        // turned off.
                        Handler().postDelayed(AdInitRunnable(this, intent, 0), 500)
                    }
                } else {
                    // Asks for the AdMob initialization instead of an app open ad
                    val intent = Intent("perform_action")
                    intent.putExtra("action", "admob-init")
                    Handler().postDelayed(AdInitRunnable(this, intent, 1), 500)
                }
                return
            }
        }
        // Reached only when CONNECTION_STATUS is true, because the ad branch above returns
        // otherwise.
        if (activity.localClassName == "com.selrabex.jimbo2023.app.ui.splash.SplashActivity") {
            var deviceId = ""
            val androidId = Settings.Secure.getString(
                this.contentResolver,
                Settings.Secure.ANDROID_ID
            )!!
            var mDigest: MessageDigest? = null
            try {
                // MD5 yields 16 bytes, which the loop turns into 32 hex characters.
                mDigest = MessageDigest.getInstance("MD5")
                val result = mDigest.digest(androidId.toByteArray())

                val sb = StringBuffer()
                for (b in result) {
                    // Masking turns the signed byte into 0..255, so byte -1 becomes 255 and gives
                    // "ff", while byte 10 gives "a" and is padded to "0a".
                    var hex = Integer.toHexString(0xFF and b.toInt())
                    if (hex.length == 1) hex = "0$hex"
                    sb.append(hex)
                }
                deviceId = sb.toString()
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }
            deviceId = deviceId.uppercase(Locale.ROOT)

            // Saves the hashed device id
            DeviceIdStore.save(deviceId)
            // The request configuration is set before MobileAds.initialize so that it applies to
            // that initialization.
            val configuration = RequestConfiguration.Builder()
                .setTestDeviceIds(listOf("D770EE53850D80D10CCCD7BDD6D82AA8"))
                .build()
            // The start task runs on the main looper after 3000 ms, whether or not the ads
            // initialization has finished.
            Handler(Looper.getMainLooper()).postDelayed(DelayedStartTask(this, 0), 3000)
            MobileAds.setRequestConfiguration(configuration)
            MobileAds.initialize(this, AdsInitListener(this))
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {
        if (!activity.localClassName.equals("com.selrabex.jimbo2023.app.ui.splash.SplashActivity")) {
            if (activity.localClassName.equals("com.selrabex.jimbo2023.app.ui.home.MainActivity")) {
            }
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
    override fun onCreate() {
        super.onCreate()
        // Holds preferences
        try {
            // The preferences are assigned first because the lines after this one read and write
            // through AppContainer.
            AppContainer.sharedPreferences =
                getSharedPreferences("vpn.imevpn.vpnable.gem.shared.preferences", MODE_PRIVATE)

            // The connection status is set to true when no VPN service instance is found; a
            // failure here is logged, and the rest of onCreate still runs.
            if (!isVpnServiceRunning) {
                AppContainer.setConnectionStatus(true)
            }
        } catch (e: Exception) {
            ErrorLogger.logError("App", "onCreate", e, "")
        }

        // Each later step has its own try block, so a failure in one does not stop the others.
        registerActivityLifecycleCallbacks(this)
        instance = this
        try {
            MMKV.initialize(this)
        } catch (e: Exception) {
            ErrorLogger.logError("App", "onCreate", e, "MMKV.initialize(this)")
        }
        try {
            AppInitializer.initialize(this)
            var uniqueDeviceId =
                AppPreferences.Key.UNIQUE_DEVICE_ID.getString()
            // Stores the raw ANDROID_ID, without hashing, only when no id or an empty id is
            // stored.
            if (uniqueDeviceId == null || uniqueDeviceId.length == 0) {
                val androidId = Settings.Secure.getString(
                    getContentResolver(),
                    Settings.Secure.ANDROID_ID
                )
                AppPreferences.Key.UNIQUE_DEVICE_ID.setString(androidId)
            }
            var languageLocale =
                AppPreferences.Key.LANGUAGE_LOCALE.getString()
            if (languageLocale != null && languageLocale.length != 0) {
                languageLocale =
                    AppPreferences.Key.LANGUAGE_LOCALE.getString()
                language = languageLocale!!
            }
            // IS_IRANIAN_USER is rewritten on every launch and becomes true only when both the
            // device time zone ID and the server flag agree.
            if (ConnectionHelper.timeZoneId() == "Asia/Tehran"
                && AppPreferences.Key.IS_IRANIAN_USER_BY_SERVER.getBoolean()
            ) {
                AppPreferences.Key.IS_IRANIAN_USER.setBoolean(true)
            } else {
                AppPreferences.Key.IS_IRANIAN_USER.setBoolean(false)
            }
        } catch (e: Exception) {
            ErrorLogger.logError("App", "onCreate", e, "")
        }
    }
}
