/*
 * Disposes an EventObserver, which also cancels its bus subscription.
 */
package rxdispose

import rxobserver.EventObserver

object DisposeUtils {
    fun dispose(observer: EventObserver) = observer.dispose()
}
