/*
 * Inflates the info dialog layout, unattached to any parent, and keeps its container and close
 * button.
 */
package com.selrabex.jimbo2023.app.ui.binding

import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.ui.cv.ButtonRegular

/**
 * Views of the info dialog (layout dialog_about). MainActivityDelayedTask uses closeButton,
 * SplashActivity the same view as button.
 */
class AboutDialogBinding(
    val root: View,
    val container: LinearLayout,
    val closeButton: ButtonRegular
) {
    /**
     * Returns the same closeButton instance, so both names act on one view.
     */
    val button: ButtonRegular
        get() = closeButton

    companion object {
        fun inflate(inflater: LayoutInflater): AboutDialogBinding {
            // Passing no parent leaves the root free to be set as a dialog's content.
            val root = inflater.inflate(R.layout.dialog_about, null, false)
            return AboutDialogBinding(
                root,
                root.findViewById(R.id.container),
                root.findViewById(R.id.closeButton)
            )
        }
    }
}
