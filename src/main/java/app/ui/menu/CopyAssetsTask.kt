package app.ui.menu

import com.selrabex.jimbo2023.app.ui.home.MainActivity
import kotlinx.coroutines.CoroutineScope
import logging.ErrorLogger
import java.io.File
import kotlin.coroutines.Continuation

/**
 * Copies the V2Ray geo files (the *.dat files at the root of the app's assets) to the given
 * folder, where the core reads them. Files already there are kept. The last parameter is the
 * compiled-lambda continuation slot; callers pass null.
 */
class CopyAssetsTask(
    private val activity: MainActivity,
    private val path: String,
    completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            for (name in activity.assets.list("").orEmpty()) {
                val target = File(path, name)
                if (!name.endsWith(".dat") || target.exists()) continue
                activity.assets.open(name).use { input -> target.outputStream().use { input.copyTo(it) } }
            }
        } catch (e: Exception) {
            ErrorLogger.logError(activity.logTag, "copyAssets", e, path)
        }
    }
}
