package com.sellenia.wamp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.sellenia.wamp.App;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * The app's one preference store. Every put and remove goes into one shared editor and returns
 * this instance, so changes are written together by the next apply(), whoever calls it.
 * Byte arrays are kept as Base64 text and string lists as a JSON array. It must not use
 * security.EncryptionManager, which keeps its own salt here.
 */
public class SecurePreferences {
    private static final String PREFERENCES_NAME = "secure_preferences";

    private static SecurePreferences instance;

    private final SharedPreferences preferences;
    private final SharedPreferences.Editor editor;

    private SecurePreferences() {
        preferences = App.getInstance().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public static synchronized SecurePreferences getInstance() {
        if (instance == null) {
            instance = new SecurePreferences();
        }

        return instance;
    }

    public void apply() {
        editor.apply();
    }

    public boolean contains(String key) {
        return preferences.contains(key);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public byte[] getByteArray(String key, byte[] defValue) {
        String value = preferences.getString(key, null);
        return value != null ? Base64.decode(value, Base64.NO_WRAP) : defValue;
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    /**
     * Returns null when nothing is stored under the key.
     */
    public ArrayList<String> getStringArrayList(String key) {
        String value = preferences.getString(key, null);
        if (value == null) {
            return null;
        }

        ArrayList<String> list = new ArrayList<String>();
        try {
            JSONArray array = new JSONArray(value);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return list;
    }

    public SecurePreferences putBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        return this;
    }

    /**
     * A null value removes the key, as putString does.
     */
    public SecurePreferences putByteArray(String key, byte[] value) {
        editor.putString(key, value != null ? Base64.encodeToString(value, Base64.NO_WRAP) : null);
        return this;
    }

    public SecurePreferences putInt(String key, int value) {
        editor.putInt(key, value);
        return this;
    }

    public SecurePreferences putLong(String key, long value) {
        editor.putLong(key, value);
        return this;
    }

    public SecurePreferences putString(String key, String value) {
        editor.putString(key, value);
        return this;
    }

    /**
     * A null list removes the key.
     */
    public SecurePreferences putStringArrayList(String key, ArrayList<String> value) {
        editor.putString(key, value != null ? new JSONArray(value).toString() : null);
        return this;
    }

    public SecurePreferences remove(String key) {
        editor.remove(key);
        return this;
    }
}
