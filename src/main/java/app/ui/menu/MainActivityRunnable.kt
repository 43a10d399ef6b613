package app.ui.menu

import com.selrabex.jimbo2023.app.ui.home.MainActivity

/**
 * 0: the connect wait (CONNECT_DELAY) is over; if the connecting dialog still waits for the ping or
 * the connect ad, the ad is given up and the connected state shown. 1: the activity stayed in the
 * background for RESTART_TIME_LIMIT seconds and is finished, so the next start goes through the
 * splash again.
 */
class MainActivityRunnable(private val activity: MainActivity, private val variant: Int) : Runnable {
    override fun run() {
        if (variant == 0) {
            val dialog = activity.connectingLoadingDialog
            if (activity.canShowIntConnect && dialog != null && dialog.isShowing) {
                activity.canShowIntConnect = false
                MainActivity.dismissDialogSafely(dialog)
                activity.updateRewardVisibility()
                activity.changeUiStateToConnected()
            }
        } else {
            activity.finish()
        }
    }
}
