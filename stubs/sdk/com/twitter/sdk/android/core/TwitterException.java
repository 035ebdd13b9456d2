// Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterException (Twitter Kit is not
// served from Maven Central): the failure handed to Callback.failure.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {

    public TwitterException(String message) {
        super(message);
    }
}
