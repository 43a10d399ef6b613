/*
 * Fetches the app's data with one GET routed through a fixed, authenticated HTTP proxy, then
 * unwraps and decrypts the reply into an AppData. The function builds its own client and request
 * and waits for the call under a caller-given timeout. It then checks the HTTP status, the JSON
 * envelope's statusCode and its data field, in that order, before decrypting and parsing. A
 * timeout surfaces as SocketTimeoutException, and a bad status, blank body or null data as
 * IOException.
 */
package app.proxy

import android.os.Build
import android.util.Log
import com.selrabex.jimbo2023.app.ui.splash.SplashActivity
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences
import com.selrabex.jimbo2023.data.remote.di.ApiModule
import appcontext.AppContextHolder
import entity.AppData
import model.ProxyEnvelope
import ui.share.ProxyAuthenticator
import service.DeviceIdStore
import logging.ErrorLogger
import okhttp3.Dns
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.SocketTimeoutException
import java.util.UUID
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Direct proxy fetch for /api/v1/apps/data.
 *
 * Sends a separate raw HTTP request through a fixed HTTP proxy and decrypts the returned data.
 */
suspend fun SplashActivity.fetchAppDataViaProxy(timeoutMs: Long): AppData = kotlin.run {

    val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("s1.proxy.example", 51448))

    val client =
        okhttp3.OkHttpClient
            .Builder()
            .proxy(proxy)
            .proxyAuthenticator(
                ProxyAuthenticator(
                    3,
                ),
            ).dns(Dns.SYSTEM)
            .build()

    val url = "https://api.panel.example/api/v1/apps/data"
    val request =
        okhttp3.Request
            .Builder()
            .url(url)
            .get()
            .header("authorization", "YOUR_API_TOKEN")
            .header("v", "104.0")
            .header("udid", AppPreferences.Key.UNIQUE_DEVICE_ID.getString().orEmpty())
            .header("manufacturer", Build.MANUFACTURER)
            .header("model", Build.MODEL)
            .header("userAgent", System.getProperty("http.agent") ?: "Android")
            .header("Connection", "keep-alive")
            .header("Upgrade-Insecure-Requests", "1")
            .header("Cache-Control", "no-cache")
            .apply {
                // The qwer header is optional: if ApiModule.doENC throws, the error is only logged
                // and the request is still sent without it.
                try {
                    // Each call passes a new random UUID and the path of lock.file in the app's
                    // data directory.
                    val doENC = ApiModule.doENC(UUID.randomUUID().toString(), "${AppContextHolder.context.applicationInfo.dataDir}/lock.file")
                    header("qwer", doENC)
                } catch (throwable: Exception) {
                    ErrorLogger.logError(logTag, "tryFetchAppDataViaProxy-qwer", throwable, "")
                }
            }.build()

    // withTimeoutOrNull returns null if await has not finished within timeoutMs, and the elvis
    // turns that into a SocketTimeoutException; for example, timeoutMs=5000 gives a message ending
    // "after 5000 ms".
    val response =
        withTimeoutOrNull(timeoutMs) {
            await(client, request)
        }
            ?: throw SocketTimeoutException("Timeout in proxy request after $timeoutMs ms")

    // use closes the response on every path, including the throws below, and the block's last
    // value becomes the function's result.
    response.use { proxyResponse ->
        if (!proxyResponse.isSuccessful) {
            throw IOException("HTTP ${proxyResponse.code} from $url via proxy")
        }

        // A missing body becomes an empty string, which the blank check below rejects along with
        // whitespace-only bodies.
        val body = proxyResponse.body?.string().orEmpty()
        Log.d("ProxyRaw", "status=${proxyResponse.code}, body=${body.take(500)}")

        if (body.isBlank()) {
            throw IOException("Empty body from $url via proxy")
        }

        val envelope = gson.fromJson(body, ProxyEnvelope::class.java) as ProxyEnvelope
        // A 2xx HTTP reply can still carry a failing envelope, so its own statusCode must be
        // exactly 200.
        if (envelope.statusCode != 200) {
            throw IOException("Proxy statusCode=${envelope.statusCode}")
        }

        val encryptedData =
            envelope.data
                ?: throw IOException("Proxy data is null")

        // this is the SplashActivity receiver, passed as the decryption context.
        val decryptedJson = DeviceIdStore.decrypt(this, encryptedData)
        Log.d("ProxyDecrypted", "length=${decryptedJson.length}")

        gson.fromJson(decryptedJson, AppData::class.java) as AppData
    }
}
