package interceptor

import appcontext.AppContextHolder
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response

/** Without a network a request is answered from the OkHttp cache only (504 when nothing is cached). */
class CacheInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        if (ConnectivityInterceptor.isOnline(AppContextHolder.context)) return chain.proceed(request)
        return chain.proceed(request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build())
    }
}
