package com.selrabex.jimbo2023.app.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import network.ConnectivityListener

/**
 * Registered for ConnectivityManager.CONNECTIVITY_ACTION; on each change it tells the current
 * callback whether a network with internet access is active.
 */
class ConnectivityReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        callback?.onNetworkConnectionChanged(isConnected(context))
    }

    fun isConnected(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    companion object {
        /** The activity in front; MainActivity sets itself in onResume. */
        var callback: ConnectivityListener? = null
    }
}
