/*
 * Wraps a toolbar view that is already inflated instead of inflating one. bind looks up the two
 * image views under the given root, which ActivityServerBinding takes from its include.
 */
package com.selrabex.jimbo2023.databinding

import android.view.View
import android.widget.ImageView
import com.selrabex.jimbo2023.R

// Views of layout/server_toolbar.xml (included by activity_server.xml as "toolbar").
class ServerToolbarBinding(
    val root: View,
    val imageHidden: ImageView,
    val imageBack: ImageView
) {
    companion object {
        fun bind(root: View): ServerToolbarBinding =
            ServerToolbarBinding(root, root.findViewById(R.id.imageHidden), root.findViewById(R.id.imageBack))
    }
}
