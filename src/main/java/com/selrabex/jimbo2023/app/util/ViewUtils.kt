package com.selrabex.jimbo2023.app.util

import android.view.View
import android.view.ViewGroup

object ViewUtils {

    /**
     * Looks for the view with the given id below the direct children of rootView (the root itself
     * is not checked). Returns null when rootView is not a ViewGroup or no child holds the id.
     */
    fun findChildViewById(rootView: View, id: Int): View? {
        if (rootView !is ViewGroup) {
            return null
        }
        for (i in 0 until rootView.childCount) {
            val view = rootView.getChildAt(i).findViewById<View>(id)
            if (view != null) {
                return view
            }
        }
        return null
    }
}
