package com.selrabex.jimbo2023.app.v2ray.dto

/** The parts of a V2Ray JSON config the app reads (Gson); other fields are ignored. */
class V2rayConfig(
    var remarks: String? = null,
    var outbounds: List<OutboundBean>? = null
) {
    /** The first outbound that names a remote server (vnext or servers), e.g. vmess, vless, trojan. */
    fun getProxyOutbound(): OutboundBean? = outbounds?.firstOrNull { it.getServerAddress() != null }

    class OutboundBean(var settings: OutSettingsBean? = null) {
        fun getServerAddress(): String? = server()?.address

        fun getServerPort(): Int? = server()?.port

        private fun server(): ServerBean? = settings?.vnext?.firstOrNull() ?: settings?.servers?.firstOrNull()
    }

    class OutSettingsBean(
        var vnext: List<ServerBean>? = null,
        var servers: List<ServerBean>? = null
    )

    class ServerBean(
        var address: String? = null,
        var port: Int? = null
    )
}
