package app.ui.menu

import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.ui.splash.copyAssets
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * Copies the V2Ray geo files (the *.dat files at the root of the app's assets) to the given
 * folder, where the core reads them, as the splash does.
 */
class CopyAssetsTask(
    private val activity: MainActivity,
    private val path: String,
    completion: Continuation<*>?
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = copyAssets(activity, path)
}
