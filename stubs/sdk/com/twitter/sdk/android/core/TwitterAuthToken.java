// Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterAuthToken (Twitter Kit is not
// served from Maven Central): an OAuth 1.0a access token and its secret.
package com.twitter.sdk.android.core;

public class TwitterAuthToken {

    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }

    /**
     * OAuth 1.0a access tokens carry no expiry.
     */
    public boolean isExpired() {
        return false;
    }
}
