package D3

import android.app.Application
import android.content.Context

object f_2 {
    /** The Application behind the given context. */
    fun p(context: Context): Application =
        context as? Application ?: context.applicationContext as Application
}
