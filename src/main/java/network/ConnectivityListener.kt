package network

/**
 * Told by ConnectivityReceiver when the device's connectivity changes. The default does nothing,
 * so an implementer overrides only what it needs.
 */
interface ConnectivityListener {
    fun onNetworkConnectionChanged(isConnected: Boolean) {}
}
