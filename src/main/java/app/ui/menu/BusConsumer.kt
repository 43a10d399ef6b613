package app.ui.menu

import io.reactivex.rxjava3.functions.Consumer

/**
 * Consumer of one of MainActivity's five bus subscriptions (variant = subscription, 0 to 4, the
 * same as its handler's); each event goes to the handler.
 */
class BusConsumer(val variant: Int, private val handler: BusEventHandler) : Consumer<Any> {
    override fun accept(event: Any) = handler.handle(event)
}
