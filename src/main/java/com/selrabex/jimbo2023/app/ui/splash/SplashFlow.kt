package com.selrabex.jimbo2023.app.ui.splash

import androidx.lifecycle.ViewModelProvider
import app.proxy.await
import com.selrabex.jimbo2023.app.v2ray.dto.EConfigType
import com.selrabex.jimbo2023.app.v2ray.dto.ProfileItem
import com.selrabex.jimbo2023.app.v2ray.dto.V2rayConfig
import com.selrabex.jimbo2023.app.v2ray.repository.ServerRepository
import entity.AppData
import json.JsonUtil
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

/** Copies the bundled .dat assets (geo files of the proxy core) into [assetRoot] once. */
fun copyAssets(activity: SplashActivity, assetRoot: String) {
    try {
        val names = activity.assets.list("") ?: return
        for (name in names.filter { it.endsWith(".dat") }) {
            val target = File(assetRoot, name)
            if (target.exists()) continue
            activity.assets.open(name).use { input -> FileOutputStream(target).use { input.copyTo(it) } }
        }
    } catch (e: Exception) {
        ErrorLogger.logError(activity.logTag, "copyAssets", e, "")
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
fun fetchSmartServer(activity: SplashActivity, encryptedSmartServer: String) {
    try {
        val json = DeviceIdStore.decrypt(activity, encryptedSmartServer)
        val config = JsonUtil.fromJson(V2rayConfig::class.java, json) as V2rayConfig
        val proxyOutbound = config.getProxyOutbound()
        val item = ProfileItem.create(EConfigType.CUSTOM)
        item.remarks = config.remarks ?: System.currentTimeMillis().toString()
        item.server = proxyOutbound?.getServerAddress()
        item.serverPort = (proxyOutbound?.getServerPort()).toString()
        val guid = ServerRepository.saveServerConfig(item)
        ServerRepository.saveServerRaw(guid, json)
    } catch (e: Exception) {
        ErrorLogger.logError(activity.logTag, "fetchSmartServer", e, "")
    }
}

private suspend fun fetchText(client: OkHttpClient, url: String): String? = withContext(Dispatchers.IO) {
    await(client, Request.Builder().url(url).get().build()).use { response ->
        if (response.isSuccessful) response.body?.string()?.trim() else null
    }
}
