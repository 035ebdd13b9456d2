/*
 * Loads artist details and artist-related lists (albums, biography, links, radio, similar artists,
 * top tracks, videos) from the REST API. Each public method builds a new client with
 * TokenInterceptor through getRestClient and forwards its arguments as path and query values. All
 * calls run synchronously and may throw RestError, except getLinks, which returns an Observable so
 * the request runs only when subscribed and failures arrive through it. Paged methods pass offset
 * and limit straight through, so asking for the second page of 20 sends offset=20&limit=20.
 */
package com.sellenia.wamp.service;

import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.model.Artist;
import com.sellenia.wamp.model.ArtistBiography;
import com.sellenia.wamp.model.JsonList;
import com.sellenia.wamp.model.Link;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.model.Video;
import com.sellenia.wamp.rest.RestAdapterFactory;
import com.sellenia.wamp.rest.RestError;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

import rx.Observable;

public class ArtistService {

    public static Artist getArtist(int artistId) throws RestError {
        return getRestClient().getArtist(artistId);
    }

    /**
     * The filter is upper-cased with the default locale before sending, so "albums" goes out as
     * filter=ALBUMS; a null filter throws NullPointerException before any request is made.
     */
    public static JsonList<Album> getAlbums(int artistId, String filter, int offset, int limit) throws RestError {
        return getRestClient().getAlbums(artistId, filter.toUpperCase(), offset, limit);
    }

    public static ArtistBiography getBio(int artistId) throws RestError {
        return getRestClient().getBio(artistId);
    }

    /**
     * No RestError is declared because the returned Observable is lazy: the HTTP call happens on
     * subscription and errors reach the subscriber's error path instead of being thrown here.
     */
    public static Observable<JsonList<Link>> getLinks(int artistId, int limit) {
        return getRestClient().getLinks(artistId, limit);
    }

    public static JsonList<Track> getRadio(int artistId, int offset, int limit) throws RestError {
        return getRestClient().getRadio(artistId, offset, limit);
    }

    public static JsonList<Artist> getSimilar(int artistId, int offset, int limit) throws RestError {
        return getRestClient().getSimilar(artistId, offset, limit);
    }

    public static JsonList<Track> getTopTracks(int artistId, int offset, int limit) throws RestError {
        return getRestClient().getTopTracks(artistId, offset, limit);
    }

    public static JsonList<Video> getVideos(int artistId, int offset, int limit) throws RestError {
        return getRestClient().getVideos(artistId, offset, limit);
    }

    /**
     * A new adapter and proxy are created on each call, and nothing is cached across requests.
     */
    private static ArtistRestClient getRestClient() {
        return RestAdapterFactory.getRestAdapterBuilder()
                .setRequestInterceptor(new RestAdapterFactory.TokenInterceptor())
                .build()
                .create(ArtistRestClient.class);
    }

    private interface ArtistRestClient {
        @GET("/artists/{id}")
        Artist getArtist(@Path("id") int artistId) throws RestError;

        @GET("/artists/{id}/albums")
        JsonList<Album> getAlbums(
                @Path("id") int artistId,
                @Query("filter") String filter,
                @Query("offset") int offset,
                @Query("limit") int limit) throws RestError;

        @GET("/artists/{id}/bio")
        ArtistBiography getBio(@Path("id") int artistId) throws RestError;

        @GET("/artists/{id}/links")
        Observable<JsonList<Link>> getLinks(@Path("id") int artistId, @Query("limit") int limit);

        @GET("/artists/{id}/radio")
        JsonList<Track> getRadio(@Path("id") int artistId, @Query("offset") int offset, @Query("limit") int limit) throws RestError;

        @GET("/artists/{id}/similar")
        JsonList<Artist> getSimilar(@Path("id") int artistId, @Query("offset") int offset, @Query("limit") int limit) throws RestError;

        @GET("/artists/{id}/toptracks")
        JsonList<Track> getTopTracks(@Path("id") int artistId, @Query("offset") int offset, @Query("limit") int limit) throws RestError;

        @GET("/artists/{id}/videos")
        JsonList<Video> getVideos(@Path("id") int artistId, @Query("offset") int offset, @Query("limit") int limit) throws RestError;
    }
}
