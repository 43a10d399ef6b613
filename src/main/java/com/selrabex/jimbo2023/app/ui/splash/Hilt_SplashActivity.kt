package com.selrabex.jimbo2023.app.ui.splash

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.di.provider.ViewModelFactory

/** SplashActivity's base: its view models come from ProviderFactory (SplashViewModel). */
abstract class Hilt_SplashActivity : AppCompatActivity() {
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = ViewModelFactory(application, 2)
}
