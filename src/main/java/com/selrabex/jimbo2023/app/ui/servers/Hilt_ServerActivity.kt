package com.selrabex.jimbo2023.app.ui.servers

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.di.provider.ViewModelFactory

/** ServerActivity's base: its view models come from ProviderFactory (ServerViewModel). */
abstract class Hilt_ServerActivity : AppCompatActivity() {
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = ViewModelFactory(application, 1)
}
