// Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterSession (Twitter Kit is not
// served from Maven Central): a signed-in user's session.
package com.twitter.sdk.android.core;

public class TwitterSession extends Session<TwitterAuthToken> {

    public TwitterSession(TwitterAuthToken authToken, long userId) {
        super(authToken, userId);
    }
}
