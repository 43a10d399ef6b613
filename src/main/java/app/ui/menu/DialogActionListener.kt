package app.ui.menu

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences
import logging.ErrorLogger
import storage.AppContainer

/**
 * 0 / 3: the update button of the update dialogs opens UPDATE_LINK (the store page when none is
 * stored); a forced update keeps its dialog open. The (activity, dialog) form is the rate-us
 * button: it opens the store page and closes the dialog.
 */
class DialogActionListener(
    private val dialog: Dialog,
    private val activity: MainActivity,
    private val variant: Int
) : View.OnClickListener {

    constructor(activity: MainActivity, dialog: Dialog) : this(dialog, activity, 1)

    override fun onClick(v: View?) {
        val link = if (variant == 1) null else AppPreferences.Key.UPDATE_LINK.string
        openLink(activity, if (link.isNullOrEmpty()) storeLink(activity) else link)
        if (variant == 1 || AppContainer.getForceUpdate() != true) {
            dialog.dismiss()
        }
    }

    companion object {
        // GOOGLE_PLAY_LINK, or the store page of this application id.
        fun storeLink(context: Context): String {
            val link = AppPreferences.Key.GOOGLE_PLAY_LINK.string
            return if (link.isNullOrEmpty()) "https://play.google.com/store/apps/details?id=" + context.packageName else link
        }

        fun openLink(activity: MainActivity, link: String) {
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            } catch (e: Exception) {
                ErrorLogger.logError(activity.logTag, "openLink", e, link)
            }
        }
    }
}
