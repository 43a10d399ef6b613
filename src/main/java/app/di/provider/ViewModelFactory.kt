package app.di.provider

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/** Builds an activity's view model through ProviderFactory group 1 (0 MainViewModel, 1 ServerViewModel, 2 SplashViewModel). */
class ViewModelFactory(private val application: Application, private val id: Int) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        ProviderFactory<T>((application as BaseApplication).component, id, 1).get()
}
