/*
 * Drives the app's playback screens under Robolectric and checks two results after each step: the
 * play queue held by PlayQueueFactory and the track MusicService reports as its current stream.
 * Each test logs in, reaches a page through NavigationFactory or by tapping, and polls with
 * playback.waitFor until the asynchronous work is done, then asserts. AppRun provides the app, the
 * replacement server's store and the tap and screen helpers, and PlaybackRun provides the playback
 * steps. Most private helpers forward to these. The rest use reflection to reach private listeners
 * and adapters, or walk view trees to find a shown text or the visible pager page.
 */
package com.sellenia.wamp.playback;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sellenia.wamp.AlbumFragmentActivity;
import com.sellenia.wamp.AppRun;
import com.sellenia.wamp.ArtistFragmentActivity;
import com.sellenia.wamp.GenreFragmentActivity;
import com.sellenia.wamp.GenresFragmentActivity;
import com.sellenia.wamp.HomeFragmentActivity;
import com.sellenia.wamp.NowPlayingFragmentActivity;
import com.sellenia.wamp.PlayQueueFragmentActivity;
import com.sellenia.wamp.PlaylistFragmentActivity;
import com.sellenia.wamp.R;
import com.sellenia.wamp.browse.BrowseSteps;
import com.sellenia.wamp.enums.MusicServiceState;
import com.sellenia.wamp.enums.RepeatMode;
import com.sellenia.wamp.factory.MusicFactory;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.factory.PlayQueueFactory;
import com.sellenia.wamp.fragment.upgrade.UpgradeFullscreenDialog;
import com.sellenia.wamp.model.PlayQueueTrack;
import com.sellenia.wamp.player.MusicService;
import com.sellenia.wamp.widgets.TouchInterceptor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static com.sellenia.wamp.AppRun.screenTexts;
import static com.sellenia.wamp.AppRun.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playback jobs (jobs.md J23, J29, J36-J40), each from the app's start, logged in through the
 * login form, against the replacement server's stream URLs and audio: what the screen shows and
 * what MusicService then plays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlaybackJobsTest {

    /**
     * JUnit builds a new test object for each test method, so each test gets a fresh AppRun and a
     * fresh PlaybackRun built on it.
     */
    private final AppRun run = new AppRun();
    private final PlaybackRun playback = new PlaybackRun(run);

    /**
     * The chain makes run the outer rule, so run is set up before playback and torn down after it.
     */
    @Rule
    public final RuleChain rules = RuleChain.outerRule(run).around(playback);

    // ---- steps and checks -----------------------------------------------------------------

    private HomeFragmentActivity logIn(String username) {
        return playback.logIn(username);
    }

    private void waitUntilPlaying(int trackId) {
        playback.waitUntilPlaying(trackId);
    }

    private void waitUntilShown(Activity activity, String text) {
        playback.waitUntilShown(activity, text);
    }

    private static List<Integer> queue() {
        return PlaybackRun.queue();
    }

    /** The queue from the playing track on. */
    private static List<Integer> upcoming() {
        // The queue is indexed from the position of the playing track. For example, with queue
        // [301, 302, 303, 304] and position 1, this returns [302, 303, 304]. A position outside
        // 0..size makes subList throw.
        List<Integer> ids = queue();
        return ids.subList(PlayQueueFactory.getInstance().getPosition(), ids.size());
    }

    private AlbumFragmentActivity openAlbum(Activity from, int albumId, String shows) {
        return playback.openAlbum(from, albumId, shows);
    }

    private AlbumFragmentActivity playAlbum201(Activity from) {
        return playback.playAlbum201(from);
    }

    private static View miniPlayer(Activity activity) {
        return PlaybackRun.miniPlayer(activity);
    }

    // ---- the jobs -------------------------------------------------------------------------

    @Test
    public void j36TapATrackToPlayToTheEndOfTheListAndUnplayableTracksAreGreyed() {
        HomeFragmentActivity home = logIn("alice");
        AlbumFragmentActivity album = openAlbum(home, 201, "Snowfall");
        // Tapping the second row of album 201 plays it and queues the album from there to its end.
        tap(album.getWindow().getDecorView(), "Snowfall");
        waitUntilPlaying(302);
        assertEquals(Arrays.asList(302, 303, 304), upcoming());
        assertTrue(screenTexts(album).contains("Snowfall"));

        AlbumFragmentActivity notReady = openAlbum(album, 206, "Not Yet");
        TextView title = findText(notReady.getWindow().getDecorView(), "Not Yet");
        // An unplayable row is drawn in the disabled text colour before it is tapped.
        assertEquals(notReady.getResources().getColor(R.color.main_text_disabled), title.getCurrentTextColor());
        tap(notReady.getWindow().getDecorView(), "Not Yet");
        // Only the first ten characters of the resource string are compared, so the toast may
        // differ after them. The resource must also be at least ten characters long, or substring
        // throws.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(
                notReady.getString(R.string.stream_privilege_track_not_ready).substring(0, 10)));
        // Letting the player run shows that the refused tap left the earlier track playing.
        playback.playFor(500);
        assertEquals(302, MusicService.getCurrentStream().getTrackId());

        AlbumFragmentActivity notAllowed = openAlbum(notReady, 208, "Blocked");
        title = findText(notAllowed.getWindow().getDecorView(), "Blocked");
        assertEquals(notAllowed.getResources().getColor(R.color.main_text_disabled), title.getCurrentTextColor());
        tap(notAllowed.getWindow().getDecorView(), "Blocked");
        assertEquals(notAllowed.getString(R.string.stream_privilege_track_not_allowed), ShadowToast.getTextOfLatestToast());
        playback.playFor(500);
        assertEquals(302, MusicService.getCurrentStream().getTrackId());
    }

    @Test
    public void j23PlayAnAlbumAndAPlaylistFromTheirPages() {
        HomeFragmentActivity home = logIn("alice");
        AlbumFragmentActivity album = playAlbum201(home);
        assertEquals(Arrays.asList(301, 302, 303, 304), upcoming());
        waitUntilShown(album, "Aurora");

        // Opens the playlist directly by its id rather than through taps.
        NavigationFactory.getInstance().showPlaylist("e0000000-0000-4000-8000-000000000501", album);
        final PlaylistFragmentActivity playlist = playback.followTo(PlaylistFragmentActivity.class);
        playback.waitFor("the playlist's play button shows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View button = playlist.findViewById(R.id.playButton);
                return button != null && button.isShown();
            }
        });
        playlist.findViewById(R.id.playButton).performClick();
        // The expected order comes from the server's own store, so the check follows whatever the
        // store holds for that playlist.
        List<Integer> tracks = run.server.store().playlist("e0000000-0000-4000-8000-000000000501").trackIds;
        waitUntilPlaying(tracks.get(0));
        // The whole playlist is queued in store order, and the first track plays.
        assertEquals(tracks, upcoming());
    }

    @Test
    public void j23PlayAGenreAndAnArtistsTopTracksFromTheirPages() {
        HomeFragmentActivity home = logIn("alice");
        NavigationFactory.getInstance().showGenres(home);
        GenresFragmentActivity genres = playback.followTo(GenresFragmentActivity.class);
        waitUntilShown(genres, "Pop");
        tap(genres.getWindow().getDecorView(), "Pop");
        final GenreFragmentActivity pop = playback.followTo(GenreFragmentActivity.class);
        playback.waitUntilShown(pop, R.id.playButton);
        // The button plays the tracks the page holds, once they came.
        playback.waitFor("the genre's tracks are loaded", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                for (android.support.v4.app.Fragment fragment : pop.getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof com.sellenia.wamp.fragment.EditorialTracksFragment) {
                        java.lang.reflect.Field adapter = com.sellenia.wamp.fragment.TracksFragment.class.getDeclaredField("mTracksAdapter");
                        adapter.setAccessible(true);
                        return !((android.widget.Adapter) adapter.get(fragment)).isEmpty();
                    }
                }
                return false;
            }
        });
        pop.findViewById(R.id.playButton).performClick();
        waitUntilPlaying(310);
        // The genre page's track order, starting with the first one.
        assertEquals(Arrays.asList(310, 308, 311), upcoming());

        NavigationFactory.getInstance().showArtist(103, pop);
        ArtistFragmentActivity artist = playback.followTo(ArtistFragmentActivity.class);
        playback.waitUntilShown(artist, R.id.playButton);
        artist.findViewById(R.id.playButton).performClick();
        // The top tracks are queued after the click returns, so the test waits for the last of
        // them, 317, to be in the queue before it checks the order.
        playback.waitFor("the top tracks are queued", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return queue().contains(317);
            }
        });
        waitUntilPlaying(310);
        assertEquals(Arrays.asList(310, 311, 312, 317), upcoming());
    }

    @Test
    public void j29ArtistRadioPlaysForPremiumAndBasicUsersGetTheUpgradeScreen() {
        HomeFragmentActivity home = logIn("alice");
        NavigationFactory.getInstance().showArtist(101, home);
        final ArtistFragmentActivity artist = playback.followTo(ArtistFragmentActivity.class);
        playback.waitFor("the radio button shows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View button = artist.findViewById(R.id.artistRadioButton);
                return button != null && button.isShown();
            }
        });
        artist.findViewById(R.id.artistRadioButton).performClick();
        playback.waitFor("the radio plays", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Radio tracks come from the server, so no fixed id is awaited. The test waits
                // only for the PLAYING state.
                return MusicFactory.getAudioPlayer().getState() == MusicServiceState.PLAYING;
            }
        });
        // The queue position points at the playing track, and the radio seeds more than one track.
        assertEquals(MusicService.getCurrentStream().getTrackId(), (int) upcoming().get(0));
        assertTrue(upcoming().size() > 1);
    }

    @Test
    public void j29TrackRadioFromATracksMenu() {
        HomeFragmentActivity home = logIn("alice");
        AlbumFragmentActivity album = openAlbum(home, 201, "Snowfall");
        // A long press on the row opens the track's menu, which holds the track radio entry.
        BrowseSteps.longPressRow(album, "Snowfall");
        android.app.Dialog menu = AppRun.waitForDialog(album.getString(R.string.track_radio));
        tap(menu.getWindow().getDecorView(), album.getString(R.string.track_radio));
        waitUntilPlaying(302);
        // The seed, the artist's other tracks, then those of similar artists.
        assertEquals(Arrays.asList(302, 301, 303, 304), upcoming().subList(0, 4));
        // Past the first four rows only membership is checked: every track of album 202 appears
        // somewhere after them.
        assertTrue(upcoming().containsAll(run.server.store().album(202).trackIds));
    }

    @Test
    public void j29BasicUsersGetTheUpgradeScreenForRadio() {
        HomeFragmentActivity home = logIn("bob");
        NavigationFactory.getInstance().showArtist(101, home);
        final ArtistFragmentActivity artist = playback.followTo(ArtistFragmentActivity.class);
        playback.waitFor("the radio button shows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View button = artist.findViewById(R.id.artistRadioButton);
                return button != null && button.isShown();
            }
        });
        artist.findViewById(R.id.artistRadioButton).performClick();
        // A short run gives the app time to react. A basic user gets the upgrade dialog under its
        // tag, and nothing is queued.
        playback.playFor(100);
        assertNotNull(artist.getSupportFragmentManager().findFragmentByTag(UpgradeFullscreenDialog.TAG));
        assertTrue(PlayQueueFactory.getInstance().isEmpty());
    }

    @Test
    public void j37MiniPlayerAndNowPlayingShowAndControlTheTrack() {
        HomeFragmentActivity home = logIn("alice");
        AlbumFragmentActivity album = playAlbum201(home);
        waitUntilShown(album, "Northern Lights Orchestra");

        // Mini player: next, then the track info opens Now Playing.
        miniPlayer(album).findViewById(R.id.nextButton).performClick();
        waitUntilPlaying(302);
        assertEquals(1, PlayQueueFactory.getInstance().getPosition());
        miniPlayer(album).findViewById(R.id.trackInfoContainer).performClick();
        final NowPlayingFragmentActivity nowPlaying = playback.followTo(NowPlayingFragmentActivity.class);
        // Waits until the text 03:07 is shown on Now Playing.
        waitUntilShown(nowPlaying, "03:07");
        // A tap on the artwork shows the overlay with the track, artist and album.
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) nowPlaying.findViewById(R.id.artworkViewPager);
        // The artwork tapped must be the one on the page currently shown, found by currentPage.
        currentPage(pager).findViewById(R.id.artwork).performClick();
        waitUntilShown(nowPlaying, "Snowfall");
        assertTrue(screenTexts(nowPlaying).containsAll(Arrays.asList("Northern Lights Orchestra", "Polar Night")));

        // Seek, pause and play again.
        SeekBar seekBar = (SeekBar) nowPlaying.findViewById(R.id.seekBar);
        // setProgress alone does not call onStopTrackingTouch. The listener is called directly so
        // the app acts on the seek as if a finger were lifted. The screen then shows 00:02.
        seekBar.setProgress(2000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        waitUntilShown(nowPlaying, "00:02");
        nowPlaying.findViewById(R.id.playPauseButton).performClick();
        playback.waitFor("playback pauses", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MusicFactory.getAudioPlayer().getState() == MusicServiceState.PAUSED;
            }
        });
        // While paused, 1.5 s of player time passes and the shown time stays at 00:02.
        playback.playFor(1500);
        assertTrue(screenTexts(nowPlaying).contains("00:02"));
        nowPlaying.findViewById(R.id.playPauseButton).performClick();
        waitUntilPlaying(302);

        // Repeat and shuffle in the overlay.
        nowPlaying.findViewById(R.id.repeatButton).performClick();
        assertEquals(RepeatMode.ALL, PlayQueueFactory.getInstance().getRepeat());
        assertEquals(nowPlaying.getString(R.string.repeat_all), nowPlaying.findViewById(R.id.repeatButton).getContentDescription());

        // The artwork pager: swiping to the first page plays that track.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // Moving the pager back to page 0 makes the app play that page's track, 301.
        pager.setCurrentItem(0);
        waitUntilPlaying(301);

        // The action Play queue.
        shadowOf(nowPlaying).clickMenuItem(R.id.action_play_queue);
        PlayQueueFragmentActivity queue = playback.followTo(PlayQueueFragmentActivity.class);
        waitUntilShown(queue, "Ice");
    }

    @Test
    public void j38PlayQueueScreenJumpsEditsAndEmpties() {
        HomeFragmentActivity home = logIn("alice");
        AlbumFragmentActivity album = playAlbum201(home);
        NavigationFactory.getInstance().showPlayQueue(album);
        final PlayQueueFragmentActivity queue = playback.followTo(PlayQueueFragmentActivity.class);
        // Waits until the queue screen lists the album's last track.
        waitUntilShown(queue, "Ice");

        // Jump.
        tap(queue.getWindow().getDecorView(), "Midnight Sun - Live");
        // The third row, 303, sits at position 2.
        waitUntilPlaying(303);
        assertEquals(2, PlayQueueFactory.getInstance().getPosition());

        // Edit mode: the list's drag drops the last track at the front, its remove button takes
        // the second one away.
        shadowOf(queue).clickMenuItem(R.id.action_enter_edit_mode);
        TouchInterceptor list = (TouchInterceptor) queue.findViewById(R.id.listView);
        ((TouchInterceptor.DropListener) listener(list, "dropListener")).drop(3, 0);
        ((TouchInterceptor.RemoveListener) listener(list, "removeListener")).remove(1);
        assertEquals(Arrays.asList(304, 302, 303), queue());
        // A short run lets the list redraw before its rows are read. 303 stays the playing track
        // through both edits.
        playback.playFor(100);
        assertEquals(Arrays.asList("Ice", "Snowfall", "Midnight Sun - Live"), titlesShown(list));
        assertEquals(303, MusicService.getCurrentStream().getTrackId());

        // Add the queue to a playlist.
        shadowOf(queue).clickMenuItem(R.id.action_exit_edit_mode);
        shadowOf(queue).clickMenuItem(R.id.action_add_to_playlist);
        android.app.Dialog dialog = AppRun.waitForDialog("Alice Workout");
        tap(dialog.getWindow().getDecorView(), "Alice Workout");
        // Holds the store's own list, so the check sees the server's later change to it.
        final List<Integer> workout = run.server.store().playlist("a1000000-0000-4000-8000-000000000512").trackIds;
        playback.waitFor("the playlist holds the queue", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The server thread changes the store, so the list is compared while holding the
                // store's lock. The playlist's two existing tracks, 313 and 314, are followed by
                // the edited queue.
                synchronized (run.server.store()) {
                    return workout.equals(Arrays.asList(313, 314, 304, 302, 303));
                }
            }
        });

        // Empty it: only the playing track stays.
        shadowOf(queue).clickMenuItem(R.id.action_empty_play_queue);
        playback.playFor(100);
        assertEquals(Arrays.asList(303), queue());
        assertEquals(Arrays.asList("Midnight Sun - Live"), titlesShown(list));
        assertEquals(303, MusicService.getCurrentStream().getTrackId());
    }

    /**
     * Reads a private field of TouchInterceptor by name. Any reflection failure becomes an
     * AssertionError, so the test fails instead of declaring a checked exception.
     */
    private static Object listener(TouchInterceptor list, String name) {
        try {
            java.lang.reflect.Field field = TouchInterceptor.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(list);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads only the rows the ListView has laid out as children, which are the visible ones. Each
     * row must have a trackTitle TextView.
     */
    private static List<String> titlesShown(android.widget.ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.trackTitle)).getText().toString());
        }
        return titles;
    }

    @Test
    public void j39QueueAnAlbumAsNextAndAnotherAsLast() {
        HomeFragmentActivity home = logIn("alice");
        AlbumFragmentActivity album = playAlbum201(home);
        AlbumFragmentActivity other = openAlbum(album, 203, "Boat Song");
        // Queue as next inserts the other album's tracks, 308 and 309, right after the playing
        // track at position 0. The queue then holds six tracks.
        shadowOf(other).clickMenuItem(R.id.action_queue_as_next);
        playback.waitFor("the album is queued", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return queue().size() == 6;
            }
        });
        assertEquals(Arrays.asList(301, 308, 309, 302, 303, 304), queue());
        assertEquals(other.getString(R.string.added_to_play_queue), ShadowToast.getTextOfLatestToast());
        assertEquals(301, MusicService.getCurrentStream().getTrackId());
        // Next now reaches the inserted album rather than 302.
        miniPlayer(other).findViewById(R.id.nextButton).performClick();
        waitUntilPlaying(308);

        AlbumFragmentActivity last = openAlbum(other, 204, "Candle");
        // Queue as last appends 310, 311 and 312 at the end, making nine tracks, and the track
        // playing stays 308.
        shadowOf(last).clickMenuItem(R.id.action_queue_as_last);
        playback.waitFor("the album is queued last", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return queue().size() == 9;
            }
        });
        assertEquals(Arrays.asList(301, 308, 309, 302, 303, 304, 310, 311, 312), queue());
        assertEquals(308, MusicService.getCurrentStream().getTrackId());
    }

    @Test
    public void j40ShuffleAndRepeatAreKeptAcrossAStart() {
        HomeFragmentActivity home = logIn("alice");
        AlbumFragmentActivity album = playAlbum201(home);
        View mini = miniPlayer(album);
        // Two presses step the repeat mode from its starting value through ALL to SINGLE, as j37's
        // single press shows.
        mini.findViewById(R.id.repeatButton).performClick();
        mini.findViewById(R.id.repeatButton).performClick();
        assertEquals(RepeatMode.SINGLE, PlayQueueFactory.getInstance().getRepeat());
        assertEquals(album.getString(R.string.repeat_single), mini.findViewById(R.id.repeatButton).getContentDescription());
        mini.findViewById(R.id.shuffleButton).performClick();
        assertEquals(album.getString(R.string.shuffle_on), mini.findViewById(R.id.shuffleButton).getContentDescription());
        // Turning shuffle on leaves the playing track at the front of the queue.
        assertEquals(301, (int) queue().get(0));

        // Repeat single: the track plays again when it ends.
        playback.playToTheEnd();
        waitUntilPlaying(301);
        assertEquals(0, PlayQueueFactory.getInstance().getPosition());

        // Restarts the app as a new start would. The queue, repeat mode and shuffle are then
        // checked as restored, with the count back to four tracks.
        playback.restart();
        run.start();
        HomeFragmentActivity again = run.followTo(HomeFragmentActivity.class);
        playback.waitFor("the queue is restored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PlayQueueFactory.getInstance().getCount() == 4;
            }
        });
        assertEquals(RepeatMode.SINGLE, PlayQueueFactory.getInstance().getRepeat());
        assertTrue(PlayQueueFactory.getInstance().isShuffle());
        assertEquals(again.getString(R.string.shuffle_on), miniPlayer(again).findViewById(R.id.shuffleButton).getContentDescription());
    }

    @Test
    public void j23TheStreamProxyClosesAFailedStreamAndEndsWithTheMusicService() throws Exception {
        HomeFragmentActivity home = logIn("alice");
        playAlbum201(home);
        // Reads the port of the local stream proxy, which the music service runs once playback has
        // started.
        int proxy = com.sellenia.wamp.player.MediaProxy.getPort();

        // The player asks the proxy for a stream whose host can't be reached: the proxy hangs up.
        java.net.ServerSocket gone = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        String url = "http://127.0.0.1:" + gone.getLocalPort() + "/stream/304.wav";
        gone.close();
        try (java.net.Socket player = new java.net.Socket("127.0.0.1", proxy)) {
            // A 3 s read timeout makes a proxy that neither answers nor closes fail the read with
            // a timeout instead of hanging the test.
            player.setSoTimeout(3000);
            // The proxy takes the track id and the URL-encoded upstream URL as query parameters of
            // a plain HTTP/1.1 GET.
            player.getOutputStream().write(("GET /?trackId=304&url=" + java.net.URLEncoder.encode(url, "UTF-8")
                    + " HTTP/1.1\r\nHost: 127.0.0.1:" + proxy + "\r\n\r\n").getBytes("UTF-8"));
            // -1 means the proxy closed the connection without sending a byte.
            assertEquals(-1, player.getInputStream().read());
        }

        // The stop key ends playback and the music service: the proxy no longer listens.
        PlaybackRun.deliver(new android.content.Intent(android.content.Intent.ACTION_MEDIA_BUTTON).putExtra(
                android.content.Intent.EXTRA_KEY_EVENT,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_MEDIA_STOP)));
        // After the stop key ends the music service, a new connection to the proxy's port must be
        // refused. The AssertionError thrown inside the try is not a ConnectException, so it is
        // not caught and the test fails.
        playback.waitUntilServiceEnds();
        try (java.net.Socket player = new java.net.Socket("127.0.0.1", proxy)) {
            throw new AssertionError("the proxy still listens on port " + proxy);
        } catch (java.net.ConnectException expected) {
            // refused
        }
    }

    /**
     * Pager children are not kept in page order, so the shown page is the child whose left edge
     * equals the pager's scroll. For example, at 360dp and xhdpi a page is 720 px wide, so item 1
     * scrolled to 720 selects the child with left 720. An AssertionError is thrown if no child
     * matches.
     */
    private static View currentPage(android.support.v4.view.ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shows");
    }

    /**
     * Searches the view tree depth first and returns the first TextView whose whole text equals
     * the given text and that is shown, meaning it and all its ancestors are visible. It returns
     * null if none matches.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
