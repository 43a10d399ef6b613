/*
 * Copies the parsed settings, apart from the smart-ad block, into AppPreferences, one key per
 * field, so the values outlast the payload they came in.
 */
package usecase

import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences.Key
import entity.AdmobSettings
import entity.AppSettings
import entity.AppUpdateSettings
import repository.SettingsConfigRepositoryImpl

class SettingsUseCaseImpl(settingsConfigRepository: SettingsConfigRepositoryImpl) {
    /**
     * Stores the settings that the screens' handleAppData bodies do not write themselves (both
     * SplashViewModel.saveSettings and MainViewModel.saveSettings delegate here).
     */
    fun saveSettings(app: AppSettings, admob: AdmobSettings, appUpdate: AppUpdateSettings) {
        // Nullable links are passed on as they are, so a missing link reaches setString as null
        // rather than being skipped here.
        Key.ABOUT_LINK.setString(app.aboutLink)
        Key.POLICY_LINK.setString(app.policyLink)
        Key.GOOGLE_PLAY_LINK.setString(app.googlePlayLink)
        // The delays are Int fields that default to 0, so a delay absent from the payload is
        // stored as 0.
        Key.CONNECT_DELAY.setInt(app.connectDelay)
        Key.DIS_CONNECT_DELAY.setInt(app.disConnectDelay)
        Key.IS_IRANIAN_USER_BY_SERVER.setBoolean(app.isIranianUserByServer)

        Key.SHOW_ADMOB_ADS.setBoolean(admob.showAdmobAds)
        Key.APP_OPEN_AD_UNIT.setString(admob.appOpenAdUnit)
        Key.INT_CON_ACTIVE.setBoolean(admob.intConActive)
        Key.INTERSTITIAL_CONNECT_AD_UNIT.setString(admob.interstitialConnectAdUnit)
        Key.INT_DIS_ACTIVE.setBoolean(admob.intDisActive)
        Key.INTERSTITIAL_DISCONNECT_AD_UNIT.setString(admob.interstitialDisconnectAdUnit)
        Key.REW_ACTIVE.setBoolean(admob.rewActive)
        Key.REWARD_AD_UNIT.setString(admob.rewardAdUnit)
        Key.REW_INT_DIS_ACTIVE.setBoolean(admob.rewIntDisActive)
        Key.REWARD_INTERSTITIAL_DIS_CONNECT_AD_UNIT.setString(admob.rewardInterstitialDisConnectAdUnit)
        // Only the scenario switch is written; the nested smartAds settings are not stored by this
        // method.
        Key.smartAdsScenario.setBoolean(admob.smartAdsScenario)

        // Only the two update texts are written here; appVersion and forceUpdate are not.
        Key.UPDATE_TEXT.setString(appUpdate.updateText)
        Key.ENGLISH_UPDATE_TEXT.setString(appUpdate.englishUpdateText)
    }
}
