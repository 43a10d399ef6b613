/*
 * Marks the smart connection as made and clears the smart-active flag if it was set. It then opens
 * MainActivity and finishes at once, so it never shows a screen of its own.
 */
package com.selrabex.jimbo2023.app.ui.secondsplash

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences.Key
import storage.AppContainer

/** Hands over to MainActivity the way SplashActivity.proceedToMain does. */
class SecondSplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppContainer.setSmartConnected(true)
        if (Key.SMART_ACTIVE.getBoolean()) {
            AppContainer.setSmartActive(false)
        }
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes this screen, so pressing Back in MainActivity does not return here.
        finish()
    }
}
