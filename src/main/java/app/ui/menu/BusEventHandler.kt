package app.ui.menu

import android.os.Handler
import android.os.Looper
import android.view.View
import bus.PassServerDataEvent
import coil.load
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selrabex.jimbo2023.app.dto.LocationModel
import com.selrabex.jimbo2023.app.dto.OperatorModel
import com.selrabex.jimbo2023.app.dto.ServerModel
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.v2ray.repository.ServerRepository
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences
import logging.ErrorLogger
import ui.share.FlagLoadListener

/**
 * MainActivity's bus events: 0 PassServerDataEvent (a location picked in ServerActivity),
 * 1 StopProxyServiceEvent, 2 StartAutoConnectProcessEvent, 3 DismissedSmartAdEvent,
 * 4 StartTimeRewardProcessEvent.
 */
class BusEventHandler(private val activity: MainActivity, private val variant: Int) {

    fun handle(event: Any) {
        try {
            when (variant) {
                0 -> passServerData(event as PassServerDataEvent)

                1 -> {
                    activity.disconnectV2ray()
                    activity.changeUiStateToDisconnected()
                }

                2 -> {
                    // A random location with servers from the stored operators; its servers go to
                    // the store and the VPN starts with them.
                    val locations = locations(AppPreferences.Key.OPERATORS_JSON.string).filter { it.servers.isNotEmpty() }
                    if (locations.isNotEmpty()) {
                        val location = locations.random()
                        activity.selectedRandomLocation = location
                        storeServers(location.servers)
                    }
                    activity.changeUiStateToConnecting()
                }

                3 -> activity.isSmartAdDismissed = true

                else -> activity.showRewardDialog()
            }
        } catch (e: Exception) {
            ErrorLogger.logError(activity.logTag, "BusEventHandler", e, "variant $variant")
        }
    }

    /**
     * Stores the pick, shows it and connects to it (the picked server first). A running connection
     * is stopped first. The connect runs a second later, once MainActivity is back in front.
     */
    private fun passServerData(event: PassServerDataEvent) {
        if (activity.isOnConnectedState || activity.isOnConnectingState) {
            activity.disconnectV2ray()
            activity.changeUiStateToDisconnected()
        }
        val location = event.location
        val index = event.serverIndex
        AppPreferences.Key.SELECTED_LOCATION.setString(Gson().toJson(location))
        AppPreferences.Key.SELECTED_LOCATION_SERVER_INDEX.setInt(index)
        activity.selectedLocation = location
        activity.selectedServerIndex = index
        storeServers(listOf(location.servers[index]) + location.servers.filterIndexed { i, _ -> i != index })

        val binding = activity.mainBinding!!
        binding.tvServerName.text = location.name
        binding.ivCountryFlag.load(location.flagUrl) {
            crossfade(true)
            listener(FlagLoadListener(4))
        }
        binding.tvServerType.visibility = View.VISIBLE
        binding.tvServerType.text = location.servers[index].name

        Handler(Looper.getMainLooper()).postDelayed(MainActivityDelayedTask(activity, 3), 1000L)
    }

    companion object {
        // Every location of a stored OPERATORS_JSON list.
        fun locations(operatorsJson: String?): List<LocationModel> {
            if (operatorsJson.isNullOrBlank()) return emptyList()
            val type = object : TypeToken<List<OperatorModel>>() {}.type
            val operators: List<OperatorModel> = Gson().fromJson(operatorsJson, type)
            return operators.flatMap { it.countries }
        }

        /**
         * Replaces the VPN's server store with these servers, in this order (the VPN connects to
         * the first). A server whose config does not parse is left out. Returns how many are stored.
         */
        fun storeServers(servers: List<ServerModel>): Int {
            ServerRepository.clearServers()
            var stored = 0
            for (server in servers) {
                try {
                    // each saved server is appended to the store's order
                    ServerRepository.saveCustomConfig(server.address, server.name)
                    stored++
                } catch (e: Exception) {
                    ErrorLogger.logError("BusEventHandler", "storeServers", e, server.name)
                }
            }
            return stored
        }
    }
}
