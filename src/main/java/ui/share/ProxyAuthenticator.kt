package ui.share

import android.util.Log
import android.view.View
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * One class in three roles, chosen by the caller: 1 the notification-permission result of
 * MainActivity, 2 the window insets of MainActivity's drawer, 3 the authenticator of the fixed HTTP
 * proxy in AppDataProxyFetch.
 */
class ProxyAuthenticator(private val variant: Int) :
    ActivityResultCallback<Boolean>, OnApplyWindowInsetsListener, Authenticator {

    // Nothing depends on the answer; a refusal only means no notifications.
    override fun onActivityResult(result: Boolean) {
        Log.d("ProxyAuthenticator", "notification permission granted = $result")
    }

    // The window is drawn edge to edge, so the system bars become padding of the drawer.
    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
        return insets
    }

    // No proxy credentials are known, so a 407 challenge is not answered (null = give up).
    override fun authenticate(route: Route?, response: Response): Request? = null
}
