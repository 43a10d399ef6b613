package service

import android.content.Context
import android.content.Intent
import android.view.Window
import androidx.core.view.WindowCompat
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The device id, the app's data scheme and the channel that hands messages to the VPN service.
 */
object DeviceIdStore {
    const val SERVICE_ACTION = "vpn.imevpn.vpnable.gem.action.service"

    var deviceId: String? = null
        private set

    fun save(id: String) {
        deviceId = id
    }

    /**
     * Opens the app's data (app-data envelope, base URL, smart server): Base64 of a 16-byte IV
     * followed by AES/CBC/PKCS5Padding ciphertext, keyed by SHA-256 of the package name.
     */
    fun decrypt(context: Context, token: String): String {
        val bytes = Base64.getDecoder().decode(token.trim())
        val key = MessageDigest.getInstance("SHA-256").digest(context.packageName.toByteArray())
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(bytes, 0, 16))
        return String(cipher.doFinal(bytes, 16, bytes.size - 16), Charsets.UTF_8)
    }

    /** Hands a message code to the running VPN service. */
    fun sendMessage(context: Context, code: Int) {
        context.sendBroadcast(Intent(SERVICE_ACTION).setPackage(context.packageName)
            .putExtra("key", code).putExtra("content", ""))
    }

    fun setDecorFitsSystemWindows(window: Window, fits: Boolean) =
        WindowCompat.setDecorFitsSystemWindows(window, fits)
}
