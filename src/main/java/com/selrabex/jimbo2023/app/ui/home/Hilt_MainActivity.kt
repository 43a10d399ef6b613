package com.selrabex.jimbo2023.app.ui.home

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import app.di.provider.ViewModelFactory

/** MainActivity's base: its view models come from ProviderFactory (MainViewModel). */
abstract class Hilt_MainActivity : AppCompatActivity() {
    override val defaultViewModelProviderFactory: ViewModelProvider.Factory
        get() = ViewModelFactory(application, 0)
}
