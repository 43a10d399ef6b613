/*
 * Turns taps on the side-menu list into actions on MainActivity. Row 1 opens the policy link, row
 * 2 shares a store link through a chooser, and row 3 opens the about link. Each link comes from
 * AppPreferences, with a built-in default when the stored value is null or empty. Whichever row
 * was tapped, a MainActivityDelayedTask with code 12 is posted 200 ms later to close the drawer.
 */
package app.ui.menu

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView
import storage.AppContainer
import logging.ErrorLogger
import com.selrabex.jimbo2023.app.ui.common.ActivityHolder
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences

class MenuTouchListener(
    context: Context,
    val holder: ActivityHolder?
) : RecyclerView.OnItemTouchListener {

    /**
     * Every intercepted event is fed to this detector, and the touch counts as a selection only
     * when it returns true, as decided by GestureListener.
     */
    val gestureDetector = GestureDetector(context, GestureListener())

    override fun onInterceptTouchEvent(rv: RecyclerView, event: MotionEvent): Boolean {
        val child = rv.findChildViewUnder(event.x, event.y)
        // Nothing happens when the touch is outside any row, no holder was given, or the detector
        // does not report the event.
        if (child != null && holder != null && gestureDetector.onTouchEvent(event)) {
            // This is the adapter index of the touched row. Index 0 and any index above 3 run no
            // action but still close the drawer.
            val position = rv.getChildAdapterPosition(child)
            val activity = holder.activity as MainActivity

            when (position) {
                1 -> {
                    try {
                        // Policy link handling

                        val policyLink =
                            if (AppPreferences.Key.POLICY_LINK.getString()
                                    .isNullOrEmpty()
                            ) {
                                "http://app.example/privacy.html"
                            } else {
                                // The preference is read a second time here; the !! relies on it
                                // still returning the non-empty value just checked.
                                AppPreferences.Key.POLICY_LINK.getString()!!
                            }
                        val policyIntent = Intent(Intent.ACTION_VIEW)
                        policyIntent.setData(Uri.parse(policyLink))
                        // Starting the activity can throw when no app handles the intent. The
                        // exception is logged and the drawer still closes.
                        activity.startActivity(policyIntent)
                    } catch (e: Exception) {
                        ErrorLogger.logError(
                            activity.logTag,
                            "setupMenuRecyclerview",
                            e,
                            "policyLink"
                        )
                    }
                }

                2 -> {
                    try {
                        // Google Play link handling

                        val googlePlayLink =
                            if (AppPreferences.Key.GOOGLE_PLAY_LINK.getString().isNullOrEmpty()) {
                                "https://play.google.com/store/apps/details?id=YOUR_APP_ID"
                            } else {
                                AppPreferences.Key.GOOGLE_PLAY_LINK.getString()!!
                            }
                        val sendIntent = Intent()
                        sendIntent.action = Intent.ACTION_SEND
                        sendIntent.putExtra(
                            Intent.EXTRA_TEXT,
                            "Let me recommend you this application\n$googlePlayLink"
                        )
                        sendIntent.type = "text/plain"

                        // A null title lets the system use its default chooser heading.
                        activity.startActivity(Intent.createChooser(sendIntent, null))
                    } catch (e: Exception) {
                        ErrorLogger.logError(
                            activity.logTag,
                            "setupMenuRecyclerview",
                            e,
                            "googlePlayLink"
                        )
                    }
                }

                3 -> {
                    try {
                        // About link handling

                        val aboutLink = if (AppPreferences.Key.ABOUT_LINK.getString().isNullOrEmpty()) {
                            "http://app.example/privacy.html"
                        } else {
                            AppPreferences.Key.ABOUT_LINK.getString()!!
                        }
                        val aboutIntent = Intent(Intent.ACTION_VIEW)
                        aboutIntent.setData(Uri.parse(aboutLink))
                        activity.startActivity(aboutIntent)
                    } catch (e: Exception) {
                        ErrorLogger.logError(
                            activity.logTag,
                            "setupMenuRecyclerview",
                            e,
                            "aboutLink"
                        )
                    }
                }
            }

            // Runs after the when block and outside its try blocks, so the drawer closes even when
            // starting an activity failed.
            Handler(Looper.getMainLooper()).postDelayed(
                MainActivityDelayedTask(activity, 12),
                200
            )
        }
        // Always returns false, so events keep going to the RecyclerView for scrolling and
        // onTouchEvent below is never called for this listener.
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, event: MotionEvent) {}

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
}
