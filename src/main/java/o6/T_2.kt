package o6

import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap

/** Serves each call on a service proxy through the service that the real Retrofit creates for the interface. */
class T_2(private val retrofit: U_2) : InvocationHandler {
    private val services = ConcurrentHashMap<Class<*>, Any>()

    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        val arguments = args ?: emptyArray()
        if (method.declaringClass == Any::class.java) return method.invoke(this, *arguments)
        val service = services.getOrPut(method.declaringClass) { retrofit.retrofit.create(method.declaringClass) }
        try {
            return method.invoke(service, *arguments)
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }
}
