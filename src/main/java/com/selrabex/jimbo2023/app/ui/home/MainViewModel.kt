package com.selrabex.jimbo2023.app.ui.home

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.selrabex.jimbo2023.app.App
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences
import entity.AdmobSettings
import entity.AppData
import entity.AppSettings
import entity.AppUpdateSettings
import com.google.gson.Gson
import kotlinx.coroutines.launch
import logging.ErrorLogger
import repository.ServerRepositoryImpl
import usecase.ConnectionStatusUseCaseImpl
import usecase.FcmUseCaseImpl
import usecase.GetOperatorsListUseCaseImpl
import usecase.SettingsConfigUseCaseImpl
import usecase.SettingsUseCaseImpl

class MainViewModel(
    application: Application,
    private val serverRepository: ServerRepositoryImpl,
    private val getOperatorsListUseCase: GetOperatorsListUseCaseImpl,
    private val fcmUseCase: FcmUseCaseImpl,
    private val settingsConfigUseCase: SettingsConfigUseCaseImpl,
    private val settingsUseCase: SettingsUseCaseImpl,
    private val connectionStatusUseCase: ConnectionStatusUseCaseImpl
) : AndroidViewModel(application) {
    private val logTag = "MainViewModel"

    private val running = MutableLiveData<Boolean>()

    /** Whether the VPN service is running, from the service's own answers (keys 11 and 41). */
    fun isRunning(): MutableLiveData<Boolean> = running

    /**
     * Whether the VPN service is running, as found by checkConnectionServiceAndConnectionShared;
     * MainActivity hands each value to StateChangeHandler.
     */
    val connectionState = MutableLiveData<Boolean>()

    /**
     * MainActivity registers this on the Application for "vpn.imevpn.vpnable.gem.action.activity".
     * Key 11 answers message 1 while the service runs; key 41 follows a stop (message 4).
     */
    val mMsgReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.getIntExtra("key", 0)) {
                11 -> running.value = true
                41 -> running.value = false
            }
        }
    }

    fun saveSettings(app: AppSettings, admob: AdmobSettings, appUpdate: AppUpdateSettings) {
        settingsUseCase.saveSettings(app, admob, appUpdate)
    }

    /** Fetches the app data from the server; null when the answer carries none. */
    suspend fun fetchAppData(): AppData? = serverRepository.getAppData()

    /**
     * Fetches the app data again and stores its operator list as OPERATORS_JSON, the way
     * MainActivity.handleAppData does. Nothing is stored when the fetch gives no data.
     */
    fun refreshServers() {
        viewModelScope.launch {
            try {
                val operators = fetchAppData()?.operators
                if (operators != null) {
                    AppPreferences.Key.OPERATORS_JSON.setString(Gson().toJson(operators))
                }
            } catch (e: Exception) {
                ErrorLogger.logError(logTag, "refreshServers", e, "")
            }
        }
    }

    /**
     * Looks up whether V2RayVpnService runs in this app. When it does not, isRunning becomes false;
     * either way the result goes to connectionState, whose handler keeps CONNECTION_STATUS in line.
     */
    fun checkConnectionServiceAndConnectionShared() {
        val serviceRunning = getApplication<App>().isVpnServiceRunning
        if (!serviceRunning) {
            running.value = false
        }
        connectionState.value = serviceRunning
    }
}
