/*
 * Hand-written view binding for the reward dialog: inflate builds the layout and looks up its four
 * child views once, so callers use the fields instead of repeated lookups.
 */
package reward

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.ui.cv.ButtonRegular

class RewardDialogBinding(
    val root: View,
    val container: LinearLayout,
    val btnWatch: ButtonRegular,
    val ivRight: ImageView,
    val ivLeft: ImageView
) {
    companion object {
        fun inflate(inflater: LayoutInflater): RewardDialogBinding {
            // Inflated with no parent and not attached; the caller places the root in its dialog.
            val root = inflater.inflate(R.layout.dialog_reward, null, false)
            return RewardDialogBinding(
                root,
                root.findViewById(R.id.container),
                root.findViewById(R.id.btnWatch),
                root.findViewById(R.id.ivRight),
                root.findViewById(R.id.ivLeft)
            )
        }
    }
}
