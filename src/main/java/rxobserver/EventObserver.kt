package rxobserver

import app.ui.menu.BusConsumer
import io.reactivex.rxjava3.core.Observer
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Bus subscription that hands each event to its consumer. It is its own Disposable: disposing it
 * cancels the subscription. An exception from the consumer ends the subscription.
 */
class EventObserver(private val consumer: BusConsumer) : Observer<Any>, Disposable {
    @Volatile
    private var disposed = false
    private var upstream: Disposable? = null

    override fun onSubscribe(d: Disposable) {
        upstream = d
        if (disposed) d.dispose()
    }

    override fun onNext(t: Any) {
        if (disposed) return
        try {
            consumer.accept(t)
        } catch (e: Throwable) {
            dispose()
            onError(e)
        }
    }

    override fun onError(e: Throwable) {
        disposed = true
        e.printStackTrace()
    }

    override fun onComplete() {
        disposed = true
    }

    override fun dispose() {
        disposed = true
        upstream?.dispose()
    }

    override fun isDisposed(): Boolean = disposed
}
