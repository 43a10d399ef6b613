/*
 * Models the app data's settings as three nested groups: app behaviour, AdMob units and switches,
 * and update info. Every constructor parameter has a default, so Kotlin also gives each class a
 * no-argument constructor, and an absent block or field falls back to false, 0, 0f, null or a
 * default nested object. The alias getters have no backing field, so a JSON mapper that reads
 * fields never sees them.
 */
package entity

/*
 * The settings block of the app data. SplashActivity and MainActivity read the same fields under
 * different names; the second names are computed properties over the same backing field, so the
 * JSON carries each value once (under the first name).
 */

data class Settings(
    val app: AppSettings = AppSettings(),
    val admob: AdmobSettings = AdmobSettings(),
    val appUpdate: AppUpdateSettings = AppUpdateSettings(),
)

/**
 * delaySmart is the only nullable number in this class, so an absent value stays distinct from 0;
 * the other delays and restartTimeLimit default to 0.
 */
data class AppSettings(
    val updateLink: String? = null,
    val autoConnect: Boolean = false,
    val connectionPing: Boolean = false,
    val autoConnectPing: Boolean = false,
    val loadSmartTogether: Boolean = false,
    val foreignSmart: Boolean = false,
    val selectedTimezones: List<String>? = null,
    val blockedTimezones: List<String>? = null,
    val staticConfigDelay: Int = 0,
    val clickToCon: Boolean = false,
    val dnsServer: String? = null,
    val delaySmart: Int? = null,
    val restartTimeLimitEnabled: Boolean = false,
    val restartTimeLimit: Int = 0,
    val loadAdsByVpnAll: Boolean = false,
    val loadAdsByVpnForeign: Boolean = false,
    val loadAdsByVpnIranian: Boolean = false,
    val aboutLink: String? = null,
    val policyLink: String? = null,
    val googlePlayLink: String? = null,
    val connectDelay: Int = 0,
    val disConnectDelay: Int = 0,
    val isIranianUserByServer: Boolean = false,
) {
    /**
     * Evaluated on each read, so it always matches clickToCon.
     */
    val clickToConnect: Boolean get() = clickToCon
}

/**
 * Each ad kind pairs an on/off flag with its unit id, for example intConActive with
 * interstitialConnectAdUnit. SettingsUseCaseImpl stores all of the flat fields but not the nested
 * smartAds block.
 */
data class AdmobSettings(
    val smartAds: SmartAdsSettings = SmartAdsSettings(),
    val showAdmobAds: Boolean = false,
    val appOpenAdUnit: String? = null,
    val intConActive: Boolean = false,
    val interstitialConnectAdUnit: String? = null,
    val intDisActive: Boolean = false,
    val interstitialDisconnectAdUnit: String? = null,
    val rewActive: Boolean = false,
    val rewardAdUnit: String? = null,
    val rewIntDisActive: Boolean = false,
    val rewardInterstitialDisConnectAdUnit: String? = null,
    val smartAdsScenario: Boolean = false,
) {
    /**
     * Returns the same smartAds object, not a copy, so changes to its var fields show through both
     * names.
     */
    val smartInterstitial: SmartAdsSettings get() = smartAds
}

/**
 * appOpenActive and appOpenInIran are var, so unlike the rest of the tree they can be changed
 * after the block is built; the intervals default to 0.
 */
data class SmartAdsSettings(
    var appOpenActive: Boolean = false,
    var appOpenInIran: Boolean = false,
    val intSmartConActive: Boolean = false,
    val intSmartDisconnectActive: Boolean = false,
    val interstitialSmartConnectAdUnit: String? = null,
    val interstitialSmartDisconnectAdUnit: String? = null,
    val intSmartConInterval: Int = 0,
    val intSmartDisconnectInterval: Int = 0,
) {
    /**
     * These six getters give the shorter names, for example intervalDisconnect reads
     * intSmartDisconnectInterval.
     */
    val activeConnect: Boolean get() = intSmartConActive
    val activeDisconnect: Boolean get() = intSmartDisconnectActive
    val adUnitConnect: String? get() = interstitialSmartConnectAdUnit
    val adUnitDisconnect: String? get() = interstitialSmartDisconnectAdUnit
    val intervalConnect: Int get() = intSmartConInterval
    val intervalDisconnect: Int get() = intSmartDisconnectInterval
}

/**
 * appVersion is a Float defaulting to 0f, the same type AppContainer.getAppVersion reads back from
 * preferences.
 */
data class AppUpdateSettings(
    val appVersion: Float = 0f,
    val forceUpdate: Boolean = false,
    val updateText: String? = null,
    val englishUpdateText: String? = null,
) {
    val version: Float get() = appVersion
}
