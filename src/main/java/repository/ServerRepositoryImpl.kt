package repository

import android.content.Context
import api.ApiService
import entity.AppData
import json.PreferenceStore
import service.DeviceIdStore

class ServerRepositoryImpl(private val apiService: ApiService, private val context: Context) {
    /** Fetches the app data; null unless the envelope's statusCode is 200 and it carries data. */
    suspend fun getAppData(): AppData? {
        val envelope = apiService.getAppData()
        if (envelope.statusCode != 200) return null
        val data = envelope.data ?: return null
        return PreferenceStore().fromJson(AppData::class.java, DeviceIdStore.decrypt(context, data)) as AppData?
    }
}
