/*
 * On click, variant 0 shares a plain-text recommendation with the store link through the system
 * chooser; any other variant finishes the ConnectedActivity.
 */
package ui.share

import android.content.Intent
import android.view.View
import com.selrabex.jimbo2023.app.ui.connected.ConnectedActivity
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences
import logging.ErrorLogger

class ShareClickListener(
    private val activity: ConnectedActivity,
    private val variant: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (variant) {
            0 -> {
                try {
                    var googlePlayLink = "https://play.google.com/store/apps/details?id=com.example.vpnapp"
                    val key = AppPreferences.Key.GOOGLE_PLAY_LINK
                    val storedLink = key.getString()
                    // The stored GOOGLE_PLAY_LINK is used only when it is non-null and non-empty;
                    // otherwise the hard-coded store URL is shared.
                    if (storedLink != null && storedLink.length != 0) {
                        googlePlayLink = key.getString()!!
                    }

                    val shareIntent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_TEXT, "Let me recommend you this application\n" + googlePlayLink)
                        type = "text/plain"
                    }

                    // A null title lets the chooser show its default heading.
                    val shareIntentChooser = Intent.createChooser(shareIntent, null)
                    activity.startActivity(shareIntentChooser)
                } catch (e: Exception) {
                    // Any exception from building or starting the share is logged under the tag
                    // ConnectedActivity, and the activity stays open.
                    ErrorLogger.logError("ConnectedActivity", "btnShare.onClick", e, "googlePlayLink")
                }
            }
            else -> {
                activity.finish()
            }
        }
    }
}
