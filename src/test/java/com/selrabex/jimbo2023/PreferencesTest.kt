package com.selrabex.jimbo2023

import android.content.Context
import com.selrabex.jimbo2023.app.App
import com.selrabex.jimbo2023.data.local.sharepref.AppPreferences.Key
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import storage.AppContainer

@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    private val app = RuntimeEnvironment.getApplication() as App

    @Test
    fun keyWrittenBeforeRestartIsReadBackFromTheSameFile() {
        Key.OPERATORS_JSON.setString("[{\"name\":\"op\"}]")
        Key.BLOCKED_TIMEZONES.setStringList(listOf("Europe/Berlin", "Asia/Tokyo"))
        Key.STATIC_CONFIG_DELAY.setInt(12)

        // a restart opens the preferences file anew
        AppContainer.sharedPreferences = null
        app.onCreate()

        assertEquals("[{\"name\":\"op\"}]", Key.OPERATORS_JSON.getString())
        assertEquals(listOf("Europe/Berlin", "Asia/Tokyo"), Key.BLOCKED_TIMEZONES.getStringList())
        assertEquals(12, Key.STATIC_CONFIG_DELAY.int)
        // each key is stored under its own name, as the screens read some of them directly
        val file = app.getSharedPreferences("vpn.imevpn.vpnable.gem.shared.preferences", Context.MODE_PRIVATE)
        assertEquals(12, file.getInt("STATIC_CONFIG_DELAY", 0))
    }

    @Test
    fun containerSettersChangeWhatTheKeysRead() {
        AppContainer.setSmartServerAvailable(true)
        assertTrue(Key.SMART_ACTIVE.getBoolean())
        AppContainer.setSmartActive(false)
        assertFalse(Key.SMART_ACTIVE.getBoolean())

        AppContainer.setLoadAdsMode(true)
        assertTrue(Key.LOAD_ADS_BY_VPN.boolean)
        AppContainer.setLaunchCount(3)
        assertEquals(3, Key.APP_LAUNCH_COUNT.int)

        Key.APP_VERSION.setFloat(105.5f)
        Key.FORCE_UPDATE.setBoolean(true)
        assertEquals(105.5f, AppContainer.latestVersion(), 0f)
        assertEquals(true, AppContainer.forceUpdate())

        AppContainer.setConnectionStatus(false)
        assertFalse(Key.CONNECTION_STATUS.boolean)
        AppContainer.resetConnectionState(true)
        assertTrue(Key.CONNECTION_STATUS.boolean)
    }

    @Test
    fun unsetKeysGiveTheDefaultsTheScreensExpect() {
        // a fresh install counts as disconnected and as a first launch
        assertTrue(Key.CONNECTION_STATUS.boolean)
        assertTrue(Key.IS_FIRST_TIME_LAUNCH.boolean)
        assertEquals(0, Key.USER_CONNECTION_LIMIT.int)
        assertNull(Key.SELECTED_TIMEZONES.getStringList())
        // before App opens the file, reads give defaults and writes are dropped
        AppContainer.sharedPreferences = null
        Key.AUTO_CONNECT.setBoolean(true)
        assertFalse(Key.AUTO_CONNECT.boolean)
    }
}
