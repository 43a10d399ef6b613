package o6

/** Retrofit's OptionalConverterFactory; retrofit2.Retrofit.Builder adds the real one last, so o6.U_2 skips this entry. */
class y_2 private constructor() {
    companion object {
        val a = y_2()
    }
}
