package com.selrabex.jimbo2023.app.ui.splash

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import app.proxy.await
import com.selrabex.jimbo2023.app.v2ray.repository.ServerRepository
import entity.AppData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import logging.ErrorLogger
import okhttp3.OkHttpClient
import okhttp3.Request
import service.DeviceIdStore
import java.io.File
import java.io.FileOutputStream

/** The domain-list text that answered first. */
class DomainProbe(val text: String)

/**
 * Copies the bundled .dat assets (geo files of the proxy core) into [assetRoot] once; the splash
 * and MainActivity (CopyAssetsTask) both run it.
 */
fun copyAssets(context: Context, assetRoot: String) {
    try {
        val names = context.assets.list("") ?: return
        for (name in names.filter { it.endsWith(".dat") }) {
            val target = File(assetRoot, name)
            if (target.exists()) continue
            context.assets.open(name).use { input -> FileOutputStream(target).use { input.copyTo(it) } }
        }
    } catch (e: Exception) {
        ErrorLogger.logError(context.javaClass.simpleName, "copyAssets", e, assetRoot)
    }
}

/**
 * Fetches the app data from the base URL within [delayMs]; when that fails, the start-up route
 * (domain race, proxy, cache) takes over.
 */
suspend fun fetchAppDataWithDelay(activity: SplashActivity, delayMs: Long) {
    if (!activity.tryFetchAppDataOnce(delayMs)) {
        activity.resolveStartupRoute()
    }
}

/** Reads the domain list at [url] (an encrypted base URL, or "1"), stores it and fetches the app data. */
suspend fun fetchDomainList(activity: SplashActivity, client: OkHttpClient, url: String) {
    val text = try {
        fetchText(client, url)
    } catch (e: Exception) {
        ErrorLogger.logError(activity.logTag, "fetchDomainList", e, url)
        null
    }
    if (text.isNullOrEmpty()) {
        activity.applyDefaultServerConfig(activity)
    } else {
        activity.applyBaseUrl(text)
        activity.checkNetworkAndFetch()
    }
}

/** Asks every URL at once; the first non-empty answer wins. Throws when none answers. */
suspend fun probeDomains(activity: SplashActivity, urls: List<String>, client: OkHttpClient): DomainProbe =
    channelFlow {
        for (url in urls) {
            launch {
                val text = try {
                    fetchText(client, url)
                } catch (e: Exception) {
                    ErrorLogger.logError(activity.logTag, "probeDomains", e, url)
                    null
                }
                if (!text.isNullOrEmpty()) send(DomainProbe(text))
            }
        }
    }.first()

/** The app data through the ApiService (base URL = BASE_URL), decrypted by the repository. */
suspend fun loadAppDataFromServer(activity: SplashActivity): AppData? =
    ViewModelProvider(activity)[SplashViewModel::class.java].serverRepository.getAppData()

/** Decrypts the stored smart server and saves it as a custom server config. */
fun saveSmartServer(activity: SplashActivity, encryptedSmartServer: String) {
    try {
        ServerRepository.saveCustomConfig(DeviceIdStore.decrypt(activity, encryptedSmartServer))
    } catch (e: Exception) {
        ErrorLogger.logError(activity.logTag, "fetchSmartServer", e, "")
    }
}

private suspend fun fetchText(client: OkHttpClient, url: String): String? = withContext(Dispatchers.IO) {
    await(client, Request.Builder().url(url).get().build()).use { response ->
        if (response.isSuccessful) response.body?.string()?.trim() else null
    }
}
