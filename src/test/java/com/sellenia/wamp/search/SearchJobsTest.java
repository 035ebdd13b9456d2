/*
 * Drives search from the app's start, logged in, on Robolectric. A query is typed, its suggestions
 * are read and it is submitted, then each results tab is checked, a track is played and an album
 * is opened. The history is then kept across picks and queries until it is cleared. The AppRun
 * rule runs the app, and SearchSteps carries out the screen actions against the same run.
 * Assertions read both what the screen shows and what is stored: SearchHistoryDao for the history,
 * and the playQueueTracks table for the queue.
 */
package com.sellenia.wamp.search;

import android.content.Intent;

import com.sellenia.wamp.AlbumFragmentActivity;
import com.sellenia.wamp.AppRun;
import com.sellenia.wamp.R;
import com.sellenia.wamp.SearchFragmentActivity;
import com.sellenia.wamp.database.DatabaseHelper;
import com.sellenia.wamp.database.dao.SearchHistoryDao;
import com.sellenia.wamp.enums.SearchType;
import com.sellenia.wamp.model.SearchHistoryItem;
import com.sellenia.wamp.player.MusicService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static com.sellenia.wamp.AppRun.tap;
import static com.sellenia.wamp.AppRun.texts;
import static com.sellenia.wamp.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * J33 (jobs.md) from the app's start, logged in, against the replacement server's catalogue: what
 * the search screen shows, and what the device then holds (search history, play queue).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchJobsTest {

    @Rule
    public final AppRun run = new AppRun();

    /**
     * The steps are built in a field initializer, before the rule runs. They only keep the run, so
     * they act on whatever app the rule has started by the time a test calls them.
     */
    private final SearchSteps steps = new SearchSteps(run);

    @Test
    public void j33TypeSeeSuggestionsSubmitSeeEachTabThenPlayAndOpenResults() {
        SearchFragmentActivity search = steps.openSearch(steps.logInToHome("alice", "alice-password"));

        // The server lists "Nordic Chill" first (its title starts with the query); the app groups
        // artists, albums, playlists, tracks. Albums and tracks carry their artist below.
        assertEquals(Arrays.asList("Kari Nordmann", "Quiet Rooms", "Kari Nordmann", "Blocked Tapes", "Kari Nordmann",
                "Nordic Chill", "Quiet Room", "Kari Nordmann", "Window", "Kari Nordmann", "Candle", "Kari Nordmann",
                "Window", "Kari Nordmann", "Blocked", "Kari Nordmann"), texts(SearchSteps.type(search, "nord")));

        SearchSteps.submit(search);
        SearchSteps.tab(search, "Artists", "Kari Nordmann");
        SearchSteps.tab(search, "Albums", "Quiet Rooms", "Kari Nordmann", "Blocked Tapes", "Kari Nordmann");
        // A playlist row shows its track count and, in brackets, its total length.
        SearchSteps.tab(search, "Playlists", "Nordic Chill", "5 tracks", "(16:38)");
        SearchSteps.tab(search, "Tracks", "Quiet Room", "Kari Nordmann - Quiet Rooms", "03:42",
                "Window", "Kari Nordmann - Quiet Rooms", "03:19", "Candle", "Kari Nordmann - Quiet Rooms", "03:04",
                "Window - Acoustic", "Kari Nordmann - Northern Hits", "03:00", "Blocked", "Kari Nordmann - Blocked Tapes", "02:30");
        // Index 0 is the newest entry: the query just submitted.
        SearchHistoryItem query = SearchHistoryDao.getSearchHistory(false).get(0);
        assertEquals(SearchType.QUERY, query.getSearchType());
        assertEquals("nord", query.getText());

        // A track plays: it alone fills the queue and the player is told to play its position.
        final ShadowApplication app = shadowOf(AppRun.app());
        // The empty loop drains the started-service intents left over from login. The wait below
        // then sees only intents caused by the tap.
        while (app.getNextStartedService() != null) {
            // what the login started before
        }
        tap(search.findViewById(R.id.viewPager), "Candle");
        final List<Intent> commands = new ArrayList<>();
        // Intents pile up in commands across polls. The wait ends when the latest one asks to play
        // a position, so that intent is the last in the list.
        waitFor("the player is told to play", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent command;
                while ((command = app.getNextStartedService()) != null) {
                    commands.add(command);
                }
                return !commands.isEmpty() && "com.sellenia.wamp.player.action.PLAY_POSITION".equals(commands.get(commands.size() - 1).getAction());
            }
        });
        Intent play = commands.get(commands.size() - 1);
        assertEquals(MusicService.class.getName(), play.getComponent().getClassName());
        // The default of -1 makes a missing extra fail. Position 0 follows from the tapped track
        // being alone in the queue.
        assertEquals(0, play.getIntExtra("com.sellenia.wamp.extra.PLAY_POSITION", -1));
        // The stored queue may lag behind the play command, so it is polled. "Candle" is expected
        // to be track 312.
        waitFor("the queue stored holds the track alone", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return queuedTrackIds().equals(Arrays.asList(312));
            }
        });

        // An album opens with its tracks from the server.
        SearchSteps.tab(search, "Albums", "Quiet Rooms", "Kari Nordmann", "Blocked Tapes", "Kari Nordmann");
        tap(search.findViewById(R.id.viewPager), "Quiet Rooms");
        AlbumFragmentActivity album = SearchSteps.show(run.followTo(AlbumFragmentActivity.class));
        assertEquals(204, album.getIntent().getIntExtra("albumId", 0));
        SearchSteps.waitForTexts(album, "Quiet Room", "Window", "Candle", "(c) 2013 Kari Nordmann");
    }

    @Test
    public void j33HistoryKeepsQueriesAndPickedSuggestionsUntilCleared() {
        SearchFragmentActivity search = steps.openSearch(steps.logInToHome("alice", "alice-password"));
        // With no texts given, an empty history is expected at the start.
        SearchSteps.waitForHistory(search);

        // A picked suggestion opens its item and goes into the history with its artist.
        tap(SearchSteps.type(search, "nord"), "Quiet Rooms");
        // Picking a suggestion opens the same album 204 that the results tab opens.
        AlbumFragmentActivity album = SearchSteps.show(run.followTo(AlbumFragmentActivity.class));
        assertEquals(204, album.getIntent().getIntExtra("albumId", 0));
        SearchSteps.waitForTexts(album, "Candle");

        search = steps.openSearch(album);
        SearchSteps.waitForHistory(search, "Quiet Rooms", "Kari Nordmann");

        // A submitted query goes on top; Back from the results shows the history again.
        SearchSteps.field(search).setText("fjord");
        SearchSteps.submit(search);
        SearchSteps.tab(search, "Artists", "The Fjord Band");
        // Back from the results returns to the history list.
        search.onBackPressed();
        SearchSteps.waitForHistory(search, "fjord", "Quiet Rooms", "Kari Nordmann");

        List<SearchHistoryItem> stored = SearchHistoryDao.getSearchHistory(false);
        // Only two entries are stored, the query and the picked album, newest first.
        assertEquals(2, stored.size());
        assertEquals(SearchType.QUERY, stored.get(0).getSearchType());
        assertEquals(SearchType.ALBUM, stored.get(1).getSearchType());
        // The stored id is the string "204", while the secondary id is the int 103.
        assertEquals("204", stored.get(1).getId());
        assertEquals(103, stored.get(1).getSecondaryId());

        // A query in the history runs again.
        tap(SearchSteps.historyList(search), "fjord");
        SearchSteps.tab(search, "Albums", "Harbour Lights", "The Fjord Band", "Boat Song", "The Fjord Band");
        assertEquals("fjord", SearchSteps.field(search).getText().toString());
        search.onBackPressed();
        // Running "fjord" again from the history adds no second entry: the list after Back is
        // unchanged.
        SearchSteps.waitForHistory(search, "fjord", "Quiet Rooms", "Kari Nordmann");

        // The overflow's "Clear search history" empties the list and the database.
        assertEquals(search.getString(R.string.clear_search_history),
                shadowOf(search).getOptionsMenu().findItem(R.id.action_clear_search_history).getTitle().toString());
        shadowOf(search).clickMenuItem(R.id.action_clear_search_history);
        SearchSteps.waitForHistory(search);
        // Once cleared, the DAO is expected to return null rather than an empty list.
        assertNull(SearchHistoryDao.getSearchHistory(false));
    }

    /**
     * Reads the queue straight from the database in position order, so the check is on what was
     * stored rather than on the app's objects in memory.
     */
    private static List<Integer> queuedTrackIds() {
        List<Integer> ids = new ArrayList<>();
        Cursor cursor = DatabaseHelper.getInstance().getReadableDatabase()
                .rawQuery("SELECT trackId FROM playQueueTracks ORDER BY position", null);
        while (cursor.moveToNext()) {
            ids.add(cursor.getInt(0));
        }
        cursor.close();
        return ids;
    }
}
