/*
 * Reads a user's tweets through the Twitter SDK's API client, which this class extends. One
 * instance is created lazily on first request and reused afterwards. It is bound to a single
 * static session, built once when the class loads from a fixed access token and secret.
 */
package com.sellenia.wamp.service;

import com.twitter.sdk.android.core.Session;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.List;

import retrofit.http.GET;
import retrofit.http.Query;

public class TwitterService extends TwitterApiClient {
    private static TwitterService instance;
    private static Session<TwitterAuthToken> session;

    static {
        String token = "YOUR_TWITTER_ACCESS_TOKEN";
        String secret = "YOUR_TWITTER_ACCESS_TOKEN_SECRET";
        // The session must exist before any instance is constructed, because the private
        // constructor passes it to TwitterApiClient.
        session = new Session<>(new TwitterAuthToken(token, secret), 0);
    }

    private TwitterService() {
        super(session);
    }

    /**
     * The first call creates the instance; later calls return that same object.
     */
    public static TwitterService getInstance() {
        if (instance == null)
            instance = new TwitterService();

        return instance;
    }

    public List<Tweet> getUserTimeline(String screenName) {
        return getRestClient().getUserTimeline(screenName);
    }

    /**
     * getService is inherited from TwitterApiClient and supplies a Retrofit proxy for the
     * interface that uses this client's session.
     */
    private TwitterRestClient getRestClient() {
        return getService(TwitterRestClient.class);
    }

    private interface TwitterRestClient {
        @GET("/1.1/statuses/user_timeline.json")
        List<Tweet> getUserTimeline(@Query("screen_name") String screenName);
    }
}
