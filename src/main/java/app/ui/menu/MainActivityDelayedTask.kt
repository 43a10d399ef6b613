/*
 * Runs one deferred step of the main screen, chosen by an integer action code, when posted to a
 * main-thread Handler. Most codes act on MainActivity: they dismiss its loading dialogs, switch
 * its connection UI state, show an about dialog, exit the app or close the side drawer. Code 6
 * starts V2RayTestService, reorders servers by their stored test delay, records in SERVER_FIND
 * whether a usable server exists and, if one does, chains code 8 one second later. Code 7
 * refreshes servers and chains code 9 the same way. Each instance holds only the activity and code
 * it was built with.
 */
package app.ui.menu

import android.app.ActivityManager
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.view.GravityCompat
import androidx.lifecycle.Lifecycle
import com.selrabex.jimbo2023.app.comparator.DelayComparator
import storage.AppContainer
import logging.ErrorLogger
import ui.ads.DialogDismissListener
import com.selrabex.jimbo2023.app.ui.binding.AboutDialogBinding
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.v2ray.repository.ServerRepository
import com.selrabex.jimbo2023.app.v2ray.service.V2RayTestService
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences
import java.io.Serializable
import java.util.ArrayList
import java.util.Collections

/**
 * The task reads the activity's fields when it runs, not when it is built, so it sees whatever
 * dialogs and flags exist at that moment.
 */
