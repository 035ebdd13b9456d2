/*
 * Unit-level Robolectric checks of the queue, the stream check and the quality choice, without the
 * replacement server. PlayQueueFactory and MusicFactory are used through getInstance, so before
 * each test the queue is emptied, repeat is set to NONE and shuffle is switched off, leaving each
 * test the same starting state whatever ran before it. Tracks are parsed from small JSON strings
 * with Jackson, stream errors are built from a 403 Retrofit response, and MusicService's private
 * checkStream is reached through reflection while the broadcasts it sends are read from the
 * application's shadow.
 */
package com.sellenia.wamp.playback;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sellenia.wamp.App;
import com.sellenia.wamp.enums.RepeatMode;
import com.sellenia.wamp.enums.SoundQuality;
import com.sellenia.wamp.factory.MusicFactory;
import com.sellenia.wamp.factory.PlayQueueFactory;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.PlayQueueTrack;
import com.sellenia.wamp.model.StreamUrl;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.player.MusicService;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.util.SecurePreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.converter.JacksonConverter;
import retrofit.mime.TypedByteArray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the playback jobs rest on: the play queue's shuffle, repeat, ends and queueing as
 * next/last; MusicService.checkStream's answer per stream sub-status; the sound quality per network.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {

    @Before
    public void freshQueue() {
        PlayQueueFactory.getInstance().clearAll();
        PlayQueueFactory.getInstance().setRepeat(RepeatMode.NONE);
        // toggleShuffle is the only switch, so it is called only when shuffle is on, which always
        // leaves it off.
        if (PlayQueueFactory.getInstance().isShuffle()) {
            PlayQueueFactory.getInstance().toggleShuffle();
        }
    }

    /**
     * The smallest track that can be queued and streamed; a parse failure becomes an
     * AssertionError so callers need no checked exception.
     */
    private static Track track(int id) {
        try {
            return new ObjectMapper().readValue("{\"id\":" + id + ",\"title\":\"T" + id
                    + "\",\"streamReady\":true,\"allowStreaming\":true,\"duration\":4}", Track.class);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The queue's order as track ids, read after each operation.
     */
    private static List<Integer> ids() {
        List<Integer> ids = new ArrayList<>();
        for (PlayQueueTrack track : PlayQueueFactory.getInstance().getAll()) {
            ids.add(track.getTrackId());
        }
        return ids;
    }

    private static void queueLast(int... ids) {
        for (int id : ids) {
            // The last two arguments are null for every queued track here.
            MusicFactory.getInstance().queueTrackAsLast(track(id), null, null);
        }
    }

    @Test
    public void queueAsNextGoesAfterTheCurrentTrackAndAsLastAtTheEnd() {
        queueLast(1, 2, 3);
        assertEquals(0, PlayQueueFactory.getInstance().getPosition());
        // getNext moves the position to 1 (track 2), so 9 goes in at index 2 before 3, and 8 is
        // appended: 1, 2, 9, 3, 8; peekNext returns 9 without moving.
        PlayQueueFactory.getInstance().getNext();
        MusicFactory.getInstance().queueTrackAsNext(track(9), null, null);
        MusicFactory.getInstance().queueTrackAsLast(track(8), null, null);
        assertEquals(Arrays.asList(1, 2, 9, 3, 8), ids());
        assertEquals(9, PlayQueueFactory.getInstance().peekNext().getTrackId());
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        queueLast(1, 2, 3);
        // Position 2 is the last track; with repeat NONE there is no next, and peekNext gives
        // null.
        PlayQueueFactory.getInstance().setPosition(2);
        assertFalse(PlayQueueFactory.getInstance().hasNext());
        assertNull(PlayQueueFactory.getInstance().peekNext());

        // cycleRepeat steps NONE, ALL, SINGLE, NONE; under ALL next wraps from index 2 to 0 and
        // previous wraps from 0 back to 2.
        assertEquals(RepeatMode.ALL, PlayQueueFactory.getInstance().cycleRepeat());
        assertTrue(PlayQueueFactory.getInstance().hasNext());
        assertEquals(1, PlayQueueFactory.getInstance().getNext().getTrackId());
        assertEquals(0, PlayQueueFactory.getInstance().getPosition());
        assertEquals(3, PlayQueueFactory.getInstance().getPrevious().getTrackId());
        assertEquals(2, PlayQueueFactory.getInstance().getPosition());

        assertEquals(RepeatMode.SINGLE, PlayQueueFactory.getInstance().cycleRepeat());
        // Under SINGLE, next returns the current track again, while previous still moves back one,
        // to track 2.
        assertEquals(3, PlayQueueFactory.getInstance().getNext().getTrackId());
        assertEquals(2, PlayQueueFactory.getInstance().getPrevious().getTrackId());

        assertEquals(RepeatMode.NONE, PlayQueueFactory.getInstance().cycleRepeat());
        PlayQueueFactory.getInstance().setPosition(0);
        assertFalse(PlayQueueFactory.getInstance().hasPrevious());
        // The repeat mode is persisted by its enum name under repeat_mode.
        assertEquals("NONE", SecurePreferences.getInstance().getString("repeat_mode", null));
    }

    @Test
    public void shuffleKeepsTheCurrentTrackAndThoseBeforeItInPlace() {
        // Twelve tracks with the current one at index 1: shuffling keeps indexes 0 and 1, and the
        // rest, once sorted, are still 3 to 12.
        queueLast(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
        PlayQueueFactory.getInstance().setPosition(1);
        assertTrue(PlayQueueFactory.getInstance().toggleShuffle());
        List<Integer> ids = ids();
        assertEquals(Arrays.asList(1, 2), ids.subList(0, 2));
        List<Integer> rest = new ArrayList<>(ids.subList(2, ids.size()));
        Collections.sort(rest);
        assertEquals(Arrays.asList(3, 4, 5, 6, 7, 8, 9, 10, 11, 12), rest);
        assertTrue(SecurePreferences.getInstance().getBoolean("shuffle_mode", false));
        // Switching shuffle off returns false and leaves the shuffled order in place; the saved
        // ids still equal the live ones.
        assertFalse(PlayQueueFactory.getInstance().toggleShuffle());
        assertEquals(ids, ids());
    }

    /**
     * Wraps a Retrofit HTTP error whose 403 JSON body carries the given sub-status, converted by
     * Jackson into the RestError that checkStream inspects.
     */
    private static RestError error(int subStatus) {
        String body = "{\"status\":403,\"subStatus\":" + subStatus + ",\"userMessage\":\"x\"}";
        Response response = new Response("http://localhost/v1/tracks/1/streamUrl", 403, "error",
                Collections.<Header>emptyList(), new TypedByteArray("application/json", body.getBytes()));
        return new RestError(RetrofitError.httpError("http://localhost/v1/tracks/1/streamUrl", response,
                new JacksonConverter(new ObjectMapper()), RestError.class));
    }

    @Test
    public void checkStreamTellsEachStreamAnswerApart() throws Exception {
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        Method checkStream = MusicService.class.getDeclaredMethod("checkStream", StreamUrl.class, Track.class);
        checkStream.setAccessible(true);
        // Each sub-status paired with the broadcast action it must produce; 4001 and 5001 to 5003
        // all map to the same not-allowed action.
        Object[][] cases = {
                {4005, MusicService.ACTION_STREAMING_TRACK_NOT_READY},
                {4006, MusicService.ACTION_STREAMING_PRIVILEGES_LOST},
                {4001, MusicService.ACTION_STREAMING_NOT_ALLOWED},
                {5001, MusicService.ACTION_STREAMING_NOT_ALLOWED},
                {5002, MusicService.ACTION_STREAMING_NOT_ALLOWED},
                {5003, MusicService.ACTION_STREAMING_NOT_ALLOWED},
        };
        for (Object[] c : cases) {
            // Broadcasts are cleared per case, so the last intent sent belongs to this sub-status;
            // each error makes checkStream return false.
            shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
            assertFalse((Boolean) checkStream.invoke(service, new StreamUrl(error((Integer) c[0])), track(1)));
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            assertEquals("sub-status " + c[0], c[1], sent.get(sent.size() - 1).getAction());
        }
        // A stream URL taken from the cache passes the check and sends no broadcast at all.
        StreamUrl ok = StreamUrl.createFromCache(1, SoundQuality.HIGH, "http://127.0.0.1/a.wav");
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        assertTrue((Boolean) checkStream.invoke(service, ok, track(1)));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void streamingQualityFollowsTheNetworkAndOfflineItsOwnSetting() {
        // Qualities are stored as enum ordinals; the Wi-Fi choice lives under streaming_quality,
        // the mobile one under its own key, and offline under a third key.
        SecurePreferences.getInstance().putInt("streaming_quality", SoundQuality.LOSSLESS.ordinal())
                .putInt("streaming_quality_mobile", SoundQuality.LOW.ordinal())
                .putInt("offline_quality", SoundQuality.HIGH.ordinal()).apply();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // On Wi-Fi the streaming quality is the LOSSLESS setting; on mobile it becomes LOW, while
        // the per-network getters and the offline one keep returning their own settings.
        assertEquals(SoundQuality.LOSSLESS, Utils.getSoundQualityForStreaming());
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(SoundQuality.LOW, Utils.getSoundQualityForStreaming());
        assertEquals(SoundQuality.LOW, Utils.getSoundQualityForStreamingMobile());
        assertEquals(SoundQuality.LOSSLESS, Utils.getSoundQualityForStreamingWifi());
        assertEquals(SoundQuality.HIGH, Utils.getSoundQualityForOffline());
    }
}
