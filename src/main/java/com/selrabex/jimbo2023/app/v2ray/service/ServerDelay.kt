package com.selrabex.jimbo2023.app.v2ray.service

import com.selrabex.jimbo2023.app.v2ray.repository.ServerRepository
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.channels.SocketChannel

/**
 * Measures a server's delay as the time to open a TCP connection to its address and port, in whole
 * milliseconds rounded up (so a reachable server gives at least 1). Gives -1 when the address or
 * port is missing or the connection fails within 5 s. protect lets the VPN service keep the socket
 * out of its own tunnel.
 */
fun measureDelay(address: String?, port: String?, protect: (Socket) -> Boolean = { true }): Long {
    return try {
        SocketChannel.open().socket().use { socket ->
            protect(socket)
            val target = InetSocketAddress(address!!, port!!.toInt())
            val start = System.nanoTime()
            socket.connect(target, 5000)
            (System.nanoTime() - start + 999_999) / 1_000_000
        }
    } catch (e: Exception) {
        -1L
    }
}

/** Measures the delay of every stored server and stores it; blocks until all are measured. */
fun measureStoredServers() {
    for (guid in ServerRepository.serverList()) {
        val item = ServerRepository.getServerConfig(guid)
        ServerRepository.saveTestDelay(guid, measureDelay(item?.server, item?.serverPort))
    }
}
