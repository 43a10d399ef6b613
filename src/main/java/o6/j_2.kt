package o6

/** Retrofit's CompletableFutureCallAdapterFactory. */
class j_2 private constructor() : d_2() {
    companion object {
        val a: d_2 = j_2()
    }
}
