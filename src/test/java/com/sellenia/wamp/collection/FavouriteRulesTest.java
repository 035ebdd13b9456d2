/*
 * Checks two sets of favourite rules: the date-added comparators for favourite albums, artists and
 * tracks, with the shared playlist timeline and name order, and the add, merge and remove
 * behaviour of the RuntimeCache singleton. Jackson builds the models from JSON strings, so each
 * helper supplies the nested shape the deserializers receive. A favourite carries its added date
 * in an outer "created" and its item under "item", while an own playlist is flat. The cache test
 * clears the singleton before it starts because the singleton outlives a single test.
 */
package com.sellenia.wamp.collection;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sellenia.wamp.cache.RuntimeCache;
import com.sellenia.wamp.comparator.FavoriteAlbumDateAddedComparator;
import com.sellenia.wamp.comparator.FavoriteArtistDateAddedComparator;
import com.sellenia.wamp.comparator.FavoriteTrackDateAddedComparator;
import com.sellenia.wamp.comparator.PlaylistNameComparator;
import com.sellenia.wamp.comparator.PlaylistRegisteredDateAndFavoritePlaylistDateAddedComparator;
import com.sellenia.wamp.model.FavoriteAlbum;
import com.sellenia.wamp.model.FavoriteArtist;
import com.sellenia.wamp.model.FavoritePlaylist;
import com.sellenia.wamp.model.FavoriteTrack;
import com.sellenia.wamp.model.Playlist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The rules the collection jobs rest on: the favourites' sort orders (albums, artists and tracks
 * newest first by the date added; own and favourite playlists on one timeline) and the in-memory
 * favourites of RuntimeCache.
 * Items are read from bodies shaped as the server sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class FavouriteRulesTest {

    /**
     * One unconfigured mapper is shared by every helper; nothing here changes its settings between
     * uses.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * The outer "created" is the date the album was favourited, and the nested item holds its id
     * and title; id 201 with "2015-05-01" gives an album favourited on that day. Titles are
     * spliced in unescaped, so they must not contain double quotes.
     */
    private static FavoriteAlbum favouriteAlbum(int id, String title, String created) throws IOException {
        return JSON.readValue("{\"created\": \"" + created + "\", \"item\": {\"id\": " + id + ", \"title\": \"" + title + "\"}}", FavoriteAlbum.class);
    }

    /**
     * Same wrapper as an album favourite, but the nested playlist is keyed by a string uuid
     * instead of an int id.
     */
    private static FavoritePlaylist favouritePlaylist(String uuid, String title, String created) throws IOException {
        return JSON.readValue("{\"created\": \"" + created + "\", \"item\": {\"uuid\": \"" + uuid + "\", \"title\": \"" + title + "\"}}", FavoritePlaylist.class);
    }

    /**
     * An own playlist has no wrapper: uuid, title and creation date sit at the top level, and that
     * creation date is what places it on the timeline below.
     */
    private static Playlist ownPlaylist(String uuid, String title, String created) throws IOException {
        return JSON.readValue("{\"uuid\": \"" + uuid + "\", \"title\": \"" + title + "\", \"created\": \"" + created + "\"}", Playlist.class);
    }

    /**
     * Reduces albums to titles so a whole order can be checked with one list equality.
     */
    private static List<String> albumTitles(List<FavoriteAlbum> albums) {
        List<String> titles = new ArrayList<>();
        for (FavoriteAlbum album : albums) {
            titles.add(album.getTitle());
        }
        return titles;
    }

    @Test
    public void favouritesSortByDateAddedNewestFirstAndPlaylistsMixOwnAndFavouriteDates() throws IOException {
        List<FavoriteAlbum> albums = new ArrayList<>(Arrays.asList(
                favouriteAlbum(201, "Polar Night", "2015-05-01"),
                favouriteAlbum(205, "Arctic Beats", "2015-05-09"),
                favouriteAlbum(204, "Quiet Rooms", "2015-05-04")));
        // true puts the newest added date first: 05-09 Arctic Beats, 05-04 Quiet Rooms, 05-01
        // Polar Night.
        Collections.sort(albums, new FavoriteAlbumDateAddedComparator(true));
        assertEquals(Arrays.asList("Arctic Beats", "Quiet Rooms", "Polar Night"), albumTitles(albums));
        // false reverses this to oldest first; the same list is re-sorted in place, so the
        // previous order has no effect on the result.
        Collections.sort(albums, new FavoriteAlbumDateAddedComparator(false));
        assertEquals(Arrays.asList("Polar Night", "Quiet Rooms", "Arctic Beats"), albumTitles(albums));

        // Artists and tracks alike; the same day keeps the order the server gave.
        List<FavoriteArtist> artists = JSON.readValue("[{\"created\": \"2015-05-01\", \"item\": {\"id\": 101}},"
                + " {\"created\": \"2015-05-05\", \"item\": {\"id\": 103}}]", new TypeReference<List<FavoriteArtist>>() { });
        // true again means newest first, so 103 (05-05) comes before 101 (05-01).
        Collections.sort(artists, new FavoriteArtistDateAddedComparator(true));
        assertEquals(Arrays.asList(103, 101), Arrays.asList(artists.get(0).getArtistId(), artists.get(1).getArtistId()));
        List<FavoriteTrack> tracks = JSON.readValue("[{\"created\": \"2015-05-03\", \"item\": {\"id\": 313}},"
                + " {\"created\": \"2015-05-01\", \"item\": {\"id\": 310}}, {\"created\": \"2015-05-01\", \"item\": {\"id\": 301}}]",
                new TypeReference<List<FavoriteTrack>>() { });
        // Oldest first puts the two 05-01 tracks ahead of 313 (05-03). The expected 310 then 301
        // is the order they were read in, which Collections.sort keeps because it is stable for
        // elements that compare equal.
        Collections.sort(tracks, new FavoriteTrackDateAddedComparator(false));
        assertEquals(Arrays.asList(310, 301, 313),
                Arrays.asList(tracks.get(0).getTrackId(), tracks.get(1).getTrackId(), tracks.get(2).getTrackId()));

        // My Music's playlists: an own playlist by its creation, a favourite by when it was added.
        List<Playlist> playlists = new ArrayList<>(Arrays.asList(
                ownPlaylist("a1", "Workout", "2015-06-06"),
                favouritePlaylist("e1", "Nordic Chill", "2015-05-06"),
                ownPlaylist("a2", "Alice Favourites", "2015-05-05"),
                favouritePlaylist("e2", "Party Starter", "2015-07-01")));
        // Each entry is placed by its own date: Party Starter favourited 07-01, Workout created
        // 06-06, Nordic Chill favourited 05-06, Alice Favourites created 05-05. Newest first
        // interleaves own and favourite playlists in that order.
        Collections.sort(playlists, new PlaylistRegisteredDateAndFavoritePlaylistDateAddedComparator<>(true));
        assertEquals(Arrays.asList("Party Starter", "Workout", "Nordic Chill", "Alice Favourites"), names(playlists));
        // false sorts by name ascending, A to Z, regardless of the dates the previous sort used.
        Collections.sort(playlists, new PlaylistNameComparator<>(false));
        assertEquals(Arrays.asList("Alice Favourites", "Nordic Chill", "Party Starter", "Workout"), names(playlists));
    }

    /**
     * Favourite playlists sit in the same List<Playlist>, so getPlaylistName answers for them as
     * well.
     */
    private static List<String> names(List<Playlist> playlists) {
        List<String> names = new ArrayList<>();
        for (Playlist playlist : playlists) {
            names.add(playlist.getPlaylistName());
        }
        return names;
    }

    @Test
    public void runtimeCacheKeepsFavouritesOncePerIdAndForgetsRemovedOnes() throws IOException {
        // getInstance returns the one process-wide cache, so earlier tests may have left
        // favourites in it; both lists are cleared first.
        RuntimeCache cache = RuntimeCache.getInstance();
        cache.clearFavoriteAlbums();
        cache.clearFavoritePlaylists();
        // A cleared list reads back as null rather than empty, and the asserts below rely on that.
        assertNull(cache.getFavoriteAlbums());

        cache.addAlbumsToFavorites(Arrays.asList(
                favouriteAlbum(204, "Quiet Rooms", "2015-05-04"),
                favouriteAlbum(201, "Polar Night", "2015-05-01")));
        // Re-adding album 204 with a later date must not create a second entry, because the cache
        // keeps one album per id.
        cache.addAlbumToFavorites(favouriteAlbum(204, "Quiet Rooms", "2015-05-10"));
        // Only ids 201 and 204 remain, with Polar Night listed first.
        assertEquals(Arrays.asList("Polar Night", "Quiet Rooms"), albumTitles(cache.getFavoriteAlbums()));

        cache.removeAlbumFromFavorites(201);
        assertEquals(Arrays.asList("Quiet Rooms"), albumTitles(cache.getFavoriteAlbums()));
        cache.removeAlbumFromFavorites(204);
        // Removing the last favourite returns the list to null, the same state as after a clear.
        assertNull(cache.getFavoriteAlbums());

        // Playlists follow the same rule with string uuids: adding and then removing "e1" leaves
        // null.
        cache.addPlaylistToFavorites(favouritePlaylist("e1", "Nordic Chill", "2015-05-06"));
        cache.removePlaylistFromFavorites("e1");
        assertNull(cache.getFavoritePlaylists());
    }
}
