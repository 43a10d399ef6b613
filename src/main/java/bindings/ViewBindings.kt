package bindings

import android.view.LayoutInflater
import android.view.View
import com.selrabex.jimbo2023.R

/** The views the splash screen and its permission dialog read, by position. */
class ViewBindings(val root: View, val first: View, val second: View, val third: View) {
    companion object {
        /** first = logo, second = progress text, third = version text. */
        fun inflateSplash(inflater: LayoutInflater): ViewBindings {
            val root = inflater.inflate(R.layout.activity_splash, null, false)
            return ViewBindings(
                root,
                root.findViewById(R.id.splash_logo),
                root.findViewById(R.id.splash_progress),
                root.findViewById(R.id.splash_version),
            )
        }

        /** first = "later" button, second = "allow" button, third = the dialog's content box. */
        fun inflatePermissionDialog(inflater: LayoutInflater): ViewBindings {
            val root = inflater.inflate(R.layout.dialog_permission, null, false)
            return ViewBindings(
                root,
                root.findViewById(R.id.permission_later),
                root.findViewById(R.id.permission_allow),
                root.findViewById(R.id.permission_content),
            )
        }
    }
}
