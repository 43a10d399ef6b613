package api

import model.ProxyEnvelope
import retrofit2.http.GET

/** Retrofit service of the app's API (base URL = the BASE_URL preference). */
interface ApiService {
    /** The app data: settings, operators and smart profiles, encrypted inside the envelope. */
    @GET("api/v1/apps/data")
    suspend fun getAppData(): ProxyEnvelope
}
