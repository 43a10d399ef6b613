/*
 * Hand-written view binding for the server screen. inflate inflates the layout with no parent and
 * looks up each view by id. It wraps the included toolbar in its own ServerToolbarBinding.
 */
package com.selrabex.jimbo2023.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.selrabex.jimbo2023.R

// Views of layout/activity_server.xml that ServerActivity reads.
class ActivityServerBinding(
    val root: View,
    val toolbar: ServerToolbarBinding,
    val pager: ViewPager2,
    val tabLayout: TabLayout,
    val progressBar: ProgressBar
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityServerBinding {
            // With no parent, the root's own layout attributes take effect only once something
            // attaches it, such as setContentView.
            val root = inflater.inflate(R.layout.activity_server, null, false)
            return ActivityServerBinding(
                root,
                ServerToolbarBinding.bind(root.findViewById(R.id.toolbar)),
                root.findViewById(R.id.pager),
                root.findViewById(R.id.tabLayout),
                root.findViewById(R.id.progressBar)
            )
        }
    }
}
