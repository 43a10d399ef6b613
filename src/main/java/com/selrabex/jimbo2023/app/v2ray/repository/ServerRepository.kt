package com.selrabex.jimbo2023.app.v2ray.repository

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selrabex.jimbo2023.app.v2ray.dto.EConfigType
import com.selrabex.jimbo2023.app.v2ray.dto.ProfileItem
import com.selrabex.jimbo2023.app.v2ray.dto.ServerAffiliationInfo
import com.selrabex.jimbo2023.app.v2ray.dto.V2rayConfig
import com.tencent.mmkv.MMKV
import java.util.UUID

/**
 * The one server store.
 * Servers are kept by guid in MMKV, so they survive restarts; the VPN connects to the first guid
 * of serverList().
 */
object ServerRepository {
    private const val KEY_ORDER = "server_order"
    private const val PREFIX_CONFIG = "config_"
    private const val PREFIX_RAW = "raw_"
    private const val PREFIX_AFFILIATION = "affiliation_"

    private val gson = Gson()

    private fun servers(): MMKV = MMKV.mmkvWithID("servers")

    fun settingsStorage(): SettingsStorage = SettingsStorage(MMKV.mmkvWithID("settings"))

    /** Guids in connection order. */
    fun serverList(): MutableList<String> {
        val json = servers().decodeString(KEY_ORDER) ?: return ArrayList()
        return gson.fromJson(json, object : TypeToken<ArrayList<String>>() {}.type)
    }

    fun saveServerOrder(guids: MutableList<String>) {
        servers().encode(KEY_ORDER, gson.toJson(guids))
    }

    fun clearServers() {
        val store = servers()
        for (guid in serverList()) {
            store.encode(PREFIX_CONFIG + guid, null)
            store.encode(PREFIX_RAW + guid, null)
            store.encode(PREFIX_AFFILIATION + guid, null)
        }
        store.encode(KEY_ORDER, null)
    }

    /** Stores the server at the end of the list and returns its new guid. */
    fun saveServerConfig(item: ProfileItem): String {
        val guid = UUID.randomUUID().toString().replace("-", "")
        servers().encode(PREFIX_CONFIG + guid, gson.toJson(item))
        val guids = serverList()
        guids.add(guid)
        saveServerOrder(guids)
        return guid
    }

    /**
     * Stores a V2Ray JSON config as a custom server at the end of the list, named [remarks] (else
     * the config's own remarks, else the time), and returns its guid.
     */
    fun saveCustomConfig(json: String, remarks: String? = null): String {
        val config = gson.fromJson(json, V2rayConfig::class.java) as V2rayConfig
        val proxyOutbound = config.getProxyOutbound()
        val item = ProfileItem.create(EConfigType.CUSTOM)
        item.remarks = remarks ?: config.remarks ?: System.currentTimeMillis().toString()
        item.server = proxyOutbound?.getServerAddress()
        item.serverPort = (proxyOutbound?.getServerPort()).toString()
        val guid = saveServerConfig(item)
        saveServerRaw(guid, json)
        return guid
    }

    fun getServerConfig(guid: String): ProfileItem? =
        servers().decodeString(PREFIX_CONFIG + guid)?.let { gson.fromJson(it, ProfileItem::class.java) }

    /** The full V2Ray JSON config the proxy core runs for this server. */
    fun saveServerRaw(guid: String, json: String) {
        servers().encode(PREFIX_RAW + guid, json)
    }

    fun getServerRaw(guid: String): String? = servers().decodeString(PREFIX_RAW + guid)

    fun getAffiliationInfo(guid: String): ServerAffiliationInfo? =
        servers().decodeString(PREFIX_AFFILIATION + guid)?.let { gson.fromJson(it, ServerAffiliationInfo::class.java) }

    fun saveTestDelay(guid: String, delayMillis: Long) {
        servers().encode(PREFIX_AFFILIATION + guid, gson.toJson(ServerAffiliationInfo(delayMillis)))
    }

    /** Servers stored since the last delay test, i.e. the ones that have no measured delay yet. */
    fun getNewServers(): MutableList<String> = serverList().filterTo(ArrayList()) { getAffiliationInfo(it) == null }
}

/** VPN settings (e.g. "pref_vpn_dns", the tunnel's DNS server) */
class SettingsStorage(private val kv: MMKV) {
    fun encode(key: String, value: String?): Boolean = kv.encode(key, value)

    fun decodeString(key: String): String? = kv.decodeString(key)
}
