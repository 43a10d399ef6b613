/*
 * AndroidViewModel that holds only the application and keeps no state of its own.
 */
package com.selrabex.jimbo2023.app.ui.servers

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class ServerViewModel(application: Application) : AndroidViewModel(application)
