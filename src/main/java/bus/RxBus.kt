package bus

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * The app's event bus. Events go to the observers subscribed at the time of publishing, on the
 * publisher's thread; nothing is replayed.
 */
object RxBus {
    private val subject = PublishSubject.create<Any>().toSerialized()

    fun publish(event: Any) = subject.onNext(event)

    fun <T : Any> listen(eventType: Class<T>): Observable<T> = subject.ofType(eventType)
}
