/*
 * Typed accessors over one SharedPreferences file, one enum constant per setting. Every getter and
 * setter fetches the store from AppContainer again on each call, so it starts working once the
 * file is opened. Each setter makes a single edit and commits it with apply(). String lists are
 * kept as the text of a JSON array and go through the string accessors.
 */
package com.selrabex.jimbo2023.data.local.sharepref;

import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import storage.AppContainer;

/**
 * The app's settings. Each key is stored under its own name in the preferences file that App opens
 * into AppContainer; before that file is open, reads give the default and writes are dropped.
 */
public class AppPreferences {

    /**
     * The constant's name() is its stored key, so renaming or removing a constant leaves any saved
     * value under the old name unread. The boolean default is the only per-constant setting.
     */
    public enum Key {
        ABOUT_LINK,
        APP_LAUNCH_COUNT,
        APP_OPEN_ACTIVE,
        APP_OPEN_AD_UNIT,
        APP_OPEN_IN_IRAN,
        APP_VERSION,
        AUTO_CONNECT,
        AUTO_CONNECT_PING,
        BASE_URL,
        BLOCKED_TIMEZONES,
        CLICK_TO_CON,
        CONNECTION_COUNT,
        CONNECTION_PING,
        /**
         * CONNECTION_STATUS, IS_FIRST_CONNECTION and IS_FIRST_TIME_LAUNCH read true until written;
         * every other constant defaults to false.
         */
        CONNECTION_STATUS(true),
        CONNECTION_TIMER,
        CONNECT_DELAY,
        DELAY_SMART,
        DIS_CONNECT_DELAY,
        DNS_SERVER,
        ENGLISH_UPDATE_TEXT,
        FCM_TOKEN,
        FORCE_LIMIT,
        FORCE_UPDATE,
        FOREIGN_SMART,
        GOOGLE_PLAY_LINK,
        INTERSTITIAL_CONNECT_AD_UNIT,
        INTERSTITIAL_DISCONNECT_AD_UNIT,
        INTERSTITIAL_SMART_CONNECT_AD_UNIT,
        INTERSTITIAL_SMART_DISCONNECT_AD_UNIT,
        INT_CON_ACTIVE,
        INT_DIS_ACTIVE,
        INT_SMART_CON_ACTIVE,
        INT_SMART_CON_INTERVAL,
        INT_SMART_DISCONNECT_ACTIVE,
        INT_SMART_DISCONNECT_INTERVAL,
        IS_CONNECTING_ACTIVITY_NOT_SEEN,
        IS_FIRST_CONNECTION(true),
        IS_FIRST_TIME_LAUNCH(true),
        IS_IRANIAN_USER,
        IS_IRANIAN_USER_BY_SERVER,
        KEY_BASE_URL_RESOLVED,
        LANGUAGE_LOCALE,
        LANGUAGE_SELECTED,
        LAST_APP_DATA_JSON,
        LAST_UPDATE_TIME,
        LOAD_ADS_BY_VPN,
        LOAD_SMART_TOGETHER,
        NEEDS_BACKGROUND_APP_DATA_REFRESH,
        OPERATORS_JSON,
        POLICY_LINK,
        RESTART_TIME_LIMIT,
        RESTART_TIME_LIMIT_ENABLED,
        REWARD_AD_UNIT,
        REWARD_INTERSTITIAL_DIS_CONNECT_AD_UNIT,
        REW_ACTIVE,
        REW_INT_DIS_ACTIVE,
        SC_RUNNING,
        SELECTED_LOCATION,
        SELECTED_LOCATION_SERVER_INDEX,
        SELECTED_TIMEZONES,
        SERVER_FIND,
        SHOWED_APP_VERSION_UPDATE,
        SHOW_ADMOB_ADS,
        SMART_ACTIVE,
        SMART_SERVER,
        STATIC_CONFIG_DELAY,
        UNIQUE_DEVICE_ID,
        UPDATE_LINK,
        UPDATE_TEXT,
        USER_CONNECTION_LIMIT,
        USER_CONNECTION_LIMIT_INCREASED,
        /**
         * Stored under the key smartAdsScenario exactly as spelled, unlike the upper-case keys
         * around it.
         */
        smartAdsScenario;

        /**
         * Only getBoolean reads this; the int, long, float and string getters fall back to 0 or
         * null whatever it holds.
         */
        private final boolean defaultBoolean;

        Key() {
            this(false);
        }

        Key(boolean defaultBoolean) {
            this.defaultBoolean = defaultBoolean;
        }

        /**
         * Looked up on each call rather than cached, so the same constant works both before and
         * after the file is opened.
         */
        private static SharedPreferences store() {
            return AppContainer.INSTANCE.getSharedPreferences();
        }

        /**
         * apply() updates the in-memory values at once and writes to disk in the background. A
         * null store drops the change without any error.
         */
        private void edit(Editor editor) {
            SharedPreferences store = store();
            if (store != null) {
                SharedPreferences.Editor e = store.edit();
                editor.apply(e);
                e.apply();
            }
        }

        /**
         * Each setter passes only its put call, so the null check and the commit stay in edit.
         */
        private interface Editor {
            void apply(SharedPreferences.Editor e);
        }

        /**
         * For example, before the file opens, IS_FIRST_TIME_LAUNCH.getBoolean() returns true and
         * SC_RUNNING.getBoolean() returns false. A key written with another type makes
         * SharedPreferences throw ClassCastException.
         */
        public boolean getBoolean() {
            SharedPreferences store = store();
            return store == null ? defaultBoolean : store.getBoolean(name(), defaultBoolean);
        }

        public int getInt() {
            SharedPreferences store = store();
            return store == null ? 0 : store.getInt(name(), 0);
        }

        public long getLong() {
            SharedPreferences store = store();
            return store == null ? 0L : store.getLong(name(), 0L);
        }

        public float getFloat() {
            SharedPreferences store = store();
            return store == null ? 0f : store.getFloat(name(), 0f);
        }

        @Nullable
        public String getString() {
            SharedPreferences store = store();
            // Null covers both an unset key and an unopened file, so callers cannot tell these
            // cases apart.
            return store == null ? null : store.getString(name(), null);
        }

        @Nullable
        public List<String> getStringList() {
            String json = getString();
            if (json == null) return null;
            // Text that is not a valid JSON array gives null, the same result as an unset key.
            try {
                JSONArray array = new JSONArray(json);
                List<String> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
                return list;
            } catch (JSONException e) {
                return null;
            }
        }

        public void setBoolean(boolean value) {
            edit(e -> e.putBoolean(name(), value));
        }

        public void setInt(int value) {
            edit(e -> e.putInt(name(), value));
        }

        public void setLong(long value) {
            edit(e -> e.putLong(name(), value));
        }

        public void setFloat(float value) {
            edit(e -> e.putFloat(name(), value));
        }

        /**
         * Putting null removes the key, so a later getString returns null again.
         */
        public void setString(String value) {
            edit(e -> e.putString(name(), value));
        }

        /**
         * For example, ["a","b"] is stored as the text ["a","b"], and getStringList reads it back
         * as the same list. Passing null clears the key.
         */
        public void setStringList(List<String> value) {
            setString(value == null ? null : new JSONArray(value).toString());
        }
    }
}
