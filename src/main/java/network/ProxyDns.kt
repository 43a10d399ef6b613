package network

import okhttp3.Dns
import java.net.InetAddress

/** The system resolver as an OkHttp Dns (variant 4: the proxy clients; variant 10: SettingsConfigRemoteDataSourceImpl). */
class ProxyDns(private val variant: Int) : Dns {
    override fun lookup(hostname: String): List<InetAddress> = Dns.SYSTEM.lookup(hostname)
}
