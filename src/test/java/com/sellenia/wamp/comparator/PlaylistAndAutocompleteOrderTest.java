/*
 * Checks three comparators. The timeline places an own playlist by its creation date and a
 * favourite playlist by the date it was added. Offline playlists sort by the date they went
 * offline. Autocomplete suggestions are grouped by a type order the caller supplies. Fixtures are
 * read with Jackson from JSON in the server's shape, with dates as epoch numbers.
 */
package com.sellenia.wamp.comparator;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sellenia.wamp.model.Autocomplete;
import com.sellenia.wamp.model.FavoritePlaylist;
import com.sellenia.wamp.model.Playlist;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class PlaylistAndAutocompleteOrderTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * created is the playlist's own creation time, which is the key an own playlist is placed by.
     */
    private static Playlist playlist(String uuid, long created) throws Exception {
        return MAPPER.readValue("{\"uuid\":\"" + uuid + "\",\"type\":\"USER\",\"created\":" + created + "}",
                Playlist.class);
    }

    /**
     * Two dates are set: the outer created is when the playlist was added to favourites, and the
     * inner one is when it was made. The comparator must use the outer one.
     */
    private static FavoritePlaylist favorite(String uuid, long created, long added) throws Exception {
        return MAPPER.readValue("{\"created\":" + added + ",\"item\":{\"uuid\":\"" + uuid
                + "\",\"type\":\"EDITORIAL\",\"created\":" + created + "}}", FavoritePlaylist.class);
    }

    private static Autocomplete suggestion(String type, String title) throws Exception {
        return MAPPER.readValue("{\"type\":\"" + type + "\",\"item\":{\"title\":\"" + title + "\"}}",
                Autocomplete.class);
    }

    /**
     * Accepts any Playlist subtype, because favourites are mixed into the same lists.
     */
    private static List<String> uuids(List<? extends Playlist> playlists) {
        List<String> uuids = new ArrayList<>();
        for (Playlist playlist : playlists) {
            uuids.add(playlist.getUuid());
        }
        return uuids;
    }

    @Test
    public void ownAndFavoritePlaylistsShareOneTimeline() throws Exception {
        // The favourite was made long ago but added recently: its added date places it.
        List<Playlist> playlists = new ArrayList<>(Arrays.asList(
                playlist("own-old", 100L), favorite("fav-new", 1L, 300L), playlist("own-mid", 200L)));

        // Newest first: fav-new by its added date 300, then own-mid 200 and own-old 100. If its
        // creation time of 1 were used, fav-new would sort last.
        Collections.sort(playlists, new PlaylistRegisteredDateAndFavoritePlaylistDateAddedComparator<Playlist>(true));
        assertEquals(Arrays.asList("fav-new", "own-mid", "own-old"), uuids(playlists));

        Collections.sort(playlists, new PlaylistRegisteredDateAndFavoritePlaylistDateAddedComparator<Playlist>(false));
        assertEquals(Arrays.asList("own-old", "own-mid", "fav-new"), uuids(playlists));
    }

    @Test
    public void offlinePlaylistsSortByTheDateTheyWentOffline() throws Exception {
        // The creation and offline dates run in opposite directions, so the result shows which one
        // is read. By creation, "first" (300) would lead; by offline date, "second" (20) leads.
        Playlist first = playlist("first", 300L);
        Playlist second = playlist("second", 100L);
        first.setOfflineDateAdded(10L);
        second.setOfflineDateAdded(20L);
        List<Playlist> playlists = new ArrayList<>(Arrays.asList(first, second));

        Collections.sort(playlists, new PlaylistOfflineDateAddedComparator(true));
        assertEquals(Arrays.asList("second", "first"), uuids(playlists));

        // false gives the older offline date first.
        Collections.sort(playlists, new PlaylistOfflineDateAddedComparator(false));
        assertEquals(Arrays.asList("first", "second"), uuids(playlists));
    }

    @Test
    public void suggestionsGroupByTypeKeepingTheServerOrderWithinOne() throws Exception {
        List<Autocomplete> items = new ArrayList<>(Arrays.asList(
                suggestion("TRACK", "t1"), suggestion("VIDEO", "v1"), suggestion("ALBUM", "a1"),
                suggestion("ARTIST", "r1"), suggestion("TRACK", "t2"), suggestion("PLAYLIST", "p1"),
                suggestion("ALBUM", "a2")));

        // Groups follow the given list's order, and VIDEO, which is absent from the list, ends up
        // after all listed types. Within one type the stable sort keeps the server order: t1
        // before t2 and a1 before a2.
        Collections.sort(items, new AutoCompleteTypeComparator(Arrays.asList("ARTIST", "ALBUM", "PLAYLIST", "TRACK")));

        List<String> titles = new ArrayList<>();
        for (Autocomplete item : items) {
            titles.add(item.getItem().getTitle());
        }
        assertEquals(Arrays.asList("r1", "a1", "a2", "p1", "t1", "t2", "v1"), titles);
    }
}
