package o6

import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import retrofit2.CallAdapter
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Method
import java.util.concurrent.Executor

/** A retrofit2.Retrofit built from these parts; entries that are not Retrofit factories are skipped. */
class U_2(
    client: OkHttpClient,
    baseUrl: HttpUrl,
    converterFactories: List<Any>,
    callAdapterFactories: List<Any>,
    callbackExecutor: Executor?,
) {
    /** Retrofit's validateEagerly: the builder's default, off. */
    val g = false

    val retrofit: Retrofit

    init {
        val builder = Retrofit.Builder().client(client).baseUrl(baseUrl)
        for (factory in converterFactories) if (factory is Converter.Factory) builder.addConverterFactory(factory)
        for (factory in callAdapterFactories) if (factory is CallAdapter.Factory) builder.addCallAdapterFactory(factory)
        if (callbackExecutor != null) builder.callbackExecutor(callbackExecutor)
        retrofit = builder.build()
    }

    /** Parses and caches the service method (Retrofit.loadServiceMethod). */
    fun b(method: Method): Any = loadServiceMethod.invoke(retrofit, method)

    private companion object {
        val loadServiceMethod: Method =
            Retrofit::class.java.getDeclaredMethod("loadServiceMethod", Method::class.java).apply { isAccessible = true }
    }
}
