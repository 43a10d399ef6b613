/*
 * Handles a dialog button click in one of two ways fixed by variant. Variant 0 dismisses the
 * dialog, broadcasts the stop-and-disconnect action and finishes a DisConnectingActivity. Any
 * other value dismisses it, opens the store page through an ACTION_VIEW intent and finishes a
 * ServerActivity. The activity passed in must match the variant, because each branch casts it
 * first.
 */
package ui.ads

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.selrabex.jimbo2023.app.ui.DisConnectingActivity
import com.selrabex.jimbo2023.app.ui.servers.ServerActivity
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences
import logging.ErrorLogger

class DialogClickListener(
    private val dialog: Dialog,
    private val activity: AppCompatActivity,
    private val variant: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (variant) {
            0 -> {
                // The cast runs outside any try, so a different activity type throws
                // ClassCastException here.
                val activity = activity as DisConnectingActivity
                dialog.dismiss()
                val disconnectIntent = Intent("imevpnStopV2rayServiceAndDisconnectIntentFilter")
                activity.sendBroadcast(disconnectIntent)
                activity.finish()
            }
            else -> {
                // This cast is also outside the try, so the catch below does not cover a wrong
                // activity type.
                val activity = activity as ServerActivity
                try {
                    dialog.dismiss()
                    val intent = Intent(Intent.ACTION_VIEW)
                    var googlePlayLink = "https://play.google.com/store/apps/details?id=com.example.vpnapp"
                    val key = AppPreferences.Key.GOOGLE_PLAY_LINK
                    val storedLink = key.getString()
                    // A null or empty stored link keeps the hard-coded store URL.
                    if (storedLink != null && storedLink.length != 0) {
                        googlePlayLink = key.getString()!!
                    }
                    intent.data = Uri.parse(googlePlayLink)
                    activity.startActivity(intent)
                    activity.finish()
                } catch (e: Exception) {
                    // Reached when dismissing or starting the view fails, for example when no app
                    // can handle the URL; finish is then skipped and the activity stays open.
                    ErrorLogger.logError(
                        activity.tag,
                        "showInvalidUpdateDialog",
                        e,
                        "btnUpdate.setOnClickListener"
                    )
                }
            }
        }
    }
}
