package network

import okhttp3.Dns
import java.net.InetAddress

/** The system resolver as an OkHttp Dns (variant 9: the API client; variant 10: OperatorRemoteDataSourceV2Impl). */
class DnsResolver(private val variant: Int) : Dns {
    override fun lookup(hostname: String): List<InetAddress> = Dns.SYSTEM.lookup(hostname)
}
