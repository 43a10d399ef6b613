package o6

/**
 * Retrofit's BuiltInConverters (a = check for kotlin.Unit bodies). retrofit2.Retrofit.Builder puts the real one first
 * in the converter list, so o6.U_2 skips this entry.
 */
class b_2 {
    var a = false
}