class MainActivityDelayedTask(
    val activity: MainActivity,
    val action: Int
) : Runnable {

    override fun run() {
        // Codes 3, 8 and 9 do the same thing. Every code other than 0 to 12, including negative
        // ones, falls to the else branch and marks the UI connected.
        when (action) {
            0 -> { // Dismiss connecting loading dialog
                // Dismisses only if the dialog is still on screen and the activity is at least
                // RESUMED. In any other state nothing happens, the dialog stays as it is, and
                // there is no retry.
                activity.connectingLoadingDialog?.let { dialog ->
                    if (dialog.isShowing && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        MainActivity.dismissDialogSafely(dialog)
                    }
                }
            }

            1 -> { // dismiss connectingLoadingDialog
                // Same guard as code 0. The flag change and the broadcast happen only when the
                // dialog was actually dismissed, so a late run after the activity paused leaves
                // them untouched.
                activity.connectingLoadingDialog?.let { dialog ->
                    if (dialog.isShowing && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        MainActivity.dismissDialogSafely(dialog)
                        activity.canShowIntConnect = false
                        // Sends an implicit broadcast with a fixed action string; this call does
                        // not wait for any receiver to handle it.
                        activity.sendBroadcast(Intent("imevpnStopV2rayServiceAndDisconnectIntentFilter"))
                    }
                }
            }

            2 -> { // Disconnect delay completion
                // Logs the DIS_CONNECT_DELAY preference at error level on every run; it does not
                // affect the flow.
                Log.e("DisconnectDelay",""+AppPreferences.Key.DIS_CONNECT_DELAY.getInt())
                activity.interstitialLoadingDialog?.let { dialog ->
                    if (dialog.isShowing && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        // The UI switches to disconnected before the dialog is dismissed, so the
                        // screen behind it already shows the new state.
                        activity.changeUiStateToDisconnected()
                        MainActivity.dismissDialogSafely(dialog)
                        // Cleared only on this path; if the guard fails, isInterstitialShowing
                        // keeps its value.
                        activity.isInterstitialShowing = false
                    }
                }
            }

            3 -> { // Change UI to connecting
                activity.changeUiStateToConnecting()
            }

            4 -> { // dismiss interstitialLoadingDialog
                // Same guard as code 0, without changing any flags.
                activity.interstitialLoadingDialog?.let { dialog ->
                    if (dialog.isShowing && activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                        MainActivity.dismissDialogSafely(dialog)
                    }
                }
            }

            5 -> { // Show about/reward dialog
                activity.apply {

                    // The outer try covers building the dialog and inflating its binding, and the
                    // inner one covers setup and show. Both log under the same name.
                    try {
                        // Create custom dialog
                        val dialog = Dialog(this@apply).apply {
                            window?.apply {
                                // Dims the content behind the dialog by 40%, while the transparent
                                // window background lets the layout's own shape show.
                                setDimAmount(0.4f)
                                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                            }
                        }

                        // Create custom dialog view
                        val dialogView = AboutDialogBinding.inflate(dialog.layoutInflater)

                        dialog.apply {
                            try {
                                setCancelable(true)
                                setCanceledOnTouchOutside(true)

                                // Setup button click listener
                                dialogView.closeButton.setOnClickListener(DialogDismissListener(this, 5))

                                // Calculate 90% of screen width
                                val displayMetrics = resources.displayMetrics
                                // Width is taken from the full screen; for example, a 1080 px wide
                                // screen gives (1080 × 0.9).toInt() = 972 px.
                                val width = (displayMetrics.widthPixels * 0.9).toInt()

                                // Set content view
                                setContentView(dialogView.root)

                                // Set width
                                dialogView.container.layoutParams.apply {
                                    // The params are changed and then assigned back, because
                                    // reassigning layoutParams makes the container lay out again
                                    // with the new width.
                                    this.width = width
                                }.also { dialogView.container.layoutParams = it }

                                // Show dialog
                                show()
                            } catch (ex: Exception) {
                                ErrorLogger.logError(
                                    logTag,
                                    "showAboutRewardDialog",
                                    ex,
                                    ""
                                )
                            }
                        }
                    } catch (e: Exception) {
                        ErrorLogger.logError(
                            logTag,
                            "showAboutRewardDialog",
                            e,
                            ""
                        )
                    }
                    // Mark the first connection as done
                    // Runs after both catch blocks, so the flag is cleared even when the dialog
                    // failed to show.
                    AppPreferences.Key.IS_FIRST_CONNECTION.setBoolean(false)
                }
            }

            6 -> { // Reorder servers by measured delay
                // Skipped entirely while isServerFinding is set, so neither the test service nor
                // the reordering runs during a search.
                if (!activity.isServerFinding) {
                    val applicationContext = activity.applicationContext
                    try {
                        // An explicit component intent to V2RayTestService with a fixed key code
                        // and empty content. If starting it throws, the trace is only printed and
                        // the reordering below still runs.
                        val intent = Intent()
                        intent.setComponent(
                            ComponentName(
                                applicationContext,
                                V2RayTestService::class.java
                            )
                        )
                        intent.putExtra("key", 72)
                        intent.putExtra(
                            "content", "" as Serializable
                        )
                        applicationContext.startService(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    activity.apply {
                        // Create a new list to store all servers with their delays
                        val allServers = ArrayList<ServerDelayEntry>()

                        // Collect all servers with their measured delays
                        val allServerList = ServerRepository.serverList()
                        for (guid in allServerList) {
                            val aff = ServerRepository.getAffiliationInfo(guid)
                            // A missing affiliation record counts as delay 0.
                            val currentDelay = aff?.getTestDelayMillis() ?: 0L

                            Log.d("ALEX DELAY", currentDelay.toString())

                            // Servers without a measured delay get the largest value
                            allServers.add(ServerDelayEntry().apply {
                                this.name = guid
                                // For example, measured delays 120 and 45 plus one untested server
                                // give entries 120, 45 and 999999.
                                this.delay = if (currentDelay > 0) currentDelay else 999999L
                            })
                        }

                        // Sort the servers by delay (ascending order)
                        if (allServers.size > 1) {
                            // The order is whatever DelayComparator defines; with one entry or
                            // none there is nothing to sort.
                            Collections.sort(allServers, DelayComparator())
                        }

                        // Check if we have servers with valid delays
                        if (allServers.isNotEmpty()) {
                            // Only the first entry is checked. A real measurement in 1..999998
                            // means a server was found, while the 999999 default means none was
                            // measured. With the example above in ascending order, the first entry
                            // is 45, so SERVER_FIND becomes true.
                            AppPreferences.Key.SERVER_FIND.setBoolean(
                                allServers[0].delay in 1L..999998L
                            )

                            // Update all server IDs in order
                            allServers.forEach { server ->
                                allServerList.remove(server.name as String)
                                // Removing each name and appending it again in sorted order leaves
                                // the whole list in that order. For example, [a, b, c] with sorted
                                // order c, a, b becomes [c, a, b].
                                allServerList.add(server.name as String)
                            }

                            // Save the updated order to repository
                            ServerRepository.saveServerOrder(allServerList)
                        } else {
                            // An empty server list means nothing was found.
                            AppPreferences.Key.SERVER_FIND.setBoolean(false)
                        }

                        // Called after the order is saved and before the retry check, so it runs
                        // on every pass, including passes that go on to retry.
                        mainViewModel.refreshServers()

                        if (!AppPreferences.Key.SERVER_FIND.getBoolean()) {
                            // With no server found, this retries through refreshServerList up to
                            // three times. The return leaves updateServerDialog open; after the
                            // third retry it falls through.
                            if (pendingRetryCount < 3) {
                                pendingRetryCount++
                                refreshServerList()
                                return
                            }
                        }

                        // Re-reads the value written above. A connection marked running is torn
                        // down first, then code 8 moves the UI to connecting one second later.
                        if (AppPreferences.Key.SERVER_FIND.getBoolean()) {
                            if (AppPreferences.Key.SC_RUNNING.getBoolean()) {
                                disconnectV2ray()
                                AppPreferences.Key.SC_RUNNING.setBoolean(false)
                            }

                            Handler(Looper.getMainLooper()).postDelayed(
                                MainActivityDelayedTask(
                                    activity,
                                    8
                                ), 1000
                            )
                        }

                        // Reached when a server was found or the retries are used up; after the
                        // third failed retry the dialog is dismissed with nothing found.
                        updateServerDialog?.dismiss()
                    }
                }
            }

            7 -> { // Refresh servers
                // Unlike code 6, this neither tests nor reorders servers, and it always chains the
                // connecting step when it runs.
                if (!activity.isServerFinding) {
                    activity.run {
                        mainViewModel.refreshServers()

                        if (AppPreferences.Key.SC_RUNNING.getBoolean()) {
                            disconnectV2ray()
                            AppPreferences.Key.SC_RUNNING.setBoolean(false)
                        }

                        // Code 9 follows one second later and sets the connecting UI, the same as
                        // code 8.
                        Handler(Looper.getMainLooper()).postDelayed(
                            MainActivityDelayedTask(activity, 9),
                            1000
                        )
                        updateServerDialog?.dismiss()
                    }
                }
            }

            8 -> { // Change UI to connecting
                activity.changeUiStateToConnecting()
            }

            9 -> { // Change UI to connecting
                activity.changeUiStateToConnecting()
            }

            10 -> { // Application exit
                // Exit tasks
                val activityManager =
                    activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // Each of the app's tasks is hidden from the recents screen before finishAffinity
                // closes this activity and the ones below it in its task.
                for (task in activityManager.appTasks) {
                    task.setExcludeFromRecents(true)
                }
                activity.finishAffinity()
            }

            11 -> { // Connection timeout
                activity.onConnectionTimeout()
            }

            12 -> { // hide menu layout
                // Posted 200 ms after a menu tap by MenuTouchListener; mainBinding must be set by
                // then, because !! throws otherwise.
                activity.mainBinding!!.drawerLayout.closeDrawer(GravityCompat.START)
            }

            else -> { // Change UI to connected
                // Reached for every code other than 0 to 12.
                activity.changeUiStateToConnected()
            }
        }
    }
}
