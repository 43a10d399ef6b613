package app.ui.menu

import android.content.Intent
import android.view.View
import androidx.core.view.GravityCompat
import bus.RxBus
import bus.StartAutoConnectProcessEvent
import com.selrabex.jimbo2023.app.ui.DisConnectingActivity
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.ui.servers.ServerActivity
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences

/**
 * Clicks on MainActivity: 0 server row, 1 connect button, 2 connecting animation, 3 "watch" in the
 * reward dialog, 4 menu icon, 5 / 6 cancel / confirm in the disconnect dialog, 7 update-server
 * dialog button, 8 reward button.
 */
class MainClickListener(private val activity: MainActivity, private val variant: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (variant) {
            0 -> activity.startActivity(Intent(activity, ServerActivity::class.java))

            1 -> {
                if (activity.isOnConnectedState) {
                    activity.showDisconnectDialog()
                } else if (AppPreferences.Key.AUTO_CONNECT.boolean) {
                    // With auto-connect the user picks no server; BusEventHandler 2 picks one and
                    // connects.
                    RxBus.publish(StartAutoConnectProcessEvent())
                } else {
                    activity.changeUiStateToConnecting()
                }
            }

            // A tap while connecting cancels the attempt.
            2 -> disconnect()

            3 -> {
                val ad = activity.rewardedInterstitialAd
                // Without a loaded ad the dialog stays open and a new load starts.
                if (ad == null) {
                    activity.loadRewardedInterstitialAd()
                    return
                }
                activity.rewardedInterstitialAd = null
                MainActivity.dismissDialogSafely(activity.rewardDialog)
                // The reward arrives in MainActivity.onUserEarnedReward.
                ad.show(activity, activity)
            }

            4 -> activity.mainBinding!!.drawerLayout.openDrawer(GravityCompat.START)

            5 -> MainActivity.dismissDialogSafely(activity.disconnectDialog)

            6 -> {
                MainActivity.dismissDialogSafely(activity.disconnectDialog)
                // Like connecting: without VPN-loaded ads DisConnectingActivity stops the VPN and
                // shows its ad; with them the disconnect interstitial is loaded while still
                // connected and disconnects when it closes.
                if (AppPreferences.Key.SHOW_ADMOB_ADS.boolean) {
                    if (!AppPreferences.Key.LOAD_ADS_BY_VPN.boolean) {
                        activity.startActivity(Intent(activity, DisConnectingActivity::class.java))
                        return
                    }
                    if (AppPreferences.Key.INT_DIS_ACTIVE.boolean &&
                        !AppPreferences.Key.INTERSTITIAL_DISCONNECT_AD_UNIT.string.isNullOrEmpty()
                    ) {
                        activity.loadInterstitialDisconnectAd()
                        return
                    }
                }
                disconnect()
            }

            7 -> activity.refreshServerList()

            else -> activity.showRewardDialog()
        }
    }

    private fun disconnect() {
        activity.disconnectV2ray()
        activity.changeUiStateToDisconnected()
    }
}
