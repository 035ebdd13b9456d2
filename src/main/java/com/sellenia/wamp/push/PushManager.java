/*
 * Wraps the push library's own PushManager in a lazily created singleton that registers the device
 * for push messages, forwards the token to the backend and sends profile tags. tryRegister is the
 * entry point: when push is enabled it registers a broadcast receiver once, then either reuses the
 * token already in memory or starts the library with onStartup. In that second case the token
 * arrives later through the receiver, which runs the same two steps. The stored preferences
 * "pushwoosh_push_token" and "pushwoosh_tags_sent" are shared state: the token goes to the backend
 * only when it differs from the stored one, and tags go only while the flag is unset. unregister
 * and invalidateTagsForNewProfile clear that state so that the next registration sends it again.
 */
package com.sellenia.wamp.push;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.arellomobile.android.push.SendPushTagsCallBack;
import com.arellomobile.android.push.exception.PushWooshException;
import com.arellomobile.android.push.utils.RegisterBroadcastReceiver;
import com.sellenia.wamp.App;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.model.Session;
import com.sellenia.wamp.model.Subscription;
import com.sellenia.wamp.model.UserSubscription;
import com.sellenia.wamp.module.UserModule;
import com.sellenia.wamp.util.SecurePreferences;
import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PushManager {

    /**
     * Action the receiver below is registered for; onRegisterActionReceive runs only for
     * broadcasts carrying this action.
     */
    public static final String ACTION_PUSH_REGISTER =
            "com.sellenia.wamp.com.arellomobile.android.push.REGISTER_BROAD_CAST_ACTION";

    private static PushManager instance;

    /**
     * Keeps repeated tryRegister calls from registering mRegisterBroadcastReceiver with the
     * application more than once; unregister leaves it registered.
     */
    private boolean mIsReceiverRegistered;
    /**
     * Token from the last registration broadcast, kept only in memory; null or empty makes
     * tryRegister start the library instead of sending.
     */
    private String mPushToken;

    /**
     * Created on the first tryRegister or unregister that needs it, then reused.
     */
    private com.arellomobile.android.push.PushManager mPushManager;

    private PushManager() {
    }

    public static PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    /**
     * Broadcasts without the "REGISTER_EVENT" extra are ignored; with it, the token is stored in
     * memory before checkAndSendPushToken reads it, then tags are sent.
     */
    final private RegisterBroadcastReceiver mRegisterBroadcastReceiver = new RegisterBroadcastReceiver() {
        @Override
        protected void onRegisterActionReceive(Context context, Intent intent) {
            if (intent != null && intent.hasExtra("REGISTER_EVENT")) {
                mPushToken = intent.getStringExtra("REGISTER_EVENT");

                checkAndSendPushToken();
                sendTags();
            }
        }
    };

    /**
     * Nothing happens when "push_enabled" is false; a missing preference counts as enabled.
     * Example: a first call with no token registers the receiver and calls onStartup, and the
     * token reaches the backend later via the receiver; a later call with the token in memory
     * sends it directly and skips onStartup.
     */
    public void tryRegister() {
        // check if user allowed push messages
        if (SecurePreferences.getInstance().getBoolean("push_enabled", true)) {
            if (!mIsReceiverRegistered) {
                App.getInstance().registerReceiver(mRegisterBroadcastReceiver, new IntentFilter(ACTION_PUSH_REGISTER));
                mIsReceiverRegistered = true;
            }

            // An empty string is treated like null, so registration is started again.
            if (mPushToken != null && !mPushToken.equals("")) {
                checkAndSendPushToken();
                sendTags();
            } else {
                try {
                    if (mPushManager == null) {
                        mPushManager = new com.arellomobile.android.push.PushManager(App.getInstance(),
                                "YOUR_PUSHWOOSH_APP_ID", "YOUR_GCM_PROJECT_NUMBER");
                    }
                    mPushManager.onStartup(App.getInstance());
                } catch (UnsupportedOperationException e) {
                    // Frame 1 is the caller of the method that threw; its class name becomes the
                    // log tag.
                    if (e.getStackTrace() != null && e.getStackTrace()[1] != null) {
                        StackTraceElement stackTraceElement = e.getStackTrace()[1];
                        Crashlytics.log(Log.WARN, stackTraceElement.getClassName(), "Exception caught while trying to register for push messages");
                    }
                    Crashlytics.logException(e);
                }
            }
        }
    }

    /**
     * Runs whether or not push is enabled. Clearing the in-memory token and both stored keys means
     * the next registration finds no stored token to match and no tags-sent flag, so token and
     * tags are sent again.
     */
    public void unregister() {
        try {
            if (mPushManager == null) {
                mPushManager = new com.arellomobile.android.push.PushManager(App.getInstance(),
                        "YOUR_PUSHWOOSH_APP_ID", "YOUR_GCM_PROJECT_NUMBER");
            }
            mPushManager.unregister();
            mPushToken = null;

            SecurePreferences securePreferences = SecurePreferences.getInstance();
            securePreferences.remove("pushwoosh_push_token");
            securePreferences.remove("pushwoosh_tags_sent");
            // The removals are only persisted once apply is called.
            securePreferences.apply();
        } catch (UnsupportedOperationException e) {
            if (e.getStackTrace() != null && e.getStackTrace()[1] != null) {
                StackTraceElement stackTraceElement = e.getStackTrace()[1];
                Crashlytics.log(Log.WARN, stackTraceElement.getClassName(), "Exception caught while trying to unregister for push messages");
            }
            Crashlytics.logException(e);
        }
    }

    /**
     * Compares mPushToken with the stored token: stored "abc" and new "abc" makes no call, while a
     * stored null or a different value sends the new token. The request runs on the io scheduler
     * and is observed on the main thread, with no handler for its result.
     */
    private void checkAndSendPushToken() {
        String pushToken = SecurePreferences.getInstance()
                .getString("pushwoosh_push_token", null);

        // compare tokens
        if (pushToken == null || !pushToken.equals(mPushToken)) {
            UserModule.getInstance()
                    .getSetPushTokenObservable(mPushToken)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe();
        }
    }

    /**
     * Reads the current session and the user subscription, so both must be present when a token
     * arrives. The flag is set only in the success callback, so a failed send is tried again on
     * the next registration.
     */
    private void sendTags() {
        SecurePreferences securePreferences = SecurePreferences.getInstance();

        if (!securePreferences.getBoolean("pushwoosh_tags_sent", false)) {
            Session session = UserSession.getInstance().getSession();
            Subscription subscription = UserSession.getInstance().getUserSubscription().getSubscription();

            Map<String, Object> tags = new HashMap<>();
            tags.put("ChannelId", session.getChannelId());
            tags.put("PartnerId", session.getPartnerId());
            tags.put("SubscriptionType", subscription.getType());

            com.arellomobile.android.push.PushManager.sendTagsFromUI(
                    App.getInstance(),
                    tags,
                    new SendPushTagsCallBack() {
                        @Override
                        public void onSentTagsSuccess(Map<String, String> map) {
                            SecurePreferences.getInstance().putBoolean("pushwoosh_tags_sent", true).apply();
                        }

                        // An error leaves "pushwoosh_tags_sent" unset, which is what allows the
                        // retry.
                        @Override
                        public void onSentTagsError(PushWooshException e) {

                        }

                        @Override
                        public void taskStarted() {

                        }
                    }
            );
        }
    }

    /**
     * Removing the flag makes the next sendTags resend all three tags. Example: a channel id
     * changing from 3 to 5 clears it, while identical profiles keep it. Any null argument returns
     * without a change.
     */
    public void invalidateTagsForNewProfile(UserSubscription oldUserSubscription,
                                            UserSubscription newUserSubscription,
                                            Session oldSession,
                                            Session newSession) {
        if (oldUserSubscription == null
                || newUserSubscription == null
                || oldSession == null
                || newSession == null) {
            return;
        }

        // detect if we should resend the tags for new profile
        if (oldSession.getChannelId() != newSession.getChannelId()
                || oldSession.getPartnerId() != newSession.getPartnerId()
                || ((oldUserSubscription.getSubscription().getType() != null
                && newUserSubscription.getSubscription().getType() != null)
                && !oldUserSubscription.getSubscription().getType().equals(newUserSubscription.getSubscription().getType()))) {

            SecurePreferences.getInstance()
                    .remove("pushwoosh_tags_sent")
                    .apply();
        }
    }
}
