/*
 * Follows a playlist from the moods screen to its page, from its description link into the in-app
 * browser, and from the featured videos into the video player. openNordicChill() walks through
 * login, the Playlists drawer entry, the Relax mood and the playlist tap, and returns the playlist
 * activity the later steps act on. Results are read from the screen and from the app's stored
 * playlist tracks. They are also read from Robolectric's shadows of the WebView and VideoView and
 * from the services and activities the app started. Those records are drained or searched so that
 * only a step's own intents are read.
 */
package com.sellenia.wamp.browse;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.sellenia.wamp.AppRun;
import com.sellenia.wamp.BrowserFragmentActivity;
import com.sellenia.wamp.FeaturedVideosFragmentActivity;
import com.sellenia.wamp.HomeFragmentActivity;
import com.sellenia.wamp.MoodFragmentActivity;
import com.sellenia.wamp.MoodsFragmentActivity;
import com.sellenia.wamp.PlaylistFragmentActivity;
import com.sellenia.wamp.R;
import com.sellenia.wamp.VideoPlayerFragmentActivity;
import com.sellenia.wamp.database.dao.PlaylistTracksDao;
import com.sellenia.wamp.enums.MusicServiceState;
import com.sellenia.wamp.enums.VideoQuality;
import com.sellenia.wamp.factory.MusicFactory;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.player.MusicService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.sellenia.wamp.AppRun.app;
import static com.sellenia.wamp.AppRun.waitFor;
import static com.sellenia.wamp.AppRun.waitForDialog;
import static com.sellenia.wamp.browse.BrowseSteps.allTexts;
import static com.sellenia.wamp.browse.BrowseSteps.back;
import static com.sellenia.wamp.browse.BrowseSteps.find;
import static com.sellenia.wamp.browse.BrowseSteps.logInToHome;
import static com.sellenia.wamp.browse.BrowseSteps.openFromDrawer;
import static com.sellenia.wamp.browse.BrowseSteps.tapIn;
import static com.sellenia.wamp.browse.BrowseSteps.tapText;
import static com.sellenia.wamp.browse.BrowseSteps.waitForTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J55 a playlist page, J31 the in-app browser it links to, J30 a music video, from the start,
 * logged in as alice, against the replacement server's data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlaylistVideoBrowserTest {

    /**
     * The playlist's id in the replacement server's store, used to read both the app's stored
     * track list and the server's copy of it.
     */
    private static final String NORDIC_CHILL = "e0000000-0000-4000-8000-000000000501";

    @Rule
    public final AppRun run = new AppRun();

    /**
     * Each step waits for the text it will tap, since each screen fills its list after it opens.
     */
    private PlaylistFragmentActivity openNordicChill() {
        HomeFragmentActivity home = logInToHome(run);
        openFromDrawer(home, "Playlists");
        MoodsFragmentActivity moods = run.followTo(MoodsFragmentActivity.class);
        waitForTexts(moods, "Relax");
        tapText(moods, "Relax");
        MoodFragmentActivity relax = run.followTo(MoodFragmentActivity.class);
        waitForTexts(relax, "Nordic Chill");
        tapText(relax, "Nordic Chill");
        return run.followTo(PlaylistFragmentActivity.class);
    }

    private static ClickableSpan linkIn(TextView view, String linkText) {
        // The cast assumes the description's text carries spans; plain text would fail here with a
        // ClassCastException.
        Spanned spanned = (Spanned) view.getText();
        for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
            // A span matches only when the text it covers equals linkText exactly, so "blog" would
            // not find "the blog".
            if (spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)).toString().equals(linkText)) {
                return span;
            }
        }
        // With no matching span the test fails, and the message carries the whole text so the
        // links actually present can be seen.
        throw new AssertionError("no link \"" + linkText + "\" in " + spanned);
    }

    @Test
    public void j55APlaylistPageShowsHeaderTracksAndDescriptionAndStoresTheList() {
        PlaylistFragmentActivity playlist = openNordicChill();
        waitForTexts(playlist, "Nordic Chill", "Tracks", "Description",
                "Aurora", "Snowfall", "Quiet Room", "Window", "Sea Breeze", "Kari Nordmann - Quiet Rooms");

        // The stored copy holds the server's track list, in order.
        waitFor("the playlist's tracks are stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<Track> stored = PlaylistTracksDao.getPlaylistTracks(NORDIC_CHILL);
                // Polls for 5 stored tracks, the playlist's length, since the page can show before
                // the list is stored.
                return stored != null && stored.size() == 5;
            }
        });
        List<Integer> ids = new ArrayList<>();
        // The stored ids are compared in order with the server's list, so a copy in another order
        // fails.
        for (Track track : PlaylistTracksDao.getPlaylistTracks(NORDIC_CHILL)) {
            ids.add(track.getTrackId());
        }
        assertEquals(run.server.store().playlist(NORDIC_CHILL).trackIds, ids);

        // The description, its link a tap target (J31 follows it).
        tapText(playlist, "Description");
        waitForTexts(playlist, "Calm songs from the north. More at the blog.");
        TextView description = (TextView) find(playlist.getWindow().getDecorView(), "Calm songs from the north. More at the blog.");
        // Finding the link is the check itself: linkIn throws when the description has no "the
        // blog" span.
        linkIn(description, "the blog");
    }

    private static void pressBack(android.app.Activity activity) {
        // A down and an up event make one full press, since a key handler may act on either.
        // settle() then runs whatever the press queued.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppRun.settle();
    }

    @Test
    public void j31TheBrowserLoadsThePageAndBackWalksItsHistoryBeforeLeaving() {
        PlaylistFragmentActivity playlist = openNordicChill();
        waitForTexts(playlist, "Description");
        tapText(playlist, "Description");
        waitForTexts(playlist, "Calm songs from the north. More at the blog.");
        TextView description = (TextView) find(playlist.getWindow().getDecorView(), "Calm songs from the north. More at the blog.");
        // Calling onClick on the span runs the link's action directly, as a tap on that text
        // would.
        linkIn(description, "the blog").onClick(description);
        BrowserFragmentActivity browser = run.followTo(BrowserFragmentActivity.class);
        WebView web = (WebView) browser.findViewById(R.id.webView);
        // The shadow records the last URL passed to loadUrl, which shows the browser opened the
        // link's page.
        assertEquals("http://blog.example/chill", shadowOf(web).getLastLoadedUrl());
        // The shadow's history is filled in by hand so that back has an earlier entry to return
        // to.
        shadowOf(web).pushEntryToHistory("http://blog.example/chill");

        // A web link followed in the page stays in the browser; another scheme goes to the system.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://blog.example/chill/2"));
        // Returning false for an http link leaves it to the WebView, so the test loads it and
        // records it in history as the page itself would.
        web.loadUrl("http://blog.example/chill/2");
        shadowOf(web).pushEntryToHistory("http://blog.example/chill/2");
        // For a mailto link the client returns true and hands the address to the system; the next
        // started activity is then an ACTION_SENDTO.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:chill@blog.example"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app()).getNextStartedActivity().getAction());

        // Back: the previous page; back again: the playlist.
        pressBack(browser);
        // The first back returns to the earlier page and leaves the browser open.
        assertEquals("http://blog.example/chill", web.getUrl());
        assertFalse(browser.isFinishing());
        pressBack(browser);
        // The second back finds no earlier page, so it closes the browser and the playlist is
        // current again.
        waitForTexts(run.followTo(PlaylistFragmentActivity.class), "Nordic Chill");
    }

    @Test
    public void j30AVideoPlaysAtAChosenQualityAndPausesTheMusicTillItCloses() {
        HomeFragmentActivity home = logInToHome(run);
        waitForTexts(home, "Videos");
        home.findViewById(R.id.videosTitle).performClick();
        FeaturedVideosFragmentActivity videos = run.followTo(FeaturedVideosFragmentActivity.class);
        waitForTexts(videos, "Aurora (Official Video)");

        // Music is playing (the service reports so) when the video opens.
        MusicFactory.getAudioPlayer().setState(MusicServiceState.PLAYING);
        // The PLAYING state, set before the video opens, is what makes the player ask the service
        // to pause. Draining the started-service record leaves only intents sent after the tap.
        while (shadowOf(app()).getNextStartedService() != null) {
            // earlier commands
        }
        tapText(videos, "Aurora (Official Video)");
        final VideoPlayerFragmentActivity video = run.followTo(VideoPlayerFragmentActivity.class);
        waitForTexts(video, "Aurora (Official Video)", "Northern Lights Orchestra");
        // The VideoView's shadow keeps the path handed to it, so the test polls until the player
        // has set one.
        final VideoView view = (VideoView) video.findViewById(R.id.videoView);
        waitFor("the stream is set", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(view).getVideoPath() != null;
            }
        });
        String first = shadowOf(view).getVideoPath();
        // The stream is served from the replacement server's /audio/ path, so the path must start
        // with the server's url.
        assertTrue(first, first.startsWith(run.server.url() + "/audio/"));
        // The first service started after the tap must be a PAUSE sent to MusicService.
        Intent pause = shadowOf(app()).getNextStartedService();
        assertEquals(MusicService.class.getName(), pause.getComponent().getClassName());
        assertEquals("com.sellenia.wamp.player.action.PAUSE", pause.getAction());
        // The state is set to PAUSED by hand, as the service would report after pausing, so
        // leaving the video later has music to resume.
        MusicFactory.getAudioPlayer().setState(MusicServiceState.PAUSED);

        // Quality: up to the video's highest (720p); the choice is kept and the stream reloads.
        video.findViewById(R.id.qualityButton).performClick();
        // The quality dialog is found by its 720p entry, the video's highest. 240p and 480p are
        // offered, and 1080p, above the video's top, is not.
        Dialog quality = waitForDialog("720p");
        List<String> texts = AppRun.texts(quality.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("240p") && texts.contains("480p"));
        assertFalse(texts.contains("1080p"));
        tapIn(quality.getWindow().getDecorView(), "240p");
        // The choice is written to preferences, so reading them back gives MP4_240P.
        assertEquals(VideoQuality.MP4_240P, VideoQuality.loadFromPreferences());
        // A final copy of the first path, so the anonymous poll below can read it.
        final String firstPath = first;
        waitFor("the stream reloads", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The stream counts as reloaded once the path differs from the first one.
                return !firstPath.equals(shadowOf(view).getVideoPath());
            }
        });

        // Leaving the video resumes the music.
        while (shadowOf(app()).getNextStartedService() != null) {
            // the pauses of the reload
        }
        // The reload may send further pause intents, which are drained first, so the next service
        // intent is the one that leaving the video sends.
        video.onBackPressed();
        run.followTo(FeaturedVideosFragmentActivity.class);
        Intent resume = shadowOf(app()).getNextStartedService();
        // TOGGLE_PLAYBACK, sent while the state is PAUSED, switches the music back on.
        assertEquals("com.sellenia.wamp.player.action.TOGGLE_PLAYBACK", resume.getAction());
        assertTrue(allTexts(run.current()).contains("Aurora (Official Video)"));
    }
}
