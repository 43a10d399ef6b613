package com.selrabex.jimbo2023.app.ui.servers

import android.app.Application
import androidx.lifecycle.AndroidViewModel

// Declared for ServerActivity (by viewModels()) and ProviderFactory; the screen keeps no state here.
class ServerViewModel(application: Application) : AndroidViewModel(application)
