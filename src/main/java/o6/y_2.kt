package o6

class y_2 private constructor() {
    companion object {
        val a = y_2()
    }
}
