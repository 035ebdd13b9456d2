// Stand-in for Twitter Kit's com.twitter.sdk.android.core.identity.TwitterAuthClient (Twitter Kit
// is not served from Maven Central). There is no Twitter sign-in here: authorize signs in at once
// with a token and secret generated on the device, makes that the active session and hands it to
// the callback.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.UUID;

public class TwitterAuthClient {

    public TwitterAuthClient() {
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        TwitterAuthToken authToken = new TwitterAuthToken(UUID.randomUUID().toString(),
                UUID.randomUUID().toString());
        // No account lies behind the generated token, so there is no user id to give.
        TwitterSession session = new TwitterSession(authToken, 0);
        TwitterCore.getInstance().getSessionManager().setActiveSession(session);
        callback.success(new Result<>(session));
    }

    /**
     * authorize finishes without starting an activity, so there is no result to take here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
