package com.selrabex.jimbo2023.app.ui.splash

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.selrabex.jimbo2023.app.v2ray.dto.ServersCache
import entity.AdmobSettings
import entity.AppSettings
import entity.AppUpdateSettings
import repository.ServerRepositoryImpl
import usecase.AppSettingsUseCaseImpl
import usecase.LocationUseCaseImpl
import usecase.SettingsConfigUseCaseImpl
import usecase.SettingsUseCaseImpl

class SplashViewModel(
    application: Application,
    val serverRepository: ServerRepositoryImpl,
    appSettingsUseCase: AppSettingsUseCaseImpl,
    locationUseCase: LocationUseCaseImpl,
    settingsConfigUseCase: SettingsConfigUseCaseImpl,
    private val settingsUseCase: SettingsUseCaseImpl,
) : AndroidViewModel(application) {
    var subscriptionId = ""
    val serverList: MutableList<String> = ArrayList()
    val serversCache: MutableList<ServersCache> = ArrayList()

    fun saveSettings(app: AppSettings, admob: AdmobSettings, appUpdate: AppUpdateSettings) {
        settingsUseCase.saveSettings(app, admob, appUpdate)
    }
}
