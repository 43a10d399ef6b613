package dialogs

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import com.selrabex.jimbo2023.R

/**
 * Shared view set of the update-server and rate-us dialogs. labelView is a TextViewRegular in the
 * first and a TextViewBold in the second.
 */
class InfoDialogBinding(
    val root: View,
    val centerView: View,
    val trailingView: View,
    val leadingView: ImageView,
    val labelView: View
) {
    companion object {
        fun inflateUpdateServer(inflater: LayoutInflater): InfoDialogBinding =
            bind(inflater.inflate(R.layout.dialog_update_server, null, false))

        fun inflateRateUs(inflater: LayoutInflater): InfoDialogBinding =
            bind(inflater.inflate(R.layout.dialog_rate_us, null, false))

        private fun bind(root: View): InfoDialogBinding = InfoDialogBinding(
            root,
            root.findViewById(R.id.centerView),
            root.findViewById(R.id.trailingView),
            root.findViewById(R.id.leadingView),
            root.findViewById(R.id.labelView)
        )
    }
}
