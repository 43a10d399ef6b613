package app.ui.progress

import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Counts the percentage shown in [textView] up from one value to another, one step at a time. */
class AutoProgress(private val textView: TextView, private val scope: CoroutineScope) {
    var job: Job? = null

    fun animate(from: Int, to: Int) {
        job?.cancel()
        job = scope.launch {
            for (percent in from..to) {
                textView.text = "$percent%"
                delay(STEP_MS)
            }
        }
    }

    private companion object {
        const val STEP_MS = 40L
    }
}
