package logging

import android.util.Log

object ErrorLogger {
    fun log(tag: String, method: String, e: Exception, extra: String) {
        Log.e(tag, "$method: $extra", e)
    }

    fun logError(tag: String, method: String, e: Exception, extra: String) = log(tag, method, e, extra)

    fun logException(tag: String, method: String, e: Exception, extra: String) = log(tag, method, e, extra)
}
