package api

import android.os.Build
import appcontext.AppContextHolder
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences
import com.selrabex.jimbo2023.data.remote.di.ApiModule
import logging.ErrorLogger
import okhttp3.Interceptor
import okhttp3.Response
import java.util.UUID

/** Adds the API headers that the proxy fetch (app/proxy/AppDataProxyFetch.kt) sends too. */
class HeaderInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
            .header("authorization", "YOUR_API_TOKEN")
            .header("v", "104.0")
            .header("udid", AppPreferences.Key.UNIQUE_DEVICE_ID.getString().orEmpty())
            .header("manufacturer", Build.MANUFACTURER)
            .header("model", Build.MODEL)
        // As in the proxy fetch, a failure to build the qwer header is logged and the request goes out without it.
        try {
            val doENC = ApiModule.doENC(UUID.randomUUID().toString(), "${AppContextHolder.context.applicationInfo.dataDir}/lock.file")
            builder.header("qwer", doENC)
        } catch (throwable: Exception) {
            ErrorLogger.logError("HeaderInterceptor", "intercept-qwer", throwable, "")
        }
        return chain.proceed(builder.build())
    }
}
