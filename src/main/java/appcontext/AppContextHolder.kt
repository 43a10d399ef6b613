package appcontext

import android.content.Context

/** The application context, set by BaseApplication.onCreate. */
object AppContextHolder {
    lateinit var context: Context

    fun context(): Context = context

    fun appContext(): Context = context

    fun getAppContext(): Context = context
}
