package com.selrabex.jimbo2023.app.comparator

import app.ui.menu.ServerDelayEntry

// Orders servers by measured delay, fastest first.
class DelayComparator : Comparator<ServerDelayEntry> {
    override fun compare(a: ServerDelayEntry, b: ServerDelayEntry): Int = a.delay.compareTo(b.delay)
}
