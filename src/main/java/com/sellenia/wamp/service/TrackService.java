/*
 * Wraps the track endpoints of the REST API behind static methods. Metadata calls (track,
 * contributors, radio) go through a client with the TokenInterceptor, while stream and offline URL
 * calls use a client with the SessionIdInterceptor. Both clients are built from the same
 * TrackRestClient interface, and a new adapter is created for every call. The track id fills the
 * {id} path segment of every request.
 */
package com.sellenia.wamp.service;

import com.sellenia.wamp.enums.SoundQuality;
import com.sellenia.wamp.model.Contributor;
import com.sellenia.wamp.model.JsonList;
import com.sellenia.wamp.model.StreamUrl;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.rest.RestAdapterFactory;
import com.sellenia.wamp.rest.RestError;

import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public class TrackService {
    public static Track getTrack(int trackId) throws RestError {
        return getRestClientWithToken().getTrack(trackId);
    }

    public static JsonList<Contributor> getContributors(int trackId) throws RestError {
        return getRestClientWithToken().getContributors(trackId);
    }

    /**
     * Both arguments go straight to the radio endpoint; see the interface method for how they map
     * onto the URL.
     */
    public static JsonList<Track> getRadio(int trackId, int limit) throws RestError {
        return getRestClientWithToken().getRadio(trackId, limit);
    }

    /**
     * Uses the session-id client. A null playlistUuid is dropped from the query string, and
     * soundQuality is sent as the string form of the enum value.
     */
    public static StreamUrl getStreamUrl(int trackId, SoundQuality soundQuality, String playlistUuid) throws RestError {
        return getRestClientWithSessionId().getStreamUrl(trackId, soundQuality, playlistUuid);
    }

    public static StreamUrl getOfflineUrl(int trackId, SoundQuality soundQuality) throws RestError {
        return getRestClientWithSessionId().getOfflineUrl(trackId, soundQuality);
    }

    /**
     * Builds a fresh adapter on each call. The TokenInterceptor is the only difference from
     * getRestClientWithSessionId.
     */
    private static TrackRestClient getRestClientWithToken() {
        RestAdapter restAdapter = RestAdapterFactory.getRestAdapterBuilder()
            .setRequestInterceptor(new RestAdapterFactory.TokenInterceptor())
            .build();

        return restAdapter.create(TrackRestClient.class);
    }

    private static TrackRestClient getRestClientWithSessionId() {
        RestAdapter restAdapter = RestAdapterFactory.getRestAdapterBuilder()
            .setRequestInterceptor(new RestAdapterFactory.SessionIdInterceptor())
            .build();

        return restAdapter.create(TrackRestClient.class);
    }

    private interface TrackRestClient {
        @GET("/tracks/{id}")
        Track getTrack(@Path("id") int trackId) throws RestError;

        @GET("/tracks/{id}/contributors")
        JsonList<Contributor> getContributors(@Path("id") int trackId) throws RestError;

        /**
         * limit is the only query parameter, so getRadio(42, 25) requests
         * /tracks/42/radio?limit=25.
         */
        @GET("/tracks/{id}/radio")
        JsonList<Track> getRadio(@Path("id") int trackId, @Query("limit") int limit) throws RestError;

        @GET("/tracks/{id}/streamUrl")
        StreamUrl getStreamUrl(@Path("id") int trackId,
                               @Query("soundQuality") SoundQuality soundQuality,
                               @Query("playlistUuid") String playlistUuid) throws RestError;

        /**
         * Same path shape as streamUrl but with no playlist parameter.
         */
        @GET("/tracks/{id}/offlineUrl")
        StreamUrl getOfflineUrl(@Path("id") int trackId, @Query("soundQuality") SoundQuality soundQuality) throws RestError;

    }
}
