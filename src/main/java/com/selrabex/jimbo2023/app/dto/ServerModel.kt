package com.selrabex.jimbo2023.app.dto

// address is the complete V2Ray JSON config of this server.
data class ServerModel(
    val name: String = "",
    val address: String = ""
)
