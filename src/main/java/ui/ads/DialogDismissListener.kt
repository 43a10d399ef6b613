package ui.ads

import android.app.Dialog
import android.content.ContextWrapper
import android.view.View
import app.ui.menu.DialogActionListener
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences

/**
 * Closes a dialog: 5 the about dialog; 3/4 and 7/8 the Later/Update buttons of the update dialogs,
 * where Update first opens the update link. Closing an update dialog records the time, so
 * checkAppUpdate asks again for an optional update only two days later.
 */
class DialogDismissListener(private val dialog: Dialog, private val variant: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (variant == 4 || variant == 8) {
            // the update dialogs are built on MainActivity, which the dialog's theme wrapper holds
            DialogActionListener(dialog, (dialog.context as ContextWrapper).baseContext as MainActivity, 0).onClick(v)
        }
        if (variant != 5) {
            AppPreferences.Key.LAST_UPDATE_TIME.setLong(System.currentTimeMillis())
        }
        dialog.dismiss()
    }
}
