/*
 * Passes each observed Boolean straight on to StateChangeHandler.onStateChanged, adding no logic
 * of its own.
 */
package app.ui.menu

import androidx.lifecycle.Observer

class StateObserver(val handler: StateChangeHandler) : Observer<Boolean> {
    override fun onChanged(value: Boolean) {
        handler.onStateChanged(value)
    }
}
