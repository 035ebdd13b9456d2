/*
 * Holds the albums, artists, tracks and playlists of one search and carries them across a Bundle
 * under KEY_SEARCH_RESULT. isNewSearch starts true and only fromBundle switches it to false, so
 * callers can tell a freshly built result from one restored out of a Bundle.
 */
package com.sellenia.wamp.model;

import android.os.Bundle;

import java.io.Serializable;
import java.util.List;

public class SearchResult implements Serializable {
    public static final String KEY_SEARCH_RESULT = "search_result";
    private List<Album> albums;
    private List<Artist> artists;
    private boolean isNewSearch = true;
    private List<Playlist> playlist;
    private List<Track> tracks;

    public SearchResult(List<Album> albums, List<Artist> artists, List<Track> tracks, List<Playlist> playlist) {
        this.albums = albums;
        this.artists = artists;
        this.tracks = tracks;
        this.playlist = playlist;
    }

    /**
     * Only tracks is set; albums, artists and playlist stay null.
     */
    public SearchResult(List<Track> tracks) {
        this.tracks = tracks;
    }

    public List<Album> getAlbums() {
        return this.albums;
    }

    public List<Artist> getArtists() {
        return this.artists;
    }

    public List<Playlist> getPlaylist() {
        return this.playlist;
    }

    public List<Track> getTracks() {
        return this.tracks;
    }

    public boolean isNewSearch() {
        return this.isNewSearch;
    }

    /**
     * Returns null for a null bundle or when nothing is stored under the key. Otherwise it marks
     * the restored result as not new before returning it.
     */
    public static SearchResult fromBundle(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        SearchResult searchResult = (SearchResult) bundle.getSerializable(KEY_SEARCH_RESULT);
        if (searchResult == null) {
            return searchResult;
        }
        searchResult.isNewSearch = false;
        return searchResult;
    }

    public static void toBundle(Bundle bundle, SearchResult searchResult) {
        if (bundle != null && searchResult != null) {
            bundle.putSerializable(KEY_SEARCH_RESULT, searchResult);
        }
    }
}
