package appcontext

import android.content.Context

/** The application context, set by BaseApplication.onCreate. */
object AppContextHolder {
    lateinit var context: Context
}
