package app.ui.menu

// A stored server (name = its guid) with its measured delay in ms.
class ServerDelayEntry {
    var name: String? = null
    var delay: Long = 0L
}
