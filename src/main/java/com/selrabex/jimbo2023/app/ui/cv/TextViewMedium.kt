package com.selrabex.jimbo2023.app.ui.cv

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Text view for medium-weight text (drawer menu titles); it keeps the typeface from the layout.
 */
class TextViewMedium(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs)
