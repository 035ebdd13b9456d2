/*
 * Fetches album data (single albums, batches, reviews, similar albums and track lists) from the
 * REST API as model objects. Every public static method builds a new Retrofit client through
 * getRestClientWithToken and makes one synchronous call on the caller's thread, so no client or
 * state is kept between calls.
 */
package com.sellenia.wamp.service;

import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.model.AlbumReview;
import com.sellenia.wamp.model.JsonList;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.rest.RestAdapterFactory;
import com.sellenia.wamp.rest.RestError;

import java.util.List;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public class AlbumService {

    public static Album getAlbum(int albumId) throws RestError {
        return getRestClientWithToken().getAlbum(albumId);
    }

    /**
     * The ids string goes out unchanged as the "ids" query parameter, so any joining of several
     * ids into that string is up to the caller.
     */
    public static List<Album> getAlbums(String albumIds) throws RestError {
        return getRestClientWithToken().getAlbums(albumIds);
    }

    public static AlbumReview getReview(int albumId) throws RestError {
        return getRestClientWithToken().getReview(albumId);
    }

    public static JsonList<Album> getSimilar(int albumId) throws RestError {
        return getRestClientWithToken().getSimilar(albumId);
    }

    public static JsonList<Track> getTracks(int albumId) throws RestError {
        return getRestClientWithToken().getTracks(albumId);
    }

    /**
     * Builds a fresh adapter from the shared builder on every call and attaches TokenInterceptor,
     * so every album request passes through that interceptor.
     */
    private static AlbumRestClient getRestClientWithToken() {
        return RestAdapterFactory.getRestAdapterBuilder()
                .setRequestInterceptor(new RestAdapterFactory.TokenInterceptor())
                .build()
                .create(AlbumRestClient.class);
    }

    private interface AlbumRestClient {
        @GET("/albums")
        List<Album> getAlbums(@Query("ids") String albumIds) throws RestError;

        @GET("/albums/{id}")
        Album getAlbum(@Path("id") int albumId) throws RestError;

        @GET("/albums/{id}/review")
        AlbumReview getReview(@Path("id") int albumId) throws RestError;

        @GET("/albums/{id}/similar")
        JsonList<Album> getSimilar(@Path("id") int albumId) throws RestError;

        @GET("/albums/{id}/tracks")
        JsonList<Track> getTracks(@Path("id") int albumId) throws RestError;
    }

}
