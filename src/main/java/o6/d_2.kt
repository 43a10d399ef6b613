package o6

/**
 * One of Retrofit's own call adapter factories (o6.n_2 the default one, o6.j_2.a the CompletableFuture one) as
 * ProviderFactory lists them. retrofit2.Retrofit.Builder puts the real ones in the same places, so o6.U_2 skips these.
 */
abstract class d_2
