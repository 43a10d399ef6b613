package setup

import com.google.firebase.FirebaseApp
import com.selrabex.jimbo2023.app.App

object AppInitializer {
    /** Starts Firebase from the app's google_app_id / google_api_key / project_id / gcm_defaultSenderId resources. */
    fun initialize(app: App) {
        FirebaseApp.initializeApp(app)
    }
}
