/*
 * Sends catalogue search requests over REST. Each public static method builds a fresh
 * token-authenticated client and passes its arguments unchanged to the matching method of the
 * private SearchRestClient interface, which Retrofit turns into a GET under /search. Five methods
 * page through result lists using query, offset and limit, and one looks up a single Track from
 * album and track metadata. Nothing is cached between calls, and each call runs on the caller's
 * thread until the response is parsed or a RestError is thrown.
 */
package com.sellenia.wamp.service;

import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.model.Artist;
import com.sellenia.wamp.model.Autocomplete;
import com.sellenia.wamp.model.JsonList;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.rest.RestAdapterFactory;
import com.sellenia.wamp.rest.RestError;

import retrofit.RestAdapter;
import retrofit.http.GET;
import retrofit.http.Query;

public class SearchService {
    /**
     * The three arguments become query parameters as given, so getAlbums("x", 20, 10) requests
     * /search/albums?query=x&offset=20&limit=10; negative or zero values are not checked here and
     * go to the server as they are.
     */
    public static JsonList<Album> getAlbums(String query, int offset, int limit) throws RestError {
        return getTokenRestClient().getAlbums(query, offset, limit);
    }

    public static JsonList<Artist> getArtists(String query, int offset, int limit) throws RestError {
        return getTokenRestClient().getArtists(query, offset, limit);
    }

    public static JsonList<Autocomplete> getAutocomplete(String query, int offset, int limit) throws RestError {
        return getTokenRestClient().getAutocomplete(query, offset, limit);
    }

    public static JsonList<Playlist> getPlaylists(String query, int offset, int limit) throws RestError {
        return getTokenRestClient().getPlaylists(query, offset, limit);
    }

    public static JsonList<Track> getTracks(String query, int offset, int limit) throws RestError {
        return getTokenRestClient().getTracks(query, offset, limit);
    }

    /**
     * Unlike the list searches, this returns one Track rather than a JsonList; the two int
     * arguments are sent as their decimal text, and the release year is passed through as a
     * string.
     */
    public static Track getTrack(
        String artist,
        String albumArtist,
        String trackTitle,
        String albumTitle,
        String albumReleaseYear,
        int albumTrackCount,
        int trackNumber
    ) throws RestError {
        return getTokenRestClient().getTrack(artist, albumArtist, trackTitle, albumTitle, albumReleaseYear, albumTrackCount, trackNumber);
    }

    /**
     * Builds a new RestAdapter on every call from the shared builder in RestAdapterFactory and
     * attaches the TokenInterceptor, so each search request passes through that interceptor before
     * it is sent.
     */
    private static SearchRestClient getTokenRestClient() {
        RestAdapter searchRestAdapter = RestAdapterFactory.getRestAdapterBuilder()
            .setRequestInterceptor(new RestAdapterFactory.TokenInterceptor())
            .build();

        return searchRestAdapter.create(SearchRestClient.class);
    }

    private interface SearchRestClient {
        @GET("/search/albums")
        JsonList<Album> getAlbums(
            @Query("query") String query,
            @Query("offset") int offset,
            @Query("limit") int limit)
            throws RestError;

        @GET("/search/artists")
        JsonList<Artist> getArtists(
            @Query("query") String query,
            @Query("offset") int offset,
            @Query("limit") int limit)
            throws RestError;

        @GET("/search/autocomplete")
        JsonList<Autocomplete> getAutocomplete(
            @Query("query") String query,
            @Query("offset") int offset,
            @Query("limit") int limit)
            throws RestError;

        @GET("/search/playlists")
        JsonList<Playlist> getPlaylists(
            @Query("query") String query,
            @Query("offset") int offset,
            @Query("limit") int limit)
            throws RestError;

        @GET("/search/tracks")
        JsonList<Track> getTracks(
            @Query("query") String query,
            @Query("offset") int offset,
            @Query("limit") int limit)
            throws RestError;

        @GET("/search/track")
        Track getTrack(
            @Query("artist") String artist,
            @Query("albumArtist") String albumArtist,
            @Query("trackTitle") String trackTitle,
            @Query("albumTitle") String albumTitle,
            @Query("albumReleaseYear") String albumReleaseYear,
            @Query("albumTrackCount") int albumTrackCount,
            @Query("trackNumber") int trackNumber)
            throws RestError;
    }
}
