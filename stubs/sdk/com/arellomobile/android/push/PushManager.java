// Stand-in for the push SDK's com.arellomobile.android.push.PushManager (not served from Maven
// Central). There is no push service: onStartup hands out a token generated on the device (kept
// until unregister) through the registration broadcast the app listens for, and tags are accepted
// as they are.
package com.arellomobile.android.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PushManager {

    /**
     * Appended to the package name to give the action of the registration broadcast.
     */
    private static final String REGISTER_ACTION_SUFFIX = ".com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION";
    private static final String REGISTER_EVENT_EXTRA = "REGISTER_EVENT";

    private static final String PREFERENCES_NAME = "push_stand_in";
    private static final String KEY_TOKEN = "token";

    private final Context context;

    public PushManager(Context context, String appId, String senderId) {
        this.context = context.getApplicationContext();
    }

    /**
     * Registers this device and broadcasts its token in the REGISTER_EVENT extra.
     */
    public void onStartup(Context context) {
        SharedPreferences preferences = getPreferences();
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_TOKEN, token).apply();
        }

        Intent intent = new Intent(context.getPackageName() + REGISTER_ACTION_SUFFIX);
        intent.putExtra(REGISTER_EVENT_EXTRA, token);
        context.sendBroadcast(intent);
    }

    /**
     * Drops the token, so the next onStartup hands out a new one.
     */
    public void unregister() {
        getPreferences().edit().remove(KEY_TOKEN).apply();
    }

    /**
     * Reports the tags back as sent, each value as its string form.
     */
    public static void sendTagsFromUI(Context context, Map<String, Object> tags, SendPushTagsCallBack callBack) {
        callBack.taskStarted();

        Map<String, String> sentTags = new HashMap<>();
        for (Map.Entry<String, Object> tag : tags.entrySet()) {
            sentTags.put(tag.getKey(), String.valueOf(tag.getValue()));
        }
        callBack.onSentTagsSuccess(sentTags);
    }

    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
