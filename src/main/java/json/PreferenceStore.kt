package json

import com.google.gson.Gson

class PreferenceStore {
    private val gson = Gson()

    fun toJson(value: Any?): String = gson.toJson(value)

    fun fromJson(type: Class<*>, json: String?): Any? = gson.fromJson(json, type)
}
