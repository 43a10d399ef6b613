package com.selrabex.jimbo2023.app.v2ray.dto

/** One stored server: what the screens show and where the delay test connects to. */
class ProfileItem(
    val configType: EConfigType = EConfigType.CUSTOM,
    var remarks: String = "",
    var server: String? = null,
    var serverPort: String? = null,
    var subscriptionId: String? = ""
) {
    companion object {
        fun create(configType: EConfigType): ProfileItem = ProfileItem(configType)
    }
}
