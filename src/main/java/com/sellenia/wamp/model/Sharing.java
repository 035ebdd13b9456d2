/*
 * Four flags that say whether the user's favorite albums, artists, playlists and tracks are
 * shared. Jackson fills them from JSON and skips unknown properties, and the class implements
 * Serializable. Each flag has its own getter and setter, and setAll writes one value to all four
 * at once.
 */
package com.sellenia.wamp.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Sharing implements Serializable {
    private boolean favoriteAlbums;
    private boolean favoriteArtists;
    private boolean favoritePlaylists;
    private boolean favoriteTracks;

    public boolean isFavoriteAlbums() {
        return this.favoriteAlbums;
    }

    public void setFavoriteAlbums(boolean favoriteAlbums) {
        this.favoriteAlbums = favoriteAlbums;
    }

    public boolean isFavoriteArtists() {
        return this.favoriteArtists;
    }

    public void setFavoriteArtists(boolean favoriteArtists) {
        this.favoriteArtists = favoriteArtists;
    }

    public boolean isFavoritePlaylists() {
        return this.favoritePlaylists;
    }

    public void setFavoritePlaylists(boolean favoritePlaylists) {
        this.favoritePlaylists = favoritePlaylists;
    }

    public boolean isFavoriteTracks() {
        return this.favoriteTracks;
    }

    public void setFavoriteTracks(boolean favoriteTracks) {
        this.favoriteTracks = favoriteTracks;
    }

    /**
     * Gives the four flags the same value; for example, setAll(false) turns off sharing of every
     * favorites list.
     */
    public void setAll(boolean share) {
        this.favoriteAlbums = share;
        this.favoriteArtists = share;
        this.favoritePlaylists = share;
        this.favoriteTracks = share;
    }

    /**
     * Lists all four flags by name, for example "Sharing: { favoriteAlbums: [true],
     * favoriteArtists: [false], ... }".
     */
    public String toString() {
        return "Sharing: { favoriteAlbums: [" + this.favoriteAlbums + "], favoriteArtists: [" + this.favoriteArtists + "], favoritePlaylists: [" + this.favoritePlaylists + "], favoriteTracks: [" + this.favoriteTracks + "] }";
    }
}
