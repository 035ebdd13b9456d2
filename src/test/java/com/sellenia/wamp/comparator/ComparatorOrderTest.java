/*
 * Checks the album comparators by title, artist name and release date in both directions, the
 * title collation under a Norwegian default locale, and the track order by volume and then track
 * number. Albums and tracks are deserialised with Jackson from small JSON strings. The default
 * locale is set per test and restored afterwards because the title order depends on it.
 */
package com.sellenia.wamp.comparator;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.model.Track;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

public class ComparatorOrderTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final Locale defaultLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(defaultLocale);
    }

    /**
     * The artist is nested under "artist", where the artist comparator reads its name. Every album
     * gets id 1, so ids cannot decide any order.
     */
    private static Album album(String title, String artist, long releaseDate) throws Exception {
        return MAPPER.readValue("{\"id\":1,\"title\":\"" + title + "\",\"releaseDate\":" + releaseDate
                + ",\"artist\":{\"id\":2,\"name\":\"" + artist + "\"}}", Album.class);
    }

    /**
     * The id is derived so that each track gets its own: volume 2, number 1 gives 201.
     */
    private static Track track(String title, int volume, int number) throws Exception {
        return MAPPER.readValue("{\"id\":" + (volume * 100 + number) + ",\"title\":\"" + title
                + "\",\"volumeNumber\":" + volume + ",\"trackNumber\":" + number + "}", Track.class);
    }

    private static List<String> titles(List<Album> albums) {
        List<String> titles = new ArrayList<>();
        for (Album album : albums) {
            titles.add(album.getTitle());
        }
        return titles;
    }

    @Test
    public void albumsSortByTitleArtistAndReleaseDateBothWays() throws Exception {
        Locale.setDefault(Locale.US);
        List<Album> albums = new ArrayList<>(Arrays.asList(
                album("beta", "Zed", 300L), album("Alpha", "Moe", 100L), album("gamma", "Ann", 200L)));

        // false means ascending throughout this file: Alpha, beta, gamma.
        Collections.sort(albums, new AlbumTitleComparator<Album>(false));
        assertEquals(Arrays.asList("Alpha", "beta", "gamma"), titles(albums));
        Collections.sort(albums, new AlbumTitleComparator<Album>(true));
        assertEquals(Arrays.asList("gamma", "beta", "Alpha"), titles(albums));

        // Sorts by artist name, Ann, Moe, Zed, which carries the titles gamma, Alpha, beta.
        Collections.sort(albums, new AlbumArtistComparator<Album>(false));
        assertEquals(Arrays.asList("gamma", "Alpha", "beta"), titles(albums));

        // true puts the latest release first: 300 (beta), 200 (gamma), 100 (Alpha).
        Collections.sort(albums, new AlbumReleaseDateComparator<Album>(true));
        assertEquals(Arrays.asList("beta", "gamma", "Alpha"), titles(albums));
        Collections.sort(albums, new AlbumReleaseDateComparator<Album>(false));
        assertEquals(Arrays.asList("Alpha", "gamma", "beta"), titles(albums));
    }

    @Test
    public void norwegianLocalePutsTheNordicLettersAfterZ() throws Exception {
        // With the nb-NO default, Æ, Ø and Å collate after Z in that order, so the title
        // comparator's result follows the default locale.
        Locale.setDefault(new Locale("nb", "NO"));
        List<Album> albums = new ArrayList<>(Arrays.asList(
                album("Ås", "A", 1L), album("Zebra", "A", 1L), album("Øy", "A", 1L), album("Ærlig", "A", 1L)));

        Collections.sort(albums, new AlbumTitleComparator<Album>(false));

        assertEquals(Arrays.asList("Zebra", "Ærlig", "Øy", "Ås"), titles(albums));
    }

    @Test
    public void tracksSortByVolumeThenTrackNumber() throws Exception {
        List<Track> tracks = new ArrayList<>(Arrays.asList(
                track("2-1", 2, 1), track("1-3", 1, 3), track("1-1", 1, 1)));

        // Volume decides first, so 1-3 comes before 2-1 even though its track number 3 is larger
        // than 1.
        Collections.sort(tracks, new TrackVolumeNumberComparator(false));
        assertEquals("1-1", tracks.get(0).getTitle());
        assertEquals("1-3", tracks.get(1).getTitle());
        assertEquals("2-1", tracks.get(2).getTitle());

        // true reverses the whole key, so the only track of volume 2 leads and the first track of
        // volume 1 ends the list.
        Collections.sort(tracks, new TrackVolumeNumberComparator(true));
        assertEquals("2-1", tracks.get(0).getTitle());
        assertEquals("1-1", tracks.get(2).getTitle());
    }
}
