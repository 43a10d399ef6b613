package com.selrabex.jimbo2023.app.ui.cv

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * Text view for regular-weight text; it keeps the typeface from the layout.
 */
class TextViewRegular(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs)
