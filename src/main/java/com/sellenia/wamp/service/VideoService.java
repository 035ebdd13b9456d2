/*
 * Fetches video metadata and stream URLs from the REST backend through a Retrofit client.
 * getRestClient rebuilds that client on every call and attaches SessionIdInterceptor to each
 * request. getVideo returns an Observable, while getStreamUrl makes a call on the caller's thread
 * and takes the "url" entry out of the returned map.
 */
package com.sellenia.wamp.service;

import com.sellenia.wamp.enums.VideoQuality;
import com.sellenia.wamp.model.Video;
import com.sellenia.wamp.rest.RestAdapterFactory;
import com.sellenia.wamp.rest.RestError;

import java.util.HashMap;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;

public class VideoService {

    /**
     * The Observable return type makes getVideo asynchronous; the plain HashMap return makes
     * getStreamUrl block the calling thread until the response arrives.
     */
    private interface VideoRestClient {

        @GET("/videos/{id}")
        Observable<Video> getVideo(@Path("id") int id);

        @GET("/videos/{id}/streamurl")
        HashMap<String, String> getStreamUrl(@Path("id") int id, @Query("videoQuality") VideoQuality videoQuality) throws RestError;
    }

    public static String getStreamUrl(int videoId, VideoQuality videoQuality) throws RestError {
        // Returns null when the response map has no "url" key; request failures surface as
        // RestError.
        return getRestClient().getStreamUrl(videoId, videoQuality).get("url");
    }

    public static Observable<Video> getVideo(int videoId) {
        return getRestClient().getVideo(videoId);
    }

    /**
     * A new adapter and client are built for each request, so nothing is cached between calls.
     */
    private static VideoRestClient getRestClient() {
        return RestAdapterFactory
                .getRestAdapterBuilder()
                .setRequestInterceptor(new RestAdapterFactory.SessionIdInterceptor())
                .build()
                .create(VideoRestClient.class);
    }
}
