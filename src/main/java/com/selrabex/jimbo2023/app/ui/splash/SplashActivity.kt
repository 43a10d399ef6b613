/*
 * Runs the startup screen: it chooses where app settings come from, stores them, and decides
 * whether to start a VPN connection before opening MainActivity. onCreate records whether
 * V2RayVpnService is already running, derives IS_IRANIAN_USER from the device time zone, and
 * starts the progress animation. The first "perform_action" local broadcast, registered in
 * onStart, starts the consent check and resolveBaseUrl, which leads to checkNetworkAndFetch.
 * resolveStartupRoute tries the server, then the proxy, then the cached payload, and every success
 * goes through handleAppData. handleAppData stores the settings under Key and branches to
 * connectSmartServer, startVpnService, startAdTimeout, SecondSplashActivity, a dialog, or
 * finishProgressAndNavigate and proceedToMain. Delayed steps are posted on mainHandler, and
 * onDestroy removes them.
 */
package com.selrabex.jimbo2023.app.ui.splash

import android.Manifest
import android.app.ActivityManager
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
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
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.proxy.PermissionType
import app.proxy.fetchAppDataViaProxy
import app.ui.progress.AutoProgress
import bindings.ViewBindings
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.App
import com.selrabex.jimbo2023.app.ui.cv.ButtonRegular
import com.selrabex.jimbo2023.app.ui.cv.TextViewExtraBold
import com.selrabex.jimbo2023.app.ui.cv.TextViewRegular
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.ui.secondsplash.SecondSplashActivity
import com.selrabex.jimbo2023.app.v2ray.dto.EConfigType
import com.selrabex.jimbo2023.app.v2ray.dto.ProfileItem
import com.selrabex.jimbo2023.app.v2ray.dto.ServersCache
import com.selrabex.jimbo2023.app.v2ray.dto.V2rayConfig
import com.selrabex.jimbo2023.app.v2ray.service.V2RayServiceManager
import com.selrabex.jimbo2023.app.v2ray.service.V2RayVpnService
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences.Key
import common.AppUtils
import dagger.hilt.android.AndroidEntryPoint
import com.selrabex.jimbo2023.app.ui.binding.AboutDialogBinding
import entity.AppData
import util.ConnectionHelper
import logging.ErrorLogger
import mapper.SettingsMapper
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.Dns
import okhttp3.OkHttpClient
import storage.AppContainer
import com.selrabex.jimbo2023.app.v2ray.repository.ServerRepository
import service.DeviceIdStore
import java.util.Locale

@AndroidEntryPoint
class SplashActivity : Hilt_SplashActivity() {
    val logTag = "SplashActivity"

    /**
     * Stays true until connectSmartServer sets it false. After that, the next onPause goes through
     * finishIfSmartConnectStarted, which finishes the activity and sets this back to true.
     */
    private var keepOnPause = true
    /**
     * Set by handleAppData when the device zone appears in BLOCKED_TIMEZONES and never cleared
     * here. While true, proceedToMain and the non-IS_IRANIAN_USER branch show the blocked dialog
     * instead of navigating.
     */
    private var blockedTimezoneMatched = false
    /**
     * Lets the fast path in resolveStartupRoute run at most once per activity instance, even if
     * the route is resolved again.
     */
    private var addressResolveStarted = false
    /**
     * Makes the receiver act only on its first broadcast. Later "perform_action" broadcasts,
     * including any after onStart registers it again, do not repeat the consent check or
     * resolveBaseUrl.
     */
    private var startSignalHandled = false
    private val viewModel: SplashViewModel by viewModels()
    private var binding: ViewBindings? = null
    private var receiver: BroadcastReceiver? = null
    private lateinit var consentInformation: ConsentInformation
    /**
     * Every delayed step (navigation, startVpnService, startAdTimeout, the 5000 ms wait) is posted
     * here, so onDestroy can drop them all with one call.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Only startAdTimeout adds to this list, and nothing removes entries. onDestroy walks the list
     * to cancel each runnable.
     */
    private val pendingRunnables = ArrayList<Runnable>()
    val gson = Gson()
    /**
     * Set to -1 when the consent lookup throws, 1 when a consent form is available, and 0
     * otherwise or before the asynchronous callback arrives. finishProgressAndNavigate navigates
     * at once for -1 and 1 and waits 5000 ms for 0.
     */
    private var gdprStatus  = 0
    /**
     * Null until onCreate registers it. showPermissionDialog launches it, and its result either
     * connects or navigates on.
     */
    private var vpnPermissionLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Assigned inside the try block in onCreate. onDestroy, checkNetworkAndFetch and
     * finishProgressAndNavigate read it, so they depend on that assignment having succeeded.
     */
    private lateinit var autoProgress: AutoProgress

