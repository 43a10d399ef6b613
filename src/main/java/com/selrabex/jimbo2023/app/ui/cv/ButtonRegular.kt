package com.selrabex.jimbo2023.app.ui.cv

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/**
 * Button with regular-weight text; it keeps the typeface from the layout.
 */
class ButtonRegular(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs)
