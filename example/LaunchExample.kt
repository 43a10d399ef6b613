// Starts the app the way Android does at launch, under Robolectric, against the backend stand-in, and prints each
// screen that comes up with its visible texts. Run: mvn -q test -Dtest=LaunchExample [-Dappdata=path/to/data.json]
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.AppDataBackend
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences.Key
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class LaunchExample {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60708")
        val port = AppDataBackend.start(File(System.getProperty("appdata", "stubs/backend/appdata.json")))
        // the app's own settings point it at the stand-in: a resolved base URL, used for a user in a selected time zone
        Key.BASE_URL.setString("http://127.0.0.1:$port/")
        Key.KEY_BASE_URL_RESOLVED.setBoolean(true)
        Key.SELECTED_TIMEZONES.setStringList(listOf(TimeZone.getDefault().id))
        try {
            var intent: Intent? = app.packageManager.getLaunchIntentForPackage(app.packageName)
            val deadline = System.currentTimeMillis() + 60_000
            while (intent != null && System.currentTimeMillis() < deadline) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Activity>
                val activity = Robolectric.buildActivity(type, intent).setup().get()
                intent = null
                var printed = ""
                val shownAt = System.currentTimeMillis()
                while (intent == null && System.currentTimeMillis() < deadline) {
                    // looper time moves only once the app data is stored, so the fetch timeout cannot cut the request
                    if (Key.OPERATORS_JSON.getString() == null) shadowOf(Looper.getMainLooper()).idle()
                    else shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
                    Thread.sleep(20)
                    val screen = texts(activity.window.decorView).joinToString(" | ")
                    if (screen != printed) println("[${type.simpleName}] $screen").also { printed = screen }
                    intent = generateSequence { shadowOf(activity).nextStartedActivity }
                        .firstOrNull { it.component?.packageName == app.packageName }
                    // the main screen waits for the user: show it for a few seconds, then stop
                    if (type.simpleName == "MainActivity" && System.currentTimeMillis() - shownAt > 3_000) break
                }
            }
        } finally {
            AppDataBackend.stop()
        }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
