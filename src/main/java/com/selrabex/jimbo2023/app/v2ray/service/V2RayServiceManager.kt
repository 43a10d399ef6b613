package com.selrabex.jimbo2023.app.v2ray.service

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.selrabex.jimbo2023.app.v2ray.repository.ServerRepository

object V2RayServiceManager {

    /** Starts V2RayVpnService for the first stored server; smart is true for the splash's smart connection. */
    fun startV2Ray(context: Context, smart: Boolean) {
        val intent = Intent(context, V2RayVpnService::class.java)
            .putExtra(V2RayVpnService.EXTRA_GUID, ServerRepository.serverList().first())
            .putExtra(V2RayVpnService.EXTRA_SMART, smart)
        ContextCompat.startForegroundService(context, intent)
    }
}
