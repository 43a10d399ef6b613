package app.ui.menu

import android.app.Dialog
import android.view.View
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import dialogs.InfoDialogBinding

/**
 * Rate button of the alternate rate-us dialog: opens the store page, closes the dialog and goes
 * back to the normal rate-us text for the next time.
 */
class AlternateRateListener(
    private val activity: MainActivity,
    private val binding: InfoDialogBinding,
    private val dialog: Dialog,
    private val variant: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        DialogActionListener.openLink(activity, DialogActionListener.storeLink(activity))
        activity.isRateUsAlternate = false
        binding.centerView.clearAnimation()
        dialog.dismiss()
    }
}
