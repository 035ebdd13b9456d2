/*
 * Reads and edits a user's playlists over the REST API, keeping each playlist's ETag in
 * PlaylistEtagCache keyed by playlist UUID. getPlaylist stores the ETag from its response, and the
 * edits (rename, add, delete and move tracks, delete playlist) send the cached value in an
 * If-None-Match header; all edits but deletePlaylist then store the ETag from their own response.
 * So getPlaylist normally runs before the first edit of a playlist, and each edit refreshes the
 * cached value for the next one. All calls use a new client with SessionIdInterceptor and run
 * synchronously.
 */
package com.sellenia.wamp.service;

import com.sellenia.wamp.cache.PlaylistEtagCache;
import com.sellenia.wamp.model.JsonList;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.rest.RestAdapterFactory;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.rest.RestUtils;

import retrofit.client.Response;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public class PlaylistService {

    /**
     * Sends the cached ETag but does not update the cache afterwards, so the entry for a deleted
     * playlist stays in PlaylistEtagCache.
     */
    public static Response deletePlaylist(String playlistUuid) throws RestError {
        return getRestClientWithSessionId().deletePlaylist(playlistUuid, PlaylistEtagCache.get(playlistUuid));
    }

    public static Playlist getPlaylist(String playlistUuid) throws RestError {
        // The raw Response is requested instead of a Playlist so the ETag header can be read;
        // RestUtils.getBodyAs then converts the body separately.
        Response response = getRestClientWithSessionId().getPlaylist(playlistUuid);
        Playlist playlist = RestUtils.getBodyAs(response, Playlist.class);
        PlaylistEtagCache.put(playlistUuid, RestUtils.getHeader(response, "ETag"));
        return playlist;
    }

    public static Response updatePlaylist(String playlistUuid, String title) throws RestError {
        Response response = getRestClientWithSessionId().updatePlaylist(playlistUuid, title, PlaylistEtagCache.get(playlistUuid));
        PlaylistEtagCache.put(playlistUuid, RestUtils.getHeader(response, "ETag"));
        return response;
    }

    public static JsonList<Track> getPlaylistTracks(String playlistUuid) throws RestError {
        // Asks for up to 9999 tracks in a single request instead of paging with an offset.
        return getRestClientWithSessionId().getPlaylistTracks(playlistUuid, 9999);
    }

    /**
     * trackIds and toIndex go in the form body, the cached ETag in the header, and the response's
     * ETag replaces the cached one.
     */
    public static Response addPlaylistTracks(String playlistUuid, String trackIds, int toIndex) throws RestError {
        Response response = getRestClientWithSessionId().addPlaylistTracks(
                playlistUuid,
                trackIds,
                toIndex,
                PlaylistEtagCache.get(playlistUuid));
        PlaylistEtagCache.put(playlistUuid, RestUtils.getHeader(response, "ETag"));
        return response;
    }

    /**
     * The indices go into the URL path rather than a body, and the request is an HTTP DELETE.
     */
    public static Response deletePlaylistTracks(String playlistUuid, String indices) throws RestError {
        Response response = getRestClientWithSessionId().deletePlaylistTracks(
                playlistUuid,
                indices,
                PlaylistEtagCache.get(playlistUuid));
        PlaylistEtagCache.put(playlistUuid, RestUtils.getHeader(response, "ETag"));
        return response;
    }

    /**
     * Uses POST on the same "/playlists/{uuid}/tracks/{indices}" path that deletePlaylistTracks
     * sends a DELETE to, adding toIndex as a form field; only the HTTP method tells the two apart.
     */
    public static Response movePlaylistTracks(String playlistUuid, String indices, int toIndex) throws RestError {
        Response response = getRestClientWithSessionId().movePlaylistTracks(
                playlistUuid,
                indices,
                toIndex,
                PlaylistEtagCache.get(playlistUuid));
        PlaylistEtagCache.put(playlistUuid, RestUtils.getHeader(response, "ETag"));
        return response;
    }

    /**
     * Each call builds a fresh adapter with SessionIdInterceptor instead of the TokenInterceptor
     * used by the catalog services.
     */
    private static PlaylistRestClient getRestClientWithSessionId() {
        return RestAdapterFactory.getRestAdapterBuilder()
                .setRequestInterceptor(new RestAdapterFactory.SessionIdInterceptor())
                .build()
                .create(PlaylistRestClient.class);
    }

    private interface PlaylistRestClient {
        @FormUrlEncoded
        @POST("/playlists/{uuid}/tracks")
        Response addPlaylistTracks(
                @Path("uuid") String playlistUuid,
                @Field("trackIds") String trackIds,
                @Field("toIndex") int toIndex,
                @Header("If-None-Match") String etag
        ) throws RestError;

        @DELETE("/playlists/{uuid}")
        Response deletePlaylist(@Path("uuid") String playlistUuid, @Header("If-None-Match") String etag) throws RestError;

        @DELETE("/playlists/{uuid}/tracks/{indices}")
        Response deletePlaylistTracks(
                @Path("uuid") String playlistUuid,
                @Path("indices") String indices,
                @Header("If-None-Match") String etag
        ) throws RestError;

        @GET("/playlists/{uuid}")
        Response getPlaylist(@Path("uuid") String playlistUuid) throws RestError;

        @GET("/playlists/{uuid}/tracks")
        JsonList<Track> getPlaylistTracks(
                @Path("uuid") String playlistUuid,
                @Query("limit") int limit
        ) throws RestError;

        @FormUrlEncoded
        @POST("/playlists/{uuid}/tracks/{indices}")
        Response movePlaylistTracks(
                @Path("uuid") String playlistUuid,
                @Path("indices") String indices,
                @Field("toIndex") int toIndex,
                @Header("If-None-Match") String etag
        ) throws RestError;

        @FormUrlEncoded
        @POST("/playlists/{uuid}")
        Response updatePlaylist(
                @Path("uuid") String playlistUuid,
                @Field("title") String title,
                @Header("If-None-Match") String etag
        ) throws RestError;
    }
}
