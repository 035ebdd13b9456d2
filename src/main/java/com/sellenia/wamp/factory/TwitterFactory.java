/*
 * Wraps Twitter SDK login in a lazily created singleton that makes one TwitterAuthClient along
 * with itself. authorize starts the login flow, and the host activity's onActivityResult must pass
 * its result here so the client can finish the flow and call the callback. Session checks and
 * logout go through TwitterCore.
 */
package com.sellenia.wamp.factory;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

public class TwitterFactory
{
    private static TwitterFactory instance;

    private TwitterAuthClient twitterAuthClient = new TwitterAuthClient();

    private TwitterFactory()
    {
    }

    public static TwitterFactory getInstance()
    {
        if (instance == null)
        {
            instance = new TwitterFactory();
        }

        return instance;
    }

    public void authorize(Activity activity, Callback<TwitterSession> callback)
    {
        if (twitterAuthClient != null)
        {
            twitterAuthClient.authorize(activity, callback);
        }
    }

    public TwitterSession getActiveSession()
    {
        return TwitterCore.getInstance().getSessionManager().getActiveSession();
    }

    public boolean isSessionValid()
    {
        TwitterSession session = getActiveSession();
        // A session counts as valid only if it exists and has a token that has not expired; a
        // missing session or token counts as invalid.
        return !(session == null || session.getAuthToken() == null || session.getAuthToken().isExpired());

    }

    public void logOut()
    {
        TwitterCore.getInstance().logOut();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (twitterAuthClient != null)
        {
            twitterAuthClient.onActivityResult(requestCode, resultCode, data);
        }
    }
}
