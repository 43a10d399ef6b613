package com.selrabex.jimbo2023.app.v2ray.dto

enum class EConfigType {
    CUSTOM
}
