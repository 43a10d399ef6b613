package app.ui.menu

import android.app.Dialog
import android.view.View
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import dialogs.InfoDialogBinding

// The close view of the rate-us dialog: stops the rate button's animation and closes the dialog.
class RateUsListener(
    private val dialog: Dialog,
    private val binding: InfoDialogBinding,
    private val activity: MainActivity,
    private val appName: String
) : View.OnClickListener {
    override fun onClick(v: View?) {
        binding.centerView.clearAnimation()
        dialog.dismiss()
    }
}
