/*
 * Callbacks an artist discography screen implements: toggle a loading indicator, then fill a
 * header from an Artist and separate sections for albums, EPs and singles, tracks, other albums
 * and similar artists.
 */
package com.sellenia.wamp.views;

import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.model.Artist;
import com.sellenia.wamp.model.Track;

import java.util.List;

public interface ArtistDiscographyPage {


    void showLoading();

    void hideLoading();

    void showHeader(Artist data);

    void showAlbums(List<Album> albums);

    void showEpsAndSingles(List<Album> albums);

    void showTracks(List<Track> tracks);

    void showOtherAlbums(List<Album> otherAlbums);

    void showSimilarArtists(List<Artist> similarArtists);
}
