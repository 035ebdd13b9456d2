// Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterCore (Twitter Kit is not served
// from Maven Central): the Fabric kit that owns the signed-in session.
package com.twitter.sdk.android.core;

import io.fabric.sdk.android.Kit;

public class TwitterCore extends Kit {

    private static TwitterCore instance;

    private final SessionManager<TwitterSession> sessionManager = new SessionManager<>();

    public TwitterCore(TwitterAuthConfig authConfig) {
        instance = this;
    }

    /**
     * The last one constructed; null before the app has created it.
     */
    public static TwitterCore getInstance() {
        return instance;
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }

    /**
     * Forgets the signed-in session.
     */
    public void logOut() {
        sessionManager.clearActiveSession();
    }
}
