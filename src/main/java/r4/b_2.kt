package r4

/** A provider of T (javax.inject.Provider): each get() hands out a T. */
interface b_2<T> {
    fun get(): T
}
