package app.ui.menu

import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences
import kotlinx.coroutines.CoroutineScope
import logging.ErrorLogger
import kotlin.coroutines.Continuation

/**
 * Background refresh of the app data after the splash had to use the cached copy: fetches it
 * again and stores it through MainActivity.handleAppData; the refresh flag is cleared once that
 * worked.
 */
class RefreshAppDataTask(
    private val activity: MainActivity,
    completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val appData = activity.mainViewModel.fetchAppData() ?: return
            MainActivity.handleAppData(activity, appData)
            AppPreferences.Key.NEEDS_BACKGROUND_APP_DATA_REFRESH.setBoolean(false)
        } catch (e: Exception) {
            ErrorLogger.logError(activity.logTag, "RefreshAppDataTask", e, "")
        }
    }
}
