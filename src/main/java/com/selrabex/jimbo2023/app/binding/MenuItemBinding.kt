package com.selrabex.jimbo2023.app.binding

import android.widget.ImageView
import android.widget.LinearLayout
import com.selrabex.jimbo2023.app.ui.cv.TextViewMedium

/**
 * Views of one drawer menu row (layout item_menu); MenuAdapter finds them and builds this.
 * rootLayout is the same LinearLayout as root.
 */
class MenuItemBinding(
    val root: LinearLayout,
    val rootLayout: LinearLayout,
    val icon: ImageView,
    val title: TextViewMedium
)
