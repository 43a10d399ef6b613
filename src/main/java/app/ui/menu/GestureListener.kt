package app.ui.menu

import android.view.GestureDetector
import android.view.MotionEvent

/**
 * Makes GestureDetector.onTouchEvent report true only for the up event of a single tap, so
 * MenuTouchListener acts on taps and lets scrolls pass.
 */
class GestureListener : GestureDetector.SimpleOnGestureListener() {
    override fun onSingleTapUp(e: MotionEvent): Boolean = true
}
