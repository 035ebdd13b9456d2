/*
 * Stores the app's login mode in SecurePreferences under the app_mode key as the constant's name,
 * and reads it back with LOGGED_OUT as the default when nothing is stored.
 */
package com.sellenia.wamp.enums;

import com.sellenia.wamp.util.SecurePreferences;

public enum AppMode {

    LOGGED_IN,
    LOGGED_OUT,
    OFFLINE;

    public static final String KEY_APP_MODE = "app_mode";

    public static AppMode loadFromPreferences() {
        String appModeString = SecurePreferences.getInstance().getString(KEY_APP_MODE, LOGGED_OUT.name());
        // valueOf throws IllegalArgumentException if the stored string is not exactly one of the
        // three constant names.
        return AppMode.valueOf(appModeString);
    }

    public static void writeToPreferences(AppMode appMode) {
        SecurePreferences.getInstance().putString(KEY_APP_MODE, appMode.name()).apply();
    }
}
