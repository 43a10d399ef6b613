package com.selrabex.jimbo2023.app.ui.connected

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import coil.load
import com.selrabex.jimbo2023.R
import ui.share.ShareClickListener

// Shown by MainActivity once connected; extras "flag" (flag URL) and "name" (location name) are
// set only on the auto-connect path, otherwise both views stay empty.
class ConnectedActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_connected)
        findViewById<ImageView>(R.id.connectedFlag).load(intent.getStringExtra("flag"))
        findViewById<TextView>(R.id.connectedName).text = intent.getStringExtra("name")
        findViewById<View>(R.id.buttonShare).setOnClickListener(ShareClickListener(this, 0))
        findViewById<View>(R.id.buttonClose).setOnClickListener(ShareClickListener(this, 1))
    }
}
