// Stand-in for Twitter Kit's com.twitter.sdk.android.core.identity.TwitterAuthClient (Twitter Kit
// is not served from Maven Central). Twitter's sign-in is not rebuilt here: authorize starts the
// sign-in screen of the device's Twitter app (another package's activity) for a result, and
// onActivityResult hands the token and secret that the result carries to the callback as the
// active session, or calls failure when the user cancelled, nothing came back, or the device has
// no Twitter app. Nothing is generated on the device.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    /** The device's Twitter app, and the action of its sign-in screen. */
    public static final String TWITTER_PACKAGE = "com.twitter.android";
    public static final String ACTION_SIGN_IN = "com.twitter.android.action.SIGN_IN";
    /** What the sign-in screen's result carries: the account's access token, its secret and id. */
    public static final String EXTRA_TOKEN = "token";
    public static final String EXTRA_SECRET = "secret";
    public static final String EXTRA_USER_ID = "user_id";
    public static final int REQUEST_CODE = 140;

    private Callback<TwitterSession> pending;

    public TwitterAuthClient() {
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        Intent signIn = new Intent(ACTION_SIGN_IN).setPackage(TWITTER_PACKAGE);
        if (activity.getPackageManager().resolveActivity(signIn, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            callback.failure(new TwitterException("The device has no Twitter app to sign in with"));
            return;
        }
        pending = callback;
        activity.startActivityForResult(signIn, REQUEST_CODE);
    }

    /**
     * The sign-in screen's answer, forwarded by the activity that authorize was given.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || pending == null) {
            return;
        }
        Callback<TwitterSession> callback = pending;
        pending = null;
        String token = data == null ? null : data.getStringExtra(EXTRA_TOKEN);
        String secret = data == null ? null : data.getStringExtra(EXTRA_SECRET);
        if (resultCode != Activity.RESULT_OK || token == null || secret == null) {
            callback.failure(new TwitterException(resultCode == Activity.RESULT_CANCELED
                    ? "The sign-in was cancelled" : "The sign-in gave no account"));
            return;
        }
        TwitterSession session = new TwitterSession(new TwitterAuthToken(token, secret), data.getLongExtra(EXTRA_USER_ID, 0));
        TwitterCore.getInstance().getSessionManager().setActiveSession(session);
        callback.success(new Result<>(session));
    }
}
