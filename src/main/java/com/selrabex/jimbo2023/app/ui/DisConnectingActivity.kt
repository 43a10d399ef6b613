package com.selrabex.jimbo2023.app.ui

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.selrabex.jimbo2023.R
import ui.ads.DialogClickListener
import ui.ads.DisconnectTask

// Disconnect screen: DisconnectTask 0 sends the stop broadcast and, 2 s later, loads the disconnect
// ad (rewarded or plain). Whatever the ad does, the flow ends in showDisconnected(), whose confirm
// button (DialogClickListener 0) closes the screen.
class DisConnectingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_disconnecting)
        DisconnectTask(this, 0).run()
    }

    fun showDisconnected() {
        // The ad path can end after the user has already left the screen; a dialog needs a live window.
        if (isFinishing || isDestroyed) return
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        findViewById<TextView>(R.id.statusText).text = getString(R.string.app_notconnected)

        val dialog = Dialog(this)
        dialog.setContentView(R.layout.disconnect_dialog)
        dialog.findViewById<View>(R.id.buttonConfirm).setOnClickListener(DialogClickListener(dialog, this, 0))
        dialog.setCancelable(false)
        dialog.show()
    }
}
