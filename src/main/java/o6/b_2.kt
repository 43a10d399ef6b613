package o6

class b_2 {
    var a = false
}
