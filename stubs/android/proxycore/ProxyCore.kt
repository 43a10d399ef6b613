// Stands in for the native V2Ray proxy core, which no registry serves for this host. It does not speak any V2Ray protocol:
// it takes the server of the config's first outbound and relays the tunnel's packets to it over one TCP connection
// (each packet prefixed by its 2-byte length, the same framing back), counting the bytes each way.
package proxycore

import org.json.JSONObject
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.channels.SocketChannel
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread

/** protect keeps the core's own socket out of the tunnel (VpnService.protect). */
class ProxyCore(private val protect: (Socket) -> Boolean) {
    private val uplink = AtomicLong()
    private val downlink = AtomicLong()
    private var socket: Socket? = null

    @Volatile
    var isRunning = false
        private set

    /** Starts the core for the given V2Ray JSON config; tun is the tunnel's file descriptor, or null when there is none. */
    fun start(config: String, tun: FileDescriptor?) {
        val server = proxyServer(config)
        uplink.set(0)
        downlink.set(0)
        isRunning = true
        if (tun != null) {
            thread(isDaemon = true, name = "core-uplink") { relay(server, tun) }
        }
    }

    fun stop() {
        isRunning = false
        try {
            socket?.close()
        } catch (e: IOException) {
        }
        socket = null
    }

    /** Bytes sent to the server since the last call. */
    fun takeUplink(): Long = uplink.getAndSet(0)

    /** Bytes received from the server since the last call. */
    fun takeDownlink(): Long = downlink.getAndSet(0)

    private fun proxyServer(config: String): InetSocketAddress {
        val outbounds = JSONObject(config).getJSONArray("outbounds")
        for (i in 0 until outbounds.length()) {
            val settings = outbounds.getJSONObject(i).optJSONObject("settings") ?: continue
            val server = (settings.optJSONArray("vnext") ?: settings.optJSONArray("servers"))?.optJSONObject(0) ?: continue
            return InetSocketAddress.createUnresolved(server.getString("address"), server.getInt("port"))
        }
        throw IllegalArgumentException("config has no proxy outbound")
    }

    private fun relay(server: InetSocketAddress, tun: FileDescriptor) {
        try {
            val s = SocketChannel.open().socket()
            socket = s
            protect(s)
            s.connect(InetSocketAddress(server.hostString, server.port), 10000)
            val toServer = DataOutputStream(s.getOutputStream())
            val fromServer = DataInputStream(s.getInputStream())
            val tunOut = FileOutputStream(tun)
            thread(isDaemon = true, name = "core-downlink") {
                val packet = ByteArray(65535)
                try {
                    while (isRunning) {
                        val length = fromServer.readUnsignedShort()
                        fromServer.readFully(packet, 0, length)
                        tunOut.write(packet, 0, length)
                        downlink.addAndGet(length.toLong())
                    }
                } catch (e: IOException) {
                }
            }
            val tunIn = FileInputStream(tun)
            val packet = ByteArray(65535)
            while (isRunning) {
                val length = tunIn.read(packet)
                if (length < 0) break
                toServer.writeShort(length)
                toServer.write(packet, 0, length)
                toServer.flush()
                uplink.addAndGet(length.toLong())
            }
        } catch (e: IOException) {
            // The server could not be reached or the core was stopped.
        }
    }
}
