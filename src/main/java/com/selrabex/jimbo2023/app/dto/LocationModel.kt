package com.selrabex.jimbo2023.app.dto

// A country of an operator, with the servers the VPN may connect to there.
data class LocationModel(
    val name: String = "",
    val flagUrl: String = "",
    val servers: List<ServerModel> = emptyList()
)
