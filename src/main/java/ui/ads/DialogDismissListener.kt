package ui.ads

import android.app.Dialog
import android.view.View
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences

/**
 * Closes a dialog: 5 the about dialog; 3/4 and 7/8 the two buttons of the update dialogs. Closing
 * an update dialog records the time, so checkAppUpdate asks again for an optional update only two
 * days later.
 */
class DialogDismissListener(private val dialog: Dialog, private val variant: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (variant != 5) {
            AppPreferences.Key.LAST_UPDATE_TIME.setLong(System.currentTimeMillis())
        }
        dialog.dismiss()
    }
}
