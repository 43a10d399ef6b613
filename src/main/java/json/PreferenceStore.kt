package json

import com.google.gson.Gson

/**
 * Turns the objects kept in the preferences into JSON and back.
 */
class PreferenceStore {
    private val gson = Gson()

    fun toJson(value: Any?): String = gson.toJson(value)

    fun fromJson(type: Class<*>, json: String?): Any? = gson.fromJson(json, type)
}
