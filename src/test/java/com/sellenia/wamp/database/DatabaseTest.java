/*
 * Checks, under Robolectric, that the app's SQLite helper builds its full schema at version 16 and
 * that the play-queue and playlist DAOs store rows and read them back with their order and fields
 * intact. Before each test the helper's static singleton is cleared by reflection, so
 * DatabaseHelper.getInstance builds a new helper for the new test application instead of reusing
 * one from the previous test. Tracks and playlists are made by parsing JSON with Jackson, the same
 * way the model objects are filled from server responses.
 */
package com.sellenia.wamp.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sellenia.wamp.database.dao.PlayQueueTracksDao;
import com.sellenia.wamp.database.dao.PlaylistDao;
import com.sellenia.wamp.database.dao.PlaylistTracksDao;
import com.sellenia.wamp.enums.PlayContext;
import com.sellenia.wamp.model.PlayQueueTrack;
import com.sellenia.wamp.model.PlayQueueTrackMetadata;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.model.Track;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The database the App opens: its tables, and what the app reads back of the play queue it
 * restores at start (J01, J38) and of an own playlist with its tracks (J53-J55).
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Shared by all tests and used only to parse the JSON fixtures into Track and Playlist
     * objects.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Before
    public void freshDatabase() throws Exception {
        // Each test gets a new application and files directory; the helper must follow.
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        // The field is private, so access has to be opened before it can be written.
        instance.setAccessible(true);
        // The receiver is null because the field is static; the null value drops the cached helper
        // so the next getInstance call builds a fresh one.
        instance.set(null, null);
    }

    /**
     * Builds a Track from JSON: track(1, "One", 100) parses
     * {"id":1,"title":"One","duration":100,...} with streamReady and allowStreaming both true. The
     * title is pasted in unescaped, so it must not contain quotes or backslashes.
     */
    private static Track track(int id, String title, int duration) throws Exception {
        return MAPPER.readValue("{\"id\":" + id + ",\"title\":\"" + title + "\",\"duration\":" + duration
                + ",\"streamReady\":true,\"allowStreaming\":true}", Track.class);
    }

    @Test
    public void theHelperCreatesEveryTableAtVersion16() {
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();

        List<String> tables = new ArrayList<>();
        // sqlite_master lists every schema object, and the type filter keeps only tables, so
        // indexes and views never enter the list.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null);
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();

        // Only presence is checked, so extra tables in the database do not fail the test.
        for (String table : Arrays.asList("albums", "albumReview", "albumTracks", "artists", "artworkQueue",
                "encryptedTracks", "musicSearchHistory", "offlinePlays", "offlineTracks", "playlists",
                "playlistTracks", "playQueueTracks", "scrobbleTracks", "searchHistory", "streamUrl", "tracks")) {
            // The failure message names the missing table and the whole list found.
            assertTrue(table + " in " + tables, tables.contains(table));
        }
        // getVersion reads the schema version stored in the database file, which must match what
        // the helper built.
        assertEquals(16, db.getVersion());
    }

    @Test
    public void theStoredPlayQueueComesBackInOrderWithWhereItWasPlayedFrom() throws Exception {
        // A fresh database holds no queue, and the DAO reports that as null rather than as an
        // empty list.
        assertNull(PlayQueueTracksDao.getPlayQueueTracks());
        PlayQueueTrackMetadata fromAlbum = new PlayQueueTrackMetadata.Builder()
                .setCurrentScreen("Album").setPlayContext(PlayContext.ALBUM).setPlayContextId("5").build();
        // Metadata with nothing set; its play context must come back as null, which the last
        // assertion checks.
        PlayQueueTrackMetadata none = new PlayQueueTrackMetadata.Builder().build();

        // The second argument is the queue index to insert at: 0 on an empty queue puts One at 0
        // and Two at 1.
        PlayQueueTracksDao.addPlayQueueTracks(Arrays.asList(
                new PlayQueueTrack(track(1, "One", 100), fromAlbum),
                new PlayQueueTrack(track(2, "Two", 200), fromAlbum)), 0);
        // Queued as next: goes in between and moves the second one on.
        PlayQueueTracksDao.addPlayQueueTracks(Arrays.asList(new PlayQueueTrack(track(3, "Three", 300), none)), 1);

        List<PlayQueueTrack> restored = PlayQueueTracksDao.getPlayQueueTracks();
        assertEquals(3, restored.size());
        assertEquals("One", restored.get(0).getTitle());
        assertEquals("Three", restored.get(1).getTitle());
        // Two is checked by id and duration, so the row that shifted from index 1 to 2 keeps its
        // own fields and not only its title.
        assertEquals(2, restored.get(2).getTrackId());
        assertEquals(200, restored.get(2).getDuration());
        // All three metadata values (enum, context id and screen name) must survive the round trip
        // for a track queued from an album.
        assertEquals(PlayContext.ALBUM, restored.get(0).getPlayQueueTrackMetadata().getPlayContext());
        assertEquals("5", restored.get(0).getPlayQueueTrackMetadata().getPlayContextId());
        assertEquals("Album", restored.get(0).getPlayQueueTrackMetadata().getCurrentScreen());
        // Unset metadata is restored as null, not as some default context.
        assertNull(restored.get(1).getPlayQueueTrackMetadata().getPlayContext());
    }

    @Test
    public void anOwnPlaylistAndItsTracksComeBackAsStored() throws Exception {
        // Parsed from server-form JSON, so numberOfTracks, duration, lastUpdated and the nested
        // creator id become the values read back below through getCount, getDuration,
        // getLastUpdated and getProfileId.
        Playlist playlist = MAPPER.readValue("{\"uuid\":\"u-1\",\"title\":\"Mine\",\"numberOfTracks\":2,"
                + "\"duration\":300,\"lastUpdated\":1000,\"creator\":{\"id\":42}}", Playlist.class);
        List<Track> tracks = Arrays.asList(track(7, "Seven", 100), track(8, "Eight", 200));

        PlaylistDao.addUserPlaylist(playlist);
        // Tracks are stored against the playlist's uuid, which is also the key used to read them
        // back.
        PlaylistTracksDao.addPlaylistTracks(tracks, "u-1", 0);

        // Only one user playlist was added, so exactly one must come back.
        List<Playlist> own = PlaylistDao.getUserPlaylists();
        assertEquals(1, own.size());
        Playlist stored = own.get(0);
        assertEquals("u-1", stored.getUuid());
        assertEquals("Mine", stored.getPlaylistName());
        // Count 2 and duration 300 match both the JSON and the two stored tracks (100 + 200).
        assertEquals(2, stored.getCount());
        assertEquals(300, stored.getDuration());
        assertEquals(42, stored.getProfileId());
        assertEquals(1000, stored.getLastUpdated());

        // Reading by the same uuid must keep the insertion order: Seven first, then Eight.
        List<Track> storedTracks = PlaylistTracksDao.getPlaylistTracks("u-1");
        assertEquals(2, storedTracks.size());
        assertEquals("Seven", storedTracks.get(0).getTitle());
        assertEquals(8, storedTracks.get(1).getTrackId());
    }
}
