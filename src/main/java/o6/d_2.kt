package o6

abstract class d_2
