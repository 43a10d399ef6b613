package com.selrabex.jimbo2023.app.v2ray.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import com.selrabex.jimbo2023.R
import com.selrabex.jimbo2023.app.v2ray.dto.ProfileItem
import com.selrabex.jimbo2023.app.v2ray.repository.ServerRepository
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences
import compat.ReceiverCompat
import logging.ErrorLogger
import proxycore.ProxyCore
import service.DeviceIdStore
import java.net.InetAddress
import java.util.Locale
import kotlin.concurrent.thread

/**
 * The app's VPN: a tunnel from VpnService.Builder with the proxy core running the chosen server's
 * config. While it runs it takes the codes of DeviceIdStore.sendMessage on ACTION_SERVICE and
 * answers on ACTION_ACTIVITY ("key", "content"):
 * 1 -> 11 (running); 4 -> stops, 41; 6 -> 61 with the delay of the current server in ms (-1 failed);
 * 9991 (smart server started from the splash) -> SC_RUNNING true; 9993 (UI shows connected, the
 * connection is the user's) -> SC_RUNNING false. 1003 (reward) and 9990 (MainActivity in the
 * smart-ads scenario) need nothing here: MainActivity's timer keeps the session limit and the
 * connection keeps running. When the system revokes the VPN it stops and sends 9994.
 */
class V2RayVpnService : VpnService() {
    private val handler = Handler(Looper.getMainLooper())
    private val core = ProxyCore { protect(it) }
    private var tun: ParcelFileDescriptor? = null
    private var server: ProfileItem? = null
    private var receiving = false

    private val msgReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.getIntExtra("key", 0)) {
                1 -> sendToActivity(11, "")
                4 -> stopV2Ray()
                6 -> measureCurrentDelay()
                9991 -> AppPreferences.Key.SC_RUNNING.setBoolean(true)
                9993 -> AppPreferences.Key.SC_RUNNING.setBoolean(false)
            }
        }
    }

    /** Publishes the bytes the core moved in the last second. */
    private val speedTask = object : Runnable {
        override fun run() {
            sendBroadcast(
                Intent("imevpnPublishDownloadUploadSpeedIntentFilter").setPackage(packageName)
                    .putExtra("downloadSpeedText", "↓ " + speedText(core.takeDownlink()))
                    .putExtra("uploadSpeedText", "↑ " + speedText(core.takeUplink()))
            )
            handler.postDelayed(this, 1000L)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val guid = intent?.getStringExtra(EXTRA_GUID) ?: return START_NOT_STICKY
        val item = ServerRepository.getServerConfig(guid)
        showNotification(item?.remarks)
        // A new start replaces the running connection.
        stopCore()
        try {
            server = item
            tun = establishTunnel(item!!.remarks)
            core.start(ServerRepository.getServerRaw(guid)!!, tun?.fileDescriptor)
        } catch (e: Exception) {
            ErrorLogger.logError(TAG, "startV2Ray", e, guid)
            stopV2Ray()
            return START_NOT_STICKY
        }
        if (!receiving) {
            ReceiverCompat.register(this, msgReceiver, IntentFilter(ACTION_SERVICE))
            receiving = true
        }
        AppPreferences.Key.SC_RUNNING.setBoolean(intent.getBooleanExtra(EXTRA_SMART, false))
        sendToActivity(11, "")
        sendBroadcast(Intent("imevpnStartV2rayServiceAndShowNotificationIntentFilter").setPackage(packageName))
        handler.postDelayed(speedTask, 1000L)
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        // The system took the VPN away (another VPN or the user in the settings).
        stopV2Ray()
        sendToActivity(9994, "")
    }

    override fun onDestroy() {
        stopCore()
        stopReceiving()
        super.onDestroy()
    }

    /** Without the user's VPN consent establish() gives null (or throws); the core then runs without a tunnel. */
    private fun establishTunnel(session: String): ParcelFileDescriptor? {
        val builder = Builder()
            .setSession(session)
            .setMtu(1500)
            .addAddress(InetAddress.getByName("10.26.0.2"), 30)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .addDnsServer(InetAddress.getByName(ServerRepository.settingsStorage().decodeString("pref_vpn_dns") ?: "8.8.8.8"))
        return try {
            builder.establish()
        } catch (e: Exception) {
            ErrorLogger.logError(TAG, "establish", e, "")
            null
        }
    }

    private fun stopCore() {
        handler.removeCallbacks(speedTask)
        core.stop()
        tun?.close()
        tun = null
    }

    private fun stopReceiving() {
        if (receiving) {
            unregisterReceiver(msgReceiver)
            receiving = false
        }
    }

    private fun stopV2Ray() {
        stopCore()
        stopReceiving()
        AppPreferences.Key.SC_RUNNING.setBoolean(false)
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        sendToActivity(41, "")
        stopSelf()
    }

    private fun measureCurrentDelay() {
        val item = server
        thread(name = "server-delay") {
            val delay = measureDelay(item?.server, item?.serverPort) { protect(it) }
            handler.post { sendToActivity(61, delay.toString()) }
        }
    }

    private fun sendToActivity(key: Int, content: String) {
        sendBroadcast(
            Intent(ACTION_ACTIVITY).setPackage(packageName)
                .putExtra("key", key)
                .putExtra("content", content)
        )
    }

    private fun showNotification(remarks: String?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(remarks)
            .setOngoing(true)
            .build()
        startForeground(NOTIFICATION_ID, notification)
    }

    private fun speedText(bytesPerSecond: Long): String = when {
        bytesPerSecond >= 1024 * 1024 -> String.format(Locale.US, "%.1f MB/s", bytesPerSecond / (1024.0 * 1024.0))
        bytesPerSecond >= 1024 -> String.format(Locale.US, "%.1f KB/s", bytesPerSecond / 1024.0)
        else -> "$bytesPerSecond B/s"
    }

    companion object {
        const val TAG = "V2RayVpnService"
        const val EXTRA_GUID = "guid"
        const val EXTRA_SMART = "smart"
        const val ACTION_SERVICE = DeviceIdStore.SERVICE_ACTION
        const val ACTION_ACTIVITY = "vpn.imevpn.vpnable.gem.action.activity"
        const val CHANNEL_ID = "vpn_service"
        const val NOTIFICATION_ID = 1
    }
}
