/*
 * Binding for the server dialog. inflate inflates the layout with no parent and returns the root
 * together with its content container and three buttons, each found by id under that root.
 */
package com.selrabex.jimbo2023.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.selrabex.jimbo2023.R

// Views of layout/server_dialog.xml, the blocking "no server list" dialog of ServerActivity.
class ServerDialogBinding(
    val root: View,
    val contentLayout: LinearLayout,
    val buttonOne: Button,
    val buttonTwo: Button,
    val buttonConfirm: Button
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ServerDialogBinding {
            val root = inflater.inflate(R.layout.server_dialog, null, false)
            return ServerDialogBinding(
                root,
                root.findViewById(R.id.contentLayout),
                root.findViewById(R.id.buttonOne),
                root.findViewById(R.id.buttonTwo),
                root.findViewById(R.id.buttonConfirm)
            )
        }
    }
}
