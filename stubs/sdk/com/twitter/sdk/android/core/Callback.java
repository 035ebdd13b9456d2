// Stand-in for Twitter Kit's com.twitter.sdk.android.core.Callback (Twitter Kit is not served from
// Maven Central): told the outcome of an asynchronous Twitter Kit call.
package com.twitter.sdk.android.core;

public abstract class Callback<T> {

    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException e);
}
