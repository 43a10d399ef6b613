package repository

import android.content.Context
import api.ApiService
import entity.AppData
import com.google.gson.Gson
import service.DeviceIdStore

class ServerRepositoryImpl(private val apiService: ApiService, private val context: Context) {
    /** Fetches the app data; null unless the envelope's statusCode is 200 and it carries data. */
    suspend fun getAppData(): AppData? {
        val envelope = apiService.getAppData()
        if (envelope.statusCode != 200) return null
        val data = envelope.data ?: return null
        return Gson().fromJson(DeviceIdStore.decrypt(context, data), AppData::class.java) as AppData?
    }
}
