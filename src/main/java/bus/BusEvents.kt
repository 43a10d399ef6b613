package bus

import com.selrabex.jimbo2023.app.dto.LocationModel

// A location picked in ServerActivity; serverIndex is the picked server within location.servers.
class PassServerDataEvent(val location: LocationModel, val serverIndex: Int)

// Asks MainActivity to stop the VPN and show the disconnected state.
class StopProxyServiceEvent

// Asks MainActivity to pick a location by itself and connect (auto-connect).
class StartAutoConnectProcessEvent

// The smart interstitial was dismissed; MainActivity then no longer finishes itself on stop.
class DismissedSmartAdEvent

// Asks MainActivity to offer the session-time reward.
class StartTimeRewardProcessEvent
