package o6

import java.util.concurrent.Executor

/** Retrofit's DefaultCallAdapterFactory for the given callback executor. */
class n_2(val a: Executor?) : d_2()
