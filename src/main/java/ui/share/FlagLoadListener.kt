package ui.share

import android.util.Log
import coil.request.ErrorResult
import coil.request.ImageRequest

/**
 * Listener of MainActivity's flag loads: 1 the idle flag in initViews, 3 the idle flag on
 * disconnect, 4 a location's flag. A failed load is logged and the view keeps its image.
 */
class FlagLoadListener(private val variant: Int) : ImageRequest.Listener {
    override fun onError(request: ImageRequest, result: ErrorResult) {
        Log.e("FlagLoadListener", "flag $variant not loaded: ${request.data}", result.throwable)
    }
}
