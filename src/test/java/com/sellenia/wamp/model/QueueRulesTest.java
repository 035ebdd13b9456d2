/*
 * Unit checks of the in-memory queues: how PlayQueue keeps its position through moves, removals,
 * inserts, repeat and shuffle; how DownloadQueue orders pending and failed downloads; and how
 * Playlist inserts and reorders tracks while keeping count and duration. The repeat mode is kept
 * through SecurePreferences, so that singleton is reset before each test and once mid-test to act
 * as a new start. Tracks are built from JSON and wrapped as queue or offline entries, and the
 * assertions compare lists of track ids.
 */
package com.sellenia.wamp.model;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sellenia.wamp.enums.RepeatMode;
import com.sellenia.wamp.util.SecurePreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the play queue (J36-J40), the download queue (J58) and playlist editing (J52, J54)
 * rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class QueueRulesTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Before
    public void freshPreferences() throws Exception {
        Field instance = SecurePreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Dropping the cached preferences instance makes the next use read from storage again.
        instance.set(null, null);
    }

    private static Track track(int id, int duration) throws Exception {
        // The title is "T" plus the id; only the id and duration matter to these tests.
        return MAPPER.readValue("{\"id\":" + id + ",\"title\":\"T" + id + "\",\"duration\":" + duration
                + ",\"streamReady\":true}", Track.class);
    }

    /**
     * Builds a queue of these ids in order, each 60 seconds long with empty metadata.
     */
    private static PlayQueue playQueue(int... ids) throws Exception {
        List<PlayQueueTrack> tracks = new ArrayList<>();
        for (int id : ids) {
            tracks.add(new PlayQueueTrack(track(id, 60), new PlayQueueTrackMetadata.Builder().build()));
        }
        PlayQueue queue = new PlayQueue();
        queue.add(tracks);
        return queue;
    }

    private static List<Integer> ids(List<? extends Track> tracks) {
        List<Integer> ids = new ArrayList<>();
        for (Track track : tracks) {
            ids.add(track.getTrackId());
        }
        return ids;
    }

    @Test
    public void editingTheQueueKeepsTheCurrentTrackCurrent() throws Exception {
        PlayQueue queue = playQueue(1, 2, 3, 4, 5);
        // Position 2 holds track 3.
        queue.setPosition(2);

        // Drag the current track from 2 to 4, then a later one over it, as PlayQueueFragment does.
        queue.move(2, 4);
        // The current track moved with the drag: [1,2,4,5,3], with track 3 now at index 4.
        assertEquals(3, queue.getCurrent().getTrackId());
        // Moving index 3 (track 5) to the front gives [5,1,2,4,3] and leaves track 3 at index 4.
        queue.move(3, 0);
        assertEquals(Arrays.asList(5, 1, 2, 4, 3), ids(queue.getAll()));
        assertEquals(3, queue.getCurrent().getTrackId());

        // Swipe away a track before it, and insert tracks in front of it.
        queue.remove(0);
        // After the removal the queue is [1,2,4,3] with the current track at 3; inserting tracks 1
        // and 2 at index 1 gives [1,1,2,2,4,3], which pushes the current track to index 5.
        queue.add(Arrays.asList(queue.get(0), queue.get(1)), 1);
        assertEquals(5, queue.getPosition());
        assertEquals(3, queue.getCurrent().getTrackId());
    }

    @Test
    public void repeatDecidesWhatComesAfterTheEnds() throws Exception {
        PlayQueue queue = playQueue(1, 2, 3);
        queue.setPosition(2);

        queue.setRepeat(RepeatMode.NONE);
        // With NONE on the last track there is no next track: getNext returns null and the
        // position stays at 2.
        assertFalse(queue.hasNext());
        assertNull(queue.getNext());
        assertEquals(2, queue.getPosition());

        queue.setRepeat(RepeatMode.SINGLE);
        // SINGLE gives the current track again.
        assertEquals(3, queue.getNext().getTrackId());

        queue.setRepeat(RepeatMode.ALL);
        // ALL wraps to the first track; peekNext looks ahead without moving, while getNext moves
        // to index 0.
        assertEquals(1, queue.peekNext().getTrackId());
        assertEquals(1, queue.getNext().getTrackId());
        assertEquals(0, queue.getPosition());
        // From index 0 under ALL, previous wraps to the last track at index 2.
        assertTrue(queue.hasPrevious());
        assertEquals(3, queue.getPrevious().getTrackId());
        assertEquals(2, queue.getPosition());
    }

    @Test
    public void repeatCyclesNoneAllSingleAndIsKept() throws Exception {
        PlayQueue queue = new PlayQueue();
        queue.setRepeat(RepeatMode.NONE);

        // The cycle order is NONE, ALL, SINGLE, then back to NONE.
        assertEquals(RepeatMode.ALL, queue.cycleRepeat());
        assertEquals(RepeatMode.SINGLE, queue.cycleRepeat());
        // What the next start reads back.
        freshPreferences();
        assertEquals(RepeatMode.SINGLE, new PlayQueue().getRepeat());
        // The old queue cycles on from SINGLE back to NONE.
        assertEquals(RepeatMode.NONE, queue.cycleRepeat());
    }

    @Test
    public void shuffleLeavesTheCurrentTrackAndTheOnesBeforeIt() throws Exception {
        PlayQueue queue = playQueue(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        queue.setPosition(3);

        // Indices up to and including the position (tracks 1 to 4) stay in place; only the tracks
        // after it are shuffled, and the position does not change.
        queue.shuffle();

        List<Integer> ids = ids(queue.getAll());
        assertEquals(Arrays.asList(1, 2, 3, 4), ids.subList(0, 4));
        assertEquals(3, queue.getPosition());
        // The rest may come in any order, so it is sorted before being compared with 5 to 10.
        List<Integer> rest = new ArrayList<>(ids.subList(4, 10));
        Collections.sort(rest);
        assertEquals(Arrays.asList(5, 6, 7, 8, 9, 10), rest);
    }

    @Test
    public void failedDownloadsWaitBehindThePendingOnesAndAreQueuedAgainAfterThem() throws Exception {
        DownloadQueue queue = new DownloadQueue();
        queue.add(Arrays.asList(new OfflineTrack(track(1, 60)), new OfflineTrack(track(2, 60)),
                new OfflineTrack(track(3, 60))));

        // Track 1 moves from pending to failed, so the next pending track, 2, becomes current;
        // getAll lists pending tracks first, then failed ones.
        queue.moveCurrentToFailed();
        assertEquals(2, queue.getCurrent().getTrackId());
        assertEquals(Arrays.asList(2, 3, 1), ids(queue.getAll()));

        // The iterator walks pending then failed, and removing goes on with the one after.
        Iterator<OfflineTrack> iterator = queue.iterator();
        List<Integer> seen = new ArrayList<>();
        while (iterator.hasNext()) {
            OfflineTrack offlineTrack = iterator.next();
            seen.add(offlineTrack.getTrackId());
            // Removes tracks 2 and 1 and keeps 3; after each removal the walk continues with the
            // next element.
            if (offlineTrack.getTrackId() != 3) {
                iterator.remove();
            }
        }
        assertEquals(Arrays.asList(2, 3, 1), seen);
        assertEquals(Arrays.asList(3), ids(queue.getAll()));

        // Failed holds [3] and pending becomes [4,5]; moveFailedToAll appends the failed tracks
        // after the pending ones.
        queue.moveCurrentToFailed();
        queue.add(Arrays.asList(new OfflineTrack(track(4, 60)), new OfflineTrack(track(5, 60))));
        queue.moveFailedToAll();
        assertEquals(Arrays.asList(4, 5, 3), ids(queue.getAll()));
        assertEquals(4, queue.getCurrent().getTrackId());
    }

    @Test
    public void addingAndMovingPlaylistTracksKeepsCountDurationAndServerOrder() throws Exception {
        Playlist playlist = new Playlist();
        playlist.addTracks(new ArrayList<>(Arrays.asList(track(1, 100), track(2, 200))), 0);
        // Inserting track 3 at index 1 gives 1, 3, 2, so the count is 3 and the duration 100 + 200
        // + 30 = 330.
        playlist.addTracks(Arrays.asList(track(3, 30)), 1);

        assertEquals(Arrays.asList(1, 3, 2), ids(playlist.getTracks()));
        assertEquals(3, playlist.getCount());
        assertEquals(330, playlist.getDuration());

        // The server's move: index 0 to 2, counted after taking it out.
        playlist.reorderTrack(playlist.getTracks().get(0), 0, 2);
        assertEquals(Arrays.asList(3, 2, 1), ids(playlist.getTracks()));
    }
}
