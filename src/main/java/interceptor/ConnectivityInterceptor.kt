/*
 * Gates OkHttp requests on connectivity: intercept consults isOnline before proceeding, and
 * CacheInterceptor reuses the same isOnline to switch offline requests to FORCE_CACHE.
 */
package interceptor

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import appcontext.AppContextHolder
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/** Fails a request at once when the device has no cellular, Wi-Fi or VPN network, unless it asks for the cache only. */
class ConnectivityInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // A cache-only request, such as one built with FORCE_CACHE, passes even offline so the
        // cache can answer it.
        if (!request.cacheControl.onlyIfCached && !isOnline(AppContextHolder.context)) {
            throw IOException("No internet connection")
        }
        return chain.proceed(request)
    }

    companion object {
        fun isOnline(context: Context): Boolean {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // When the active network reports no capabilities, the device counts as offline.
            val capabilities = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
            return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        }
    }
}
