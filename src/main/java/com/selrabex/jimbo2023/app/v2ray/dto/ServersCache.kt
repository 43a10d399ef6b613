package com.selrabex.jimbo2023.app.v2ray.dto

class ServersCache(val guid: String, val profile: ProfileItem)
