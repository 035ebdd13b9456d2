/*
 * Reads editorial listings from the REST API, where the first path segment is the caller's type
 * string and the second a name. getEditorialItems lists the items under "/{type}", and the four
 * list methods fetch albums, playlists, tracks or videos under "/{type}/{name}/..." with offset
 * and limit paging. Every method builds a new client with TokenInterceptor and makes one
 * synchronous call.
 */
package com.sellenia.wamp.service;

import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.model.EditorialItem;
import com.sellenia.wamp.model.JsonList;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.model.Video;
import com.sellenia.wamp.rest.RestAdapterFactory;
import com.sellenia.wamp.rest.RestError;

import java.util.List;

import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public class EditorialService {

    /**
     * The type becomes the only path segment, so type "x" requests GET /x, and the reply is
     * decoded as a plain list rather than a paged JsonList.
     */
    public static List<EditorialItem> getEditorialItems(String type) throws RestError {
        return getRestClient().getEditorialItems(type);
    }

    public static JsonList<Video> getVideos(String type, String name, int offset, int limit) throws RestError {
        return getRestClient().getVideos(type, name, offset, limit);
    }

    public static JsonList<Playlist> getPlaylists(String type, String name, int offset, int limit) throws RestError {
        return getRestClient().getPlaylists(type, name, offset, limit);
    }

    /**
     * For example type "x", name "y", offset 0 and limit 50 give GET
     * /x/y/albums?offset=0&limit=50.
     */
    public static JsonList<Album> getAlbums(String type, String name, int offset, int limit) throws RestError {
        return getRestClient().getAlbums(type, name, offset, limit);
    }

    public static JsonList<Track> getTracks(String type, String name, int offset, int limit) throws RestError {
        return getRestClient().getTracks(type, name, offset, limit);
    }

    /**
     * A new adapter is built per call from the shared builder, with TokenInterceptor attached as
     * in the album and artist services.
     */
    private static EditorialRestClient getRestClient() {
        return RestAdapterFactory.getRestAdapterBuilder()
                .setRequestInterceptor(new RestAdapterFactory.TokenInterceptor())
                .build()
                .create(EditorialRestClient.class);
    }

    private interface EditorialRestClient {
        @GET("/{type}")
        List<EditorialItem> getEditorialItems(@Path("type") String type) throws RestError;

        @GET("/{type}/{name}/albums")
        JsonList<Album> getAlbums(@Path("type") String type, @Path("name") String name, @Query("offset") int offset, @Query("limit") int limit) throws RestError;

        @GET("/{type}/{name}/playlists")
        JsonList<Playlist> getPlaylists(@Path("type") String type, @Path("name") String name, @Query("offset") int offset, @Query("limit") int limit) throws RestError;

        @GET("/{type}/{name}/tracks")
        JsonList<Track> getTracks(@Path("type") String type, @Path("name") String name, @Query("offset") int offset, @Query("limit") int limit) throws RestError;

        @GET("/{type}/{name}/videos")
        JsonList<Video> getVideos(@Path("type") String type, @Path("name") String name, @Query("offset") int offset, @Query("limit") int limit) throws RestError;
    }
}
