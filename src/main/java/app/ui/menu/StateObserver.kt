package app.ui.menu

import androidx.lifecycle.Observer

/**
 * Observes MainViewModel.connectionState and passes each value to the handler.
 */
class StateObserver(val handler: StateChangeHandler) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        handler.onStateChanged(value)
    }
}