    private fun initAndroidPermission() {

        // Below API 33, posting notifications needs no runtime permission, so notifications are
        // set up directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            AppUtils.initNotifications(this)
        } else {
            when {
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED -> {
                    AppUtils.initNotifications(this)
                }

                // The system returns false here both on the first request and after the user has
                // permanently denied. In the second case the launcher reports denial without
                // showing any UI. When a rationale should be shown, neither branch matches and
                // nothing is done.
                !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS) -> {

                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
    }

    /**
     * The update is asynchronous, so gdprStatus changes only when a callback fires. A failure
     * callback gives 0, the same value as "no form", and only a synchronous exception gives -1.
     */
    fun checkGdprConsent() {
        try{
            val consentParams = ConsentRequestParameters.Builder().build()
            consentInformation = UserMessagingPlatform.getConsentInformation(this)
            consentInformation.requestConsentInfoUpdate(this, consentParams, {
                if (consentInformation.isConsentFormAvailable) {
                    gdprStatus = 1

                }
                else{
                    gdprStatus = 0
                }
            }, {
                    gdprStatus = 0

            })
        }
        catch (ex: Exception){
            gdprStatus = -1
            ErrorLogger.logError(logTag, "checkGDPR", ex, "")
        }

    }

    /**
     * Registered as a property initializer so the launcher exists before the activity is started,
     * as registerForActivityResult requires. A denial leaves notifications uninitialized without
     * any message.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted: Boolean ->
        if (isGranted) {
            AppUtils.initNotifications(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        try {
            // getExternalFilesDir returns null when external storage is unavailable, and the
            // private app directory is then used instead.
            val extDir = getExternalFilesDir("assets")
            val assetRoot = extDir?.absolutePath
                ?: getDir("assets", Context.MODE_PRIVATE).absolutePath

            // The copy runs on IO without being awaited. An exception thrown inside the coroutine
            // is not caught by the surrounding try, which only covers choosing the directory and
            // launching.
            lifecycleScope.launch(Dispatchers.IO) { copyAssets(this@SplashActivity, assetRoot) }

        } catch (ex: java.lang.Exception) {
            ErrorLogger.logError(logTag, "copyAssets", ex, "")
        }

        // Check whether the v2ray core is already running
        val activityManager = this.getSystemService(ACTIVITY_SERVICE) as ActivityManager
        var isServiceRunning = false

        // Int.MAX_VALUE means no limit on how many services are returned. A match needs both the
        // class name (ignoring case) and a package name that contains this app's package.
        val services = activityManager.getRunningServices(Int.MAX_VALUE)

        for (serviceInfo in services) {
            if (V2RayVpnService::class.java.name.equals(
                    serviceInfo.service.className,
                    ignoreCase = true
                ) && serviceInfo.service.packageName.contains(this.packageName)
            ) {
                isServiceRunning = true//Process already running
                break
            }
        }
        // Stored as an inverted flag: "stopped" is true only when no matching service was found.
        AppContainer.setServiceStopped(!isServiceRunning)

        Log.d("TIMEZONE", Key.SELECTED_TIMEZONES.getStringList().toString())

        val userTimezone = ConnectionHelper.timeZoneId()
        val preferredTimezone = Key.SELECTED_TIMEZONES.getStringList()

        // This write is the final value only when SELECTED_TIMEZONES is null or empty. For
        // example, zone "Europe/Berlin" with the server flag false and a list containing
        // "Europe/Berlin" ends as true through the loop below.
        val isIranianUser =
            userTimezone == "Asia/Tehran" && Key.IS_IRANIAN_USER_BY_SERVER.getBoolean()

        Key.IS_IRANIAN_USER.setBoolean(isIranianUser)

        preferredTimezone?.forEach {
            Log.d("TIMEZONE", it)
            // Any matching entry sets IS_IRANIAN_USER, and any non-empty list gives true when the
            // device zone is Asia/Tehran. Otherwise the value written from isIranianUser stays.
            val isMatched = userTimezone == it || userTimezone == "Asia/Tehran"
            if (isMatched) Key.IS_IRANIAN_USER.setBoolean(true)
        }

        // Only creates the receiver. Registration happens in onStart, which runs after onCreate
        // returns.
        initReceivers()
        //show notification permission
        try {
            initAndroidPermission()
        }catch (ex: Exception) {
            ErrorLogger.logError(logTag, "askNotificationPermission", ex, "")
        }

        // A stored 0 is treated as unset and replaced with 1800. handleAppData may later lower it
        // to 380.
        if (Key.USER_CONNECTION_LIMIT.getInt() == 0) {
            Key.USER_CONNECTION_LIMIT.setInt(1800)
        }

        // Registered during onCreate, before the activity starts. A granted VPN consent connects
        // the smart server, and any other result navigates on without connecting.
        vpnPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                if (result.resultCode == RESULT_OK) {
                    connectSmartServer()
                } else {
                    finishProgressAndNavigate()
                }
            }

        // The extra must be the string "true". It sends message code 4 and marks the service
        // stopped, overriding the running-service check made above.
        if (intent.extras?.getString("limited") == "true") {
            DeviceIdStore.sendMessage(this, 4)
            AppContainer.setServiceStopped(true)
        }

        try {
            binding = ViewBindings.inflateSplash(layoutInflater)
            AppContainer.setSmartConnected(false)
            // On API 30 and above the bars are hidden through the insets controller. The older
            // path uses requestWindowFeature, which must run before setContentView, so this block
            // has to stay above it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.decorView.windowInsetsController?.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            } else {
                this.requestWindowFeature(Window.FEATURE_NO_TITLE)
                this.window?.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
            }
            // Keep screen on
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            setContentView(binding!!.root as ConstraintLayout)
            try {
                // On API 26 exactly the orientation is left unspecified. Elsewhere it is locked to
                // portrait, and any failure is only logged.
                this.requestedOrientation =
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            } catch (e: Exception) {
                ErrorLogger.logError(logTag, "OnCreate", e, "requestedOrientation")
            }

            // The progress text moves in segments: 5 to 25 here, 25 to 40 in checkNetworkAndFetch,
            // and a jump to 100 in finishProgressAndNavigate.
            autoProgress =
                AutoProgress(binding!!.second as TextViewExtraBold, this.lifecycleScope)

            // Reset on every start. handleAppData turns smart off if it finds this true, so it
            // only sees true when something sets it in between.
            Key.SC_RUNNING.setBoolean(false)
            (binding!!.third as TextViewRegular).text = resources.getString(R.string.app_version) + " 104.0"
            (binding!!.first as ImageView).setImageResource(R.drawable.exp_logo)
            autoProgress.animate(5, 25)
        } catch (ex: Exception) {
            ErrorLogger.logError(logTag, "onCreate", ex, "")
        }

    }

    private fun initReceivers() {
        receiver = object : BroadcastReceiver() {
            // Ignores the intent's contents, so any broadcast with action "perform_action"
            // triggers the startup work.
            override fun onReceive(context: Context?, intent: Intent?) {
                if (startSignalHandled) return
                // Set before the work runs, so a later broadcast is ignored even if resolveBaseUrl
                // has not finished.
                startSignalHandled = true
                checkGdprConsent()
                resolveBaseUrl()
            }
        }
    }

    /**
     * Used when the domain race fails. It writes the default base URL, marks it resolved, then
     * continues on the activity that was passed in.
     */
    fun applyDefaultServerConfig(activity: SplashActivity) {
        Key.BASE_URL.setString("https://www.api-server.example")
        Key.KEY_BASE_URL_RESOLVED.setBoolean(true)
        activity.checkNetworkAndFetch()
    }
    /**
     * STATIC_CONFIG_DELAY is in seconds and clamped to at least 10. A stored 3 is rewritten to 10
     * and gives 10000 ms, while a stored 15 gives 15000 ms. With no usable network only a toast is
     * shown and nothing here retries.
     */
    fun checkNetworkAndFetch() {
        val delayKey = Key.STATIC_CONFIG_DELAY
        if (delayKey.getInt() < 10) {
            delayKey.setInt(10)
        }
        val delayMs = delayKey.getInt() * 1000L
        Log.d("DELAY\$", "delay= $delayMs")

        // needsAddressFetch is cleared only after a usable network is found, so the 25 to 40
        // segment repeats on each call until the fetch starts.
        if (needsAddressFetch) {
            autoProgress.animate(25,40)
        }

        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // Comparing with true turns "no active network" (null) into false.
        val ok = cm.activeNetwork?.let { netUsableForFetch(cm, it) } == true

        if (ok) {
            needsAddressFetch = false

            lifecycleScope.launch {
                fetchAppDataWithDelay(this@SplashActivity, delayMs)
            }

        } else {
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show()
        }
    }


    /**
     * Exactly "1" selects the default URL. Any other value is decrypted and kept only if it starts
     * with "https", and a non-https result or an exception falls back to the default. Every path
     * marks the URL resolved, so resolveBaseUrl skips the race on the next launch.
     */
    fun applyBaseUrl(baseUrl: String) {
        when (baseUrl) {
            "1" -> {
                Key.BASE_URL.setString("https://www.api-server.example")
                Key.KEY_BASE_URL_RESOLVED.setBoolean(true)
            }
            else -> {
                try {
                    val url = DeviceIdStore.decrypt(this, baseUrl)
                    if (url.startsWith("https")) {
                        Key.BASE_URL.setString(url)
                        Key.KEY_BASE_URL_RESOLVED.setBoolean(true)
                    } else {
                        Key.BASE_URL.setString("https://www.api-server.example")
                        Key.KEY_BASE_URL_RESOLVED.setBoolean(true)
                    }
                } catch (e: Exception) {
                    Key.BASE_URL.setString("https://www.api-server.example")
                    Key.KEY_BASE_URL_RESOLVED.setBoolean(true)
                }
            }
        }
    }

    // Opens the link in the matching app, falling back to any handler
    fun openLink(url: String) {
        // If building the intent throws, the stack trace is printed and the method returns without
        // opening anything.
        val intent = try {
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Prefixes are checked in order and the first match pins the package. The first
                // prefix also starts with "http", so it must stay ahead of the http branch.
                if (url.startsWith("https://instagram.com")) {
                    setPackage("com.instagram.android")
                } else if (url.startsWith("http") || url.startsWith("googlechrome")) {
                    setPackage("com.android.chrome")
                } else if (url.startsWith("market")) {
                    setPackage("com.android.vending")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            try {
                // Clearing the package lets any installed handler take the same view intent, and
                // the new-task flag is kept.
                intent.setPackage(null)
                startActivity(intent)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * True until checkNetworkAndFetch first finds a usable network. It also controls the 25 to 40
     * progress segment.
     */
    private var needsAddressFetch = true
    /**
     * Checks the transport type only, not whether the network actually reaches the internet.
     * Cellular, Wi-Fi and VPN pass, any other transport fails, and a null capabilities object or
     * an exception gives false.
     */
    private fun netUsableForFetch(cm: ConnectivityManager, n: Network): Boolean {
        return try {
            val caps = cm.getNetworkCapabilities(n) ?: return false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        } catch (e: Exception) {
            false
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        // The locale is applied before super.attachBaseContext so the activity's resources resolve
        // in App.language. A null newBase is passed through unchanged.
        val intendedLocale = Locale(App.language)
        // Locale.setDefault changes the default for the whole process, not only for this activity.
        Locale.setDefault(intendedLocale)

        val resources = newBase?.resources
        val configuration = resources?.configuration

        configuration?.setLocale(intendedLocale)

        // Create an updated context based on the new configuration
        val updatedContext = configuration?.let { newBase?.createConfigurationContext(it) }

        super.attachBaseContext(updatedContext ?: newBase)
    }

    /**
     * Two paths are chosen by IS_IRANIAN_USER. When the flag is false, the domain list URL is
     * chosen by the device zone and handed to fetchDomainList. When it is true, the cached URL is
     * reused or a domain race is run.
     */
    fun resolveBaseUrl() {

        if (!Key.IS_IRANIAN_USER.getBoolean()) {

            try {
                val cm =
                    getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
                cm.activeNetwork?.takeIf { netUsableForFetch(cm, it) }
                    ?: run {
                Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show()
                // run is inline, so this return leaves resolveBaseUrl itself after the toast.
                return
            }

                val client = OkHttpClient.Builder()
                    .dns(Dns.SYSTEM)
                    .build()

            val timeZoneId = ConnectionHelper.timeZoneId()
            // IS_IRANIAN_USER can be false while the zone is "Asia/Tehran". That happens when the
            // server flag is false and SELECTED_TIMEZONES is null or empty, and then the first URL
            // is used.
            val isIranianTimezone = (timeZoneId == "Asia/Tehran")
            val externalUrl =
                if (isIranianTimezone) "https://raw.githubusercontent.com/example-owner/example-repo/main/domainx.txt"
                else "https://raw.githubusercontent.com/example-owner/example-repo/main/domain.txt"

            // The launch returns at once. The catch below covers only failures before the
            // coroutine starts, such as the service lookup or client build.
            lifecycleScope.launch {
                fetchDomainList(this@SplashActivity, client, externalUrl)
            }
        } catch (ex: Exception) {
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show()
        }
        } else {
            val prefs = AppContainer.sharedPreferences
            // The flag is read by its literal key from AppContainer.sharedPreferences. A null
            // preferences object counts as not resolved and leads to the race.
            if (prefs?.getBoolean("KEY_BASE_URL_RESOLVED", false) == true) {
                checkNetworkAndFetch()
            } else {
                lifecycleScope.launch {
                    // A lost race still continues, because applyDefaultServerConfig stores the
                    // default URL and then fetches.
                    if (raceDomainUrls()) {
                        checkNetworkAndFetch()
                    } else {
                        applyDefaultServerConfig(this@SplashActivity)
                    }
                }
            }
        }
    }

    /**
     * Sources are tried in a fixed order: the fast path at most once, then the proxy, then the
     * cached payload. If all fail, smart is turned off and a toast is shown, and the splash stays
     * without navigating.
     */
    suspend fun resolveStartupRoute() {
        // Fast path: Iranian user with cached base URL -> go straight to domain race.
        val prefs = AppContainer.sharedPreferences
        if (
            Key.IS_IRANIAN_USER.getBoolean() &&
            prefs?.getBoolean("KEY_BASE_URL_RESOLVED", false) == true &&
            !addressResolveStarted
        ) {
            addressResolveStarted = true
            if (raceDomainUrls()) {
                // The timeout is STATIC_CONFIG_DELAY seconds times 1000, so 10 gives 10000 ms. A
                // stored 0 would make withTimeout expire immediately, and checkNetworkAndFetch
                // raises the value to at least 10.
                val ok = tryFetchAppDataOnce(timeoutMs = Key.STATIC_CONFIG_DELAY.getInt()*1000L)
                if (ok) return
            }
        }
        // Fall back: try server via proxy directly
        if (tryFetchAppDataViaProxy(timeoutMs = Key.STATIC_CONFIG_DELAY.getInt()*1000L)) return
        // Fallback: use last known AppData from cache
        if (tryUseCachedAppData()) return

        // Final fallback: give up and show generic error
        AppContainer.setSmartActive(false)


        Toast.makeText(this, "Server error, Please try again after a few minuets!", Toast.LENGTH_LONG).show()
    }

    // Try to fetch AppData once
    suspend fun tryFetchAppDataOnce(timeoutMs: Long): Boolean {
        // A timeout raises TimeoutCancellationException, which is an Exception and is caught here
        // as false. Exceptions thrown by handleAppData are also caught, after any preferences it
        // already wrote.
        return try {
            val result = withTimeout(timeoutMs) {
                loadAppDataFromServer(this@SplashActivity)
            }
            if (result != null) {
                handleAppData(result)
                true
            } else false
        } catch (ex: Exception) {
            ErrorLogger.logError(logTag, "fetchAppData", ex, "tryFetchAppDataOnce failed")
            false
        }
    }

    // Try to fetch AppData through proxy path
    suspend fun tryFetchAppDataViaProxy(timeoutMs: Long): Boolean {
        return try {
            val payload = withContext(Dispatchers.IO) {
                fetchAppDataViaProxy(timeoutMs)
            }

            // A payload without settings is rejected here, so handleAppData never receives one
            // from the proxy path.
            if (payload.settings == null) {
                throw IllegalStateException("Proxy payload.settings is null AFTER decryption")
            }
            handleAppData(payload)
            true

        } catch (ex: Exception) {
            ErrorLogger.logError(logTag, "tryFetchAppDataViaProxy", ex, "")
            false
        }
    }
    private fun tryUseCachedAppData(): Boolean {
        // handleAppData writes this key before checking settings, so the cache holds the last
        // payload handled by any path.
        val cached = Key.LAST_APP_DATA_JSON.getString() ?: return false

        return try {
            val data = gson.fromJson(cached, AppData::class.java) as AppData
            Log.d("handleAppData", "Using cached AppDataPayloadEntity")

            // The refresh flag is set before handling. A cached payload whose settings are null
            // makes handleAppData return early, yet this still reports true.
            Key.NEEDS_BACKGROUND_APP_DATA_REFRESH.setBoolean(true)
            handleAppData(data)
            true
        } catch (ex: Exception) {
            ErrorLogger.logError(logTag, "tryUseCachedAppData", ex, "Failed to parse cached AppDataPayloadEntity")
            false
        }
    }

    suspend fun raceDomainUrls(): Boolean {
        val primary = "https://raw.githubusercontent.com/example-owner/example-repo/main/domainx.txt"
        val mirror  = "https://gitlab.com/example-owner/example-repo/-/raw/main/domainx.txt"
        // Blank URLs are dropped, so both constants here leave two candidates for probeDomains.
        val urls = listOf(primary, mirror).filter { it.isNotBlank() }

        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.activeNetwork?.takeIf { netUsableForFetch(cm, it) } ?: run {
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show()
            return false
        }

        val client = OkHttpClient.Builder()
            .dns(Dns.SYSTEM)
            .build()

        return try {
            // The whole race is limited to 10000 ms. Its winner's text goes through applyBaseUrl,
            // and any Throwable, including the timeout, gives false.
            val win = withTimeout(10000L) {
                probeDomains(this@SplashActivity, urls, client)
            }
            applyBaseUrl(win.text)
            true
        } catch (t: Throwable) {
            Log.w("initAppAddress", "race failed: $t")
            false
        }
    }

    fun startAdTimeout() {
        // Waits 3500 ms when smartAdsScenario is set and 200 ms otherwise before opening
        // MainActivity.
        val delay = if (Key.smartAdsScenario.getBoolean()) 3500L else 200L

        try {
            val r = Runnable {
                // Marks smart as connected only at hand-off. startVpnService had set it false when
                // the VPN started.
                AppContainer.setSmartConnected(true)
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
            // Kept in the list so onDestroy can cancel it if the activity dies before the delay
            // ends.
            pendingRunnables.add(r)

            mainHandler.postDelayed(r, delay)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }

    override fun onDestroy() {
        binding = null

        autoProgress.job?.cancel()
        autoProgress.job = null
        for (action in pendingRunnables) mainHandler.removeCallbacks(action)
        // Passing null clears every callback and message on the handler, including the 200 ms,
        // 3000 ms and 5000 ms posts that are not in pendingRunnables.
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
        // The receiver is unregistered only here, although onStart registers it on every start.
        receiver?.let {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
        }
    }

    override fun onPause() {
        super.onPause()
        // Once connectSmartServer has run, the next pause finishes the splash and turns smart off.
        // The pause caused by starting MainActivity counts as one.
        finishIfSmartConnectStarted()
    }

    override fun onStart() {
        super.onStart()
        receiver?.let {
            // Registered on every start with action "perform_action". initReceivers must already
            // have created the receiver, or this does nothing.
            LocalBroadcastManager.getInstance(this)
                .registerReceiver(it, IntentFilter("perform_action"))
        }

    }

    private fun finishIfSmartConnectStarted() {
        if (!keepOnPause) {

            AppContainer.setSmartActive(false)
            keepOnPause = true
            finish()
        }
    }

    /**
     * Sets the connected flag to true on every path, including paths where no VPN was started. It
     * clears SMART_ACTIVE if that is still set.
     */
    fun proceedToMain() {
        AppContainer.setSmartConnected(true)
        if (Key.SMART_ACTIVE.getBoolean()) {
            AppContainer.setSmartActive(false)
        }

        if (blockedTimezoneMatched) {
            showBlockedTimezoneDialog()
        } else {
            // Posted on mainHandler, so onDestroy drops the navigation if the activity is
            // destroyed within the 200 ms.
            mainHandler.postDelayed({
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            }, 200)
        }
    }

    fun handleAppData(result: AppData) {
        // The cache is rewritten before the null check on settings, so even an unusable payload
        // replaces the last cached one.
        val json = gson.toJson(result)
        Key.LAST_APP_DATA_JSON.setString(json)

        // Without settings nothing else is stored and no navigation happens.
        val settingsEntity = result.settings ?: return
        val appSettings = SettingsMapper.toSettingsConfig(settingsEntity)

        Log.d("handleAppData", "settingsEntity : $settingsEntity")
        Log.d("handleAppData", "Settings : $appSettings")
        val generalSettings = appSettings.app
        Log.d("handleAppData", "app : $generalSettings")
        val adsSettings = appSettings.admob
        Log.d("handleAppData", "admob : $adsSettings")
        val appUpdate = appSettings.appUpdate
        Log.d("handleAppData", "appUpdate : $appUpdate")

        viewModel.saveSettings(
            generalSettings, adsSettings, appUpdate
        )

        adsSettings.smartInterstitial.apply {
            // the two app-open flags are swapped before they are stored
            val appOpenOnBackEnabled = appOpenActive.also {
                appOpenActive = appOpenInIran
                appOpenInIran = it
            }
            Key.APP_OPEN_ACTIVE.setBoolean(appOpenOnBackEnabled)
            Key.APP_OPEN_IN_IRAN.setBoolean(appOpenActive)
            Key.INT_SMART_CON_ACTIVE.setBoolean(activeConnect)
            Key.INT_SMART_DISCONNECT_ACTIVE.setBoolean(activeDisconnect)
            Key.INTERSTITIAL_SMART_CONNECT_AD_UNIT.setString(adUnitConnect)
            Key.INTERSTITIAL_SMART_DISCONNECT_AD_UNIT.setString(adUnitDisconnect)
            Key.INT_SMART_CON_INTERVAL.setInt(intervalConnect)
            Key.INT_SMART_DISCONNECT_INTERVAL.setInt(intervalDisconnect)
        }
        Key.APP_VERSION.setFloat(appUpdate.version)
        Key.FORCE_UPDATE.setBoolean(appUpdate.forceUpdate)
        Key.UPDATE_LINK.setString(generalSettings.updateLink)
        Key.AUTO_CONNECT.setBoolean(generalSettings.autoConnect)
        Key.CONNECTION_PING.setBoolean(generalSettings.connectionPing)
        Key.AUTO_CONNECT_PING.setBoolean(generalSettings.autoConnectPing)
        Key.LOAD_SMART_TOGETHER.setBoolean(generalSettings.loadSmartTogether)
        Key.FOREIGN_SMART.setBoolean(generalSettings.foreignSmart)
        // The timezone lists stored here are read in onCreate, so they affect IS_IRANIAN_USER and
        // the blocked check from the next launch.
        Key.SELECTED_TIMEZONES.setStringList(generalSettings.selectedTimezones)
        Key.BLOCKED_TIMEZONES.setStringList(generalSettings.blockedTimezones)
        // Overwrites the delay with the server value, which may be under 10. checkNetworkAndFetch
        // raises it again when it next runs.
        Key.STATIC_CONFIG_DELAY.setInt(generalSettings.staticConfigDelay)
        // CLICK_TO_CON follows the server only when IS_IRANIAN_USER is true and is forced true
        // otherwise.
        if (Key.IS_IRANIAN_USER.getBoolean()) {
            Key.CLICK_TO_CON.setBoolean(generalSettings.clickToConnect)
        } else {
            Key.CLICK_TO_CON.setBoolean(true)
        }


        val smartProfiles = result.smartProfiles
        Log.d("handleAppData", "smartProfiles : $smartProfiles")
        if (smartProfiles.isNullOrEmpty()) {
            AppContainer.setSmartActive(false)
        } else {
            // One encrypted profile is picked at random on each handling, so repeated launches may
            // store different servers.
            val encryptedSmart = smartProfiles.random()
            Log.d("handleAppData", "encryptedSmart : $encryptedSmart")
            Key.SMART_SERVER.setString(encryptedSmart)
            AppContainer.setSmartActive(true)
        }

        // Null values fall back to the literal DNS default and to a 350 ms smart delay.
        val dnsServer = generalSettings.dnsServer ?: "8.8.8.8"

        Key.DNS_SERVER.setString(dnsServer)
        Key.DELAY_SMART.setInt(generalSettings.delaySmart ?: 350)


        // The limit is enabled only when both the flag is on and the value is positive. For
        // example, enabled with a limit of 0 stores disabled and 60.
        if (generalSettings.restartTimeLimitEnabled && generalSettings.restartTimeLimit > 0) {
            Key.RESTART_TIME_LIMIT_ENABLED.setBoolean(generalSettings.restartTimeLimitEnabled)
            Key.RESTART_TIME_LIMIT.setInt(generalSettings.restartTimeLimit)
        } else {
            Key.RESTART_TIME_LIMIT_ENABLED.setBoolean(false)
            Key.RESTART_TIME_LIMIT.setInt(60)

        }

        // Reads the stored DNS back and copies it into the server repository's settings under
        // "pref_vpn_dns".
        val vpnDnsLocal = Key.DNS_SERVER.getString()
        ServerRepository.settingsStorage().encode("pref_vpn_dns", vpnDnsLocal)


        try {
            // Branches are checked in order; loadAdsByVpnAll alone enables ad loading whatever the
            // user's region.
            when {
                generalSettings.loadAdsByVpnAll -> {
                    AppContainer.setLoadAdsByVpn(true)
                }
                Key.IS_IRANIAN_USER.getBoolean() && generalSettings.loadAdsByVpnIranian -> {
                    AppContainer.setLoadAdsByVpn(true)
                }
                Key.IS_IRANIAN_USER.getBoolean() == false && generalSettings.loadAdsByVpnForeign -> {
                    AppContainer.setLoadAdsByVpn(true)
                }
                else -> {
                    AppContainer.setLoadAdsByVpn(false)
                }
            }

        } catch (ex: Exception) {
            ErrorLogger.logError(logTag, "setupLoadAdsMode", ex, "")
        }

        // The literal parses to 104.0, the same version shown on screen. A server version of 105.0
        // with force update lowers the connection limit to 380, while 104.0 leaves it unchanged
        // because the comparison is strict.
        if ("104.0".toFloat() < AppContainer.getAppVersion() && AppContainer.getForceUpdate() == true) {
            Key.USER_CONNECTION_LIMIT.setInt(380)
        }

        if (Key.IS_FIRST_TIME_LAUNCH.getBoolean()) {
            AppContainer.setAppLaunchCount(0)
        }


        // Needs an exact string match with the current zone ID. It can set the flag but never
        // clears it.
        Key.BLOCKED_TIMEZONES.getStringList()?.forEach {
            Log.d("BLOCKED_TIMEZONE", it)
            if (it == ConnectionHelper.timeZoneId()) {
                blockedTimezoneMatched =
                    true
            }
        }


        if (Key.SC_RUNNING.getBoolean()) {
            AppContainer.setSmartActive(false)
        }

        // The operators list is stored as JSON. Gson writes the text "null" when the list is null.
        val operatorsJson = gson.toJson(result.operators)
        Key.OPERATORS_JSON.setString(operatorsJson)

        Log.d(
            "handleAppData", "AppPreferences.operatorsJson : " + Key.OPERATORS_JSON.getString()
        )

        // Each gate that fails turns smart off and navigates: smart active, either interstitial
        // enabled, an ad unit present, and the launch count reaching an interval. Only when all
        // pass does IS_IRANIAN_USER decide between connecting, asking consent,
        // SecondSplashActivity or the blocked dialog.
        val smartActive = Key.SMART_ACTIVE.getBoolean()
        if (smartActive) {
            val activeConnect = Key.INT_SMART_CON_ACTIVE.getBoolean()
            val activeDisconnect = Key.INT_SMART_DISCONNECT_ACTIVE.getBoolean()
            if (activeConnect || activeDisconnect) {
                val connectAdsId =
                    Key.INTERSTITIAL_SMART_CONNECT_AD_UNIT.getString()
                val disconnectAdsId =
                    Key.INTERSTITIAL_SMART_DISCONNECT_AD_UNIT.getString()

                // Only null fails this check, so an empty ad unit string still passes.
                if (connectAdsId != null || disconnectAdsId != null) {
                    val currentLaunch = Key.APP_LAUNCH_COUNT.getInt()
                    val reqConnect = Key.INT_SMART_CON_INTERVAL.getInt()
                    val reqDisconnect =
                        Key.INT_SMART_DISCONNECT_INTERVAL.getInt()

                    // Either interval is enough. With a launch count of 3 and intervals 5 and 2,
                    // the check passes because 3 is at least 2.
                    if (currentLaunch >= reqConnect || currentLaunch >= reqDisconnect) {
                        if (Key.IS_IRANIAN_USER.getBoolean()) {
                            // prepare returns null when VPN consent is already held, so connecting
                            // can start at once. Otherwise the dialog offers the consent flow.
                            if (VpnService.prepare(this) == null) {
                                val smartServer = Key.SMART_SERVER.getString()

                                Log.d("SMART_SERVER DEVTAG","AppPreferences.smartServer = $smartServer")

                                // A missing or empty stored server hands off to
                                // SecondSplashActivity instead of connecting.
                                if (smartServer.isNullOrEmpty()) {

                                    startActivity(
                                        Intent(
                                            this@SplashActivity,
                                            SecondSplashActivity::class.java
                                        )
                                    )
                                    finish()
                                }
                                else
                                {
                                    connectSmartServer()
                                }

                            } else {

                                showPermissionDialog(PermissionType.SMART)
                            }

                        } else {
                            if (blockedTimezoneMatched) {
                                showBlockedTimezoneDialog()
                            } else {
                                if (Key.FOREIGN_SMART.getBoolean()) {
                                    startActivity(
                                        Intent(
                                            this@SplashActivity,
                                            SecondSplashActivity::class.java
                                        )
                                    )
                                    finish()
                                } else {
                                    AppContainer.setSmartActive(false)
                                    finishProgressAndNavigate()
                                }

                            }
                        }
                    } else {
                        AppContainer.setSmartActive(false)
                        finishProgressAndNavigate()
                    }

                } else {
                    AppContainer.setSmartActive(false)
                    finishProgressAndNavigate()
                }
            } else {
                Log.d("DEVTAG", "DEVTAG SMART NOT ACTIVATE1")
                AppContainer.setSmartActive(false)
                finishProgressAndNavigate()
            }

        } else {
            AppContainer.setSmartActive(false)
            finishProgressAndNavigate()
        }
    }

    fun startVpnService() {
        try {
            // connectSmartServer clears the list before saving, so an empty list here means no
            // server was stored by the time this runs. The app then goes to main without a VPN.
            if (ServerRepository.serverList().isEmpty()) {
                AppContainer.setSmartActive(false)
                proceedToMain()
            } else {
                // Total time from connectSmartServer to MainActivity is 3000 ms plus DELAY_SMART
                // plus the ad delay. With the defaults and smartAdsScenario on, that is 3000 + 350
                // + 3500 = 6850 ms.
                V2RayServiceManager.startV2Ray(this, true)

                AppContainer.setSmartConnected(false)

                DeviceIdStore.sendMessage(this, 9991)

                val delay=Key.DELAY_SMART.getInt()

                // An activity that is already finishing, for example through the keepOnPause
                // finish, does not schedule the hand-off.
                if (isFinishing.not()) {

                    mainHandler.postDelayed({
                        startAdTimeout()
                    }, delay.toLong())

                }
            }

        } catch (ex: Exception) {
            // Any failure while starting turns smart off and navigates without a VPN, then logs
            // the error.
            AppContainer.setSmartActive(false)

            finishProgressAndNavigate()
            ErrorLogger.logError(logTag, "startV2Ray", ex, "")
        }
    }
    fun finishProgressAndNavigate() {
        // An active smart flag is cleared and message code 4 is sent before leaving, matching the
        // "limited" handling in onCreate.
        if (Key.SMART_ACTIVE.getBoolean()) {
            AppContainer.setSmartActive(false)
            DeviceIdStore.sendMessage(this, 4)
        }
        AppContainer.setSmartConnected(false)
        // For -1 and 1 the progress jumps to 100 and its job is cancelled before navigating.
        // runOnUiThread runs at once when already on the main thread.
        if(gdprStatus == -1) {
            autoProgress.animate(100, 100)
            autoProgress.job?.cancel()
            autoProgress.job = null
            proceedToMain()

        }
        else if (gdprStatus == 1) {
            autoProgress.animate(100, 100)
            autoProgress.job?.cancel()
            autoProgress.job = null
            runOnUiThread { proceedToMain() }

        }
        else{
            // With status 0 (no form, consent failure, or no answer yet) the progress is left as
            // is and navigation waits 5000 ms.
            mainHandler.postDelayed({ proceedToMain() }, 5000)
        }
    }
    fun showPermissionDialog(dialogType: PermissionType) {
        var dialog: Dialog
        var dialogPermissionBinding: ViewBindings

        try {
            dialog = Dialog(this@SplashActivity)
            dialog.window?.setDimAmount(0.4f)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // If the dialog cannot be built, the error is logged and nothing else happens, so the
            // splash stays without a next step.
            dialogPermissionBinding = ViewBindings.inflatePermissionDialog(dialog.layoutInflater)
        } catch (ex: Exception) {
            ErrorLogger.logError(logTag, "showPermissionDialog", ex, "")
            return
        }

        val view = dialogPermissionBinding.third as View

        try {
            // The dialog cannot be dismissed by back or by an outside touch, so one of the two
            // buttons must be used.
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)

            (dialogPermissionBinding.first as ButtonRegular).setOnClickListener {
                dialog.dismiss()
                finishProgressAndNavigate()
            }
            (dialogPermissionBinding.second as ButtonRegular).setOnClickListener {
                dialog.dismiss()
                // The consent screen opens only when prepare returns an intent. Its result goes to
                // vpnPermissionLauncher.
                VpnService.prepare(this@SplashActivity)?.let { vpnPermissionLauncher?.launch(it) }
            }

            val metrics = resources.displayMetrics
            val screenWidth = metrics.widthPixels
            // The dialog content takes 90 percent of the screen width, so 1080 px gives 972 px.
            val scaledWidth = (screenWidth * 0.9).toInt()

            dialog.setContentView(dialogPermissionBinding.root as ConstraintLayout)
            // The width is changed on the inner view's existing layout params after the content is
            // set.
            val layoutParams = view.layoutParams
            layoutParams.width = scaledWidth
            view.layoutParams = layoutParams
            dialog.show()

        } catch (ex: Exception) {
            ErrorLogger.logError(logTag, "showPermissionDialog", ex, "")
        }
    }

    fun showBlockedTimezoneDialog() {

        var dialog: Dialog
        var dialogAboutBinding: AboutDialogBinding

        try {
            dialog = Dialog(this@SplashActivity)
            dialog.window?.setDimAmount(0.4f)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialogAboutBinding = AboutDialogBinding.inflate(dialog.layoutInflater)
        } catch (ex: Exception) {
            ErrorLogger.logError(logTag, "showBlockedTimezoneDialog", ex, "")
            return
        }
        val view = dialogAboutBinding.container as View

        try {
            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            // The only button closes the dialog and finishes the splash without opening any other
            // screen.
            dialogAboutBinding.button.setOnClickListener {
                dialog.dismiss()
                finish()
            }

            val metrics: DisplayMetrics
            metrics = resources.displayMetrics
            val screenWidth = metrics.widthPixels
            val scaledWidth = (screenWidth * 0.9).toInt()
            dialog.setContentView(dialogAboutBinding.root)
            val layoutParams = view.layoutParams
            layoutParams.width = scaledWidth
            view.layoutParams = layoutParams
            dialog.show()
        } catch (ex: Exception) {
            ErrorLogger.logError(logTag, "showBlockedTimezoneDialog", ex, "")
        }
    }

    fun connectSmartServer() {
        // Servers are cleared first, so startVpnService later sees only what this call saved.
        ServerRepository.clearServers()

        val smartServerEnc = Key.SMART_SERVER.getString()

        if (smartServerEnc != null) {
            // A leading "{" marks a plain JSON config. Anything else is passed to saveSmartServer
            // on IO.
            val isPlainJson = smartServerEnc.startsWith("{")
            if (!isPlainJson) {
                lifecycleScope.launch(Dispatchers.IO) { saveSmartServer(this@SplashActivity, smartServerEnc) }
            } else {
                // A plain JSON config is stored directly as a custom server
                if (smartServerEnc.contains("inbounds") && smartServerEnc.contains("outbounds") && smartServerEnc.contains("routing")) {
                    try {
                        val item = ProfileItem.create(EConfigType.CUSTOM)
                        val config = gson.fromJson(smartServerEnc, V2rayConfig::class.java) as V2rayConfig
                        val proxyOutbound = config.getProxyOutbound()
                        // The current time in milliseconds names the entry when the config has no
                        // remarks. With no proxy outbound the port is stored as the text "null".
                        item.remarks = config.remarks ?: System.currentTimeMillis().toString()
                        item.server = proxyOutbound?.getServerAddress()
                        item.serverPort = (proxyOutbound?.getServerPort()).toString()
                        item.subscriptionId = viewModel.subscriptionId
                        val guid = ServerRepository.saveServerConfig(item)
                        ServerRepository.saveServerRaw(guid, smartServerEnc)
                        // The new entry is put first in both view model lists.
                        viewModel.serverList.add(0, guid)
                        viewModel.serversCache.add(0, ServersCache(guid, item))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            AppContainer.setSmartActive(true)
            // From here the next onPause finishes the splash. The 3000 ms wait is not tied to the
            // IO save, which runs at the same time.
            keepOnPause = false

            mainHandler.postDelayed(
                { startVpnService() },
                3000
            )
        } else {
            startActivity(Intent(this@SplashActivity, SecondSplashActivity::class.java))
            finish()
        }
    }
}
