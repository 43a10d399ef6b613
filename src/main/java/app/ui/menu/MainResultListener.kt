package app.ui.menu

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.v2ray.service.V2RayServiceManager
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences
import logging.ErrorLogger

// The VPN permission result and the FCM token of MainActivity.
class MainResultListener(private val activity: MainActivity) :
    ActivityResultCallback<ActivityResult>, OnCompleteListener<String> {

    // Allowed: the VPN starts as in connectV2ray. Refused: the screen goes back to disconnected.
    override fun onActivityResult(result: ActivityResult) {
        if (result.resultCode != Activity.RESULT_OK) {
            activity.changeUiStateToDisconnected()
            return
        }
        try {
            V2RayServiceManager.startV2Ray(activity, false)
        } catch (e: Exception) {
            ErrorLogger.logError(activity.logTag, "startV2Ray", e, "")
        }
    }

    override fun onComplete(task: Task<String>) {
        if (task.isSuccessful) {
            AppPreferences.Key.FCM_TOKEN.setString(task.result)
        }
    }
}
