package model

/** Answer of the app-data endpoint: [data] is the encrypted AppData JSON, valid only when [statusCode] is 200. */
data class ProxyEnvelope(
    val statusCode: Int = 0,
    val data: String? = null,
)
