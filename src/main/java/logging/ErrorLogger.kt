/*
 * Logs errors at error level as "method: extra" with stack trace.
 */
package logging

import android.util.Log

object ErrorLogger {
    fun logError(tag: String, method: String, e: Exception, extra: String) {
        Log.e(tag, "$method: $extra", e)
    }
}
