package network

import okhttp3.Dns
import java.net.InetAddress

/** The system resolver as an OkHttp Dns (variant 4: the proxy clients; 9: the API client; 10: the remote data sources). */
class ProxyDns(private val variant: Int) : Dns {
    override fun lookup(hostname: String): List<InetAddress> = Dns.SYSTEM.lookup(hostname)
}
