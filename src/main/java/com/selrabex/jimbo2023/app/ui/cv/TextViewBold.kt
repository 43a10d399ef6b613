/*
 * Text view that draws the layout's typeface in bold style.
 */
package com.selrabex.jimbo2023.app.ui.cv

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

open class TextViewBold(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    init {
        // Runs after AppCompatTextView has applied the layout's attributes.
        setTypeface(typeface, Typeface.BOLD)
    }
}
