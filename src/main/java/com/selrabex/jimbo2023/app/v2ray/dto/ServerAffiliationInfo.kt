package com.selrabex.jimbo2023.app.v2ray.dto

/** Result of the last delay test of a server: milliseconds, -1 when it could not be reached. */
class ServerAffiliationInfo(var testDelay: Long = 0L) {
    fun getTestDelayMillis(): Long = testDelay
}
