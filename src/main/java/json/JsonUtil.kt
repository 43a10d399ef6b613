package json

object JsonUtil {
    fun fromJson(type: Class<*>, json: String): Any? = PreferenceStore().fromJson(type, json)
}
