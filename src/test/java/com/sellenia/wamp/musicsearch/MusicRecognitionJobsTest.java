package com.sellenia.wamp.musicsearch;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioRecord;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.sellenia.wamp.AppRun;
import com.sellenia.wamp.HomeFragmentActivity;
import com.sellenia.wamp.MusicSearchFragmentActivity;
import com.sellenia.wamp.R;
import com.sellenia.wamp.collection.CollectionSteps;
import com.sellenia.wamp.database.dao.MusicSearchHistoryDao;
import com.sellenia.wamp.enums.DrawerListItem;
import com.sellenia.wamp.model.MusicSearchResult;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static com.sellenia.wamp.AppRun.screenTexts;
import static com.sellenia.wamp.AppRun.tap;
import static com.sellenia.wamp.AppRun.waitFor;
import static com.sellenia.wamp.collection.CollectionSteps.drawer;
import static com.sellenia.wamp.collection.CollectionSteps.waitForText;
import static com.sellenia.wamp.collection.CollectionSteps.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Music recognition (jobs.md J35) from the app's start, logged in, against the replacement
 * server. The microphone is the host's part: the test gives it the audio, a recording that starts
 * with an ID3v1.1 tag block naming the song (what the recognition stand-in recognises) or one
 * without.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MusicRecognitionJobsTest {

    @Rule
    public final AppRun run = new AppRun();

    @After
    public void quietMicrophone() {
        ShadowAudioRecord.clearSource();
    }

    /** From now on the microphone hears this audio, then silence; each recording from its start. */
    private static void microphoneHears(final byte[] audio) {
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(AudioRecord record) {
                return new ShadowAudioRecord.AudioRecordSource() {
                    private int heard;

                    @Override
                    public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                        for (int i = 0; i < size; i++, heard++) {
                            data[offset + i] = heard < audio.length ? audio[heard] : 0;
                        }
                        return size;
                    }
                };
            }
        });
    }

    /** A song's audio that starts with its ID3v1.1 tag block (title, artist, album, year, track). */
    private static byte[] song(String title, String artist, String album, String year, int track) {
        byte[] audio = new byte[128 + 4410];
        audio[0] = 'T';
        audio[1] = 'A';
        audio[2] = 'G';
        put(audio, 3, title);
        put(audio, 33, artist);
        put(audio, 63, album);
        put(audio, 93, year);
        audio[126] = (byte) track;
        for (int i = 128; i < audio.length; i++) {
            audio[i] = (byte) (i * 7);
        }
        return audio;
    }

    private static void put(byte[] audio, int offset, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, audio, offset, bytes.length);
    }

    private MusicSearchFragmentActivity openAudioSearch() {
        HomeFragmentActivity home = new CollectionSteps(run).logIn("alice");
        drawer(home, DrawerListItem.IXDAVAN_AUDIO_SEARCH);
        MusicSearchFragmentActivity search = run.followTo(MusicSearchFragmentActivity.class);
        waitForText(search, search.getString(R.string.music_search_touch_microphone_to_start));
        return search;
    }

    private static ViewPager pager(MusicSearchFragmentActivity search) {
        return (ViewPager) search.findViewById(R.id.viewPager);
    }

    /**
     * The app turns to the History page; the page turn runs to its end as the display draws it
     * (the clock moves on past the turn, and one frame is drawn).
     */
    private static void historyPageComesUp(final MusicSearchFragmentActivity search) {
        waitFor("the History page is turned to", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pager(search).getCurrentItem() == 1;
            }
        });
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View decor = search.getWindow().getDecorView();
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
        AppRun.settle();
    }

    /** Back on the Listen page, a tap on the microphone; the page says it listens. */
    private static void listen(MusicSearchFragmentActivity search) {
        pager(search).setCurrentItem(0, false);
        View microphone = search.findViewById(R.id.musicSearchProgressButton);
        microphone.performClick();
        assertTrue(screenTexts(search).contains(search.getString(R.string.music_search_listening)));
    }

    @Test
    public void aSongHeardIsFoundInTheCatalogueShownWithItsActionsAndKeptInTheHistory() {
        MusicSearchFragmentActivity search = openAudioSearch();

        microphoneHears(song("Window", "Kari Nordmann", "Quiet Rooms", "2013", 2));
        listen(search);
        historyPageComesUp(search);
        waitForText(search, "Window");

        microphoneHears(song("Sea Breeze", "The Fjord Band", "Harbour Lights", "2015", 2));
        listen(search);
        historyPageComesUp(search);
        waitForText(search, "Sea Breeze");
        // The newest match heads the history page with its actions; the earlier one is listed below.
        waitForText(search, "The Fjord Band");
        assertTrue(screenTexts(search).contains("Harbour Lights"));
        waitForText(search, "Kari Nordmann - Quiet Rooms");
        for (int action : new int[]{R.string.favorite, R.string.show_album, R.string.share,
                R.string.show_artist, R.string.add_to_playlist}) {
            assertTrue(screenTexts(search).contains(search.getString(action)));
        }

        List<MusicSearchResult> history = MusicSearchHistoryDao.getMusicSearchResults();
        assertEquals(2, history.size());
        assertEquals(306, history.get(0).getTrackId());
        assertEquals(311, history.get(1).getTrackId());

        tap(search.getWindow().getDecorView(), search.getString(R.string.favorite));
        waitForToast(search.getString(R.string.added_to_favorites));
        assertTrue(run.server.store().user("alice").favoriteTracks.containsKey(306));
    }

    @Test
    public void aRecordingThatMatchesNothingSaysSoAndLeavesTheHistoryEmpty() {
        MusicSearchFragmentActivity search = openAudioSearch();

        microphoneHears(new byte[]{1, 2, 3, 4});
        listen(search);
        waitForText(search, search.getString(R.string.music_search_no_result));
        assertEquals(0, pager(search).getCurrentItem());

        assertNull(MusicSearchHistoryDao.getMusicSearchResults());
        pager(search).setCurrentItem(1, false);
        waitForText(search, search.getString(R.string.music_search_no_history_touch_to_start));
    }
}
