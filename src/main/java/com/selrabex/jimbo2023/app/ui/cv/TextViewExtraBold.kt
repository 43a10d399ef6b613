package com.selrabex.jimbo2023.app.ui.cv

import android.content.Context
import android.util.AttributeSet

/**
 * Text view for headline text; drawn bold (the heaviest weight the platform fonts offer).
 */
class TextViewExtraBold(context: Context, attrs: AttributeSet?) : TextViewBold(context, attrs)
