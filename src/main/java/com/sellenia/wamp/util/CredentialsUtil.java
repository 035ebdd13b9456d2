/*
 * Thin wrapper over the SecurePreferences singleton that reads, removes and stores credential
 * strings under the fixed key names declared below.
 */
package com.sellenia.wamp.util;

/**
 * Util for storing and retrieving user credentials securely
 */
public class CredentialsUtil {
    public static final String KEY_USERNAME = "username";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_SPID_ACCESS_TOKEN = "spid_access_token";
    public static final String KEY_SPID_USER_ID = "spid_user_id";
    public static final String KEY_FACEBOOK_TOKEN = "facebook_session_access_token";
    public static final String KEY_TWITTER_TOKEN = "twitter_token";
    public static final String KEY_TWITTER_SECRET = "twitter_secret";

    /**
     * Returns null when nothing is stored under the key.
     */
    public static String get(String key) {
        return SecurePreferences.getInstance().getString(key, null);
    }

    public static void remove(String key) {
        SecurePreferences.getInstance().remove(key).apply();
    }

    public static void save(String key, String value) {
        // A null key or value is ignored without error, so saving null does not clear an existing
        // entry; use remove for that.
        if (key != null && value != null) {
            SecurePreferences.getInstance().putString(key, value).apply();
        }
    }
}
