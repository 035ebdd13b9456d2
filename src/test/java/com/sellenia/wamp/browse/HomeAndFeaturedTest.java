/*
 * Checks the home screen's "new" lists, its promotion banners and the featured "more" screens,
 * each test starting from a login through BrowseSteps. Screens are reached by tapping and taken
 * from the AppRun rule with followTo. Banner taps that start services instead of screens are
 * checked through Robolectric's record of started services, which is emptied first so that only
 * the tap's own intents remain. The paging test edits the replacement server's store before
 * logging in, so the app loads the altered data. It then finds the list on screen through list()
 * and collect(), which walk the view tree.
 */
package com.sellenia.wamp.browse;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.sellenia.wamp.AlbumFragmentActivity;
import com.sellenia.wamp.AppRun;
import com.sellenia.wamp.ArtistFragmentActivity;
import com.sellenia.wamp.BrowserFragmentActivity;
import com.sellenia.wamp.FeaturedAlbumsFragmentActivity;
import com.sellenia.wamp.FeaturedPlaylistsFragmentActivity;
import com.sellenia.wamp.FeaturedTracksFragmentActivity;
import com.sellenia.wamp.FeaturedVideosFragmentActivity;
import com.sellenia.wamp.HomeFragmentActivity;
import com.sellenia.wamp.PlaylistFragmentActivity;
import com.sellenia.wamp.R;
import com.sellenia.wamp.VideoPlayerFragmentActivity;
import com.sellenia.wamp.factory.PlayQueueFactory;
import com.sellenia.wamp.model.Track;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import replacement.Store;

import static com.sellenia.wamp.AppRun.app;
import static com.sellenia.wamp.AppRun.waitFor;
import static com.sellenia.wamp.browse.BrowseSteps.allTexts;
import static com.sellenia.wamp.browse.BrowseSteps.back;
import static com.sellenia.wamp.browse.BrowseSteps.logInToHome;
import static com.sellenia.wamp.browse.BrowseSteps.tapPromotion;
import static com.sellenia.wamp.browse.BrowseSteps.waitForTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * J17 Home, J18 the promotion banners, J19 the featured "more" lists, from the start, logged in as
 * alice, against the replacement server's data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeAndFeaturedTest {

    /**
     * The rule gives each test the running app and its replacement server, whose store the paging
     * test edits before login.
     */
    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void j17HomeShowsThePromotionsAndTheNewPlaylistsAlbumsAndTracks() {
        HomeFragmentActivity home = logInToHome(run);

        // The server's "new" lists: 2 playlists, 4 albums, 4 tracks; promotions for a premium user.
        waitForTexts(home, "What's new", "Polar Night", "The new album",
                "New This Week", "3 tracks", "Party Starter", "5 tracks",
                "Arctic Beats", "Boat Song", "Northern Hits", "Coming Soon",
                "Arctic Beat", "Boat Song - Radio Edit", "Window - Acoustic", "Harbour Lights");
        List<String> texts = allTexts(home);
        // Nordic Chill is only in the recommended category, and "Go HiFi" is a banner for basic
        // users, so neither may show on this premium user's home.
        assertFalse("recommended only", texts.contains("Nordic Chill"));
        assertFalse("for basic users only", texts.contains("Go HiFi"));
    }

    @Test
    public void j18EachPromotionBannerOpensItsElement() {
        HomeFragmentActivity home = logInToHome(run);
        // The first banner's title is awaited so the banner list is loaded before any tap.
        waitForTexts(home, "Polar Night");

        tapPromotion(home, "Polar Night");
        AlbumFragmentActivity album = run.followTo(AlbumFragmentActivity.class);
        waitForTexts(album, "Polar Night", "Northern Lights Orchestra", "Aurora");
        // Each next banner is tapped on the home activity returned by back(), the screen that is
        // current again.
        home = back(run, album, HomeFragmentActivity.class);

        tapPromotion(home, "Kari Nordmann");
        ArtistFragmentActivity artist = run.followTo(ArtistFragmentActivity.class);
        waitForTexts(artist, "Kari Nordmann", "Quiet Rooms");
        home = back(run, artist, HomeFragmentActivity.class);

        tapPromotion(home, "Nordic Chill");
        PlaylistFragmentActivity playlist = run.followTo(PlaylistFragmentActivity.class);
        waitForTexts(playlist, "Nordic Chill", "Snowfall");
        home = back(run, playlist, HomeFragmentActivity.class);

        tapPromotion(home, "Live video");
        VideoPlayerFragmentActivity video = run.followTo(VideoPlayerFragmentActivity.class);
        waitForTexts(video, "Harbour Lights (Live)", "The Fjord Band");
        home = back(run, video, HomeFragmentActivity.class);

        // A track banner plays the track: the queue holds it alone and the player is told to play it.
        while (shadowOf(app()).getNextStartedService() != null) {
            // earlier commands
        }
        // The started-service record was emptied just before, so the next service intent read
        // after this tap is the one the tap sent.
        tapPromotion(home, "Hear the single");
        // The queue is polled because it is filled after the tap returns; waitFor fails the test
        // if it never holds the track.
        waitFor("the queue holds Aurora", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<? extends Track> queue = PlayQueueFactory.getInstance().getAll();
                // Both size and id are checked: track 301 among others, or some other single
                // track, does not count.
                return queue.size() == 1 && queue.get(0).getTrackId() == 301;
            }
        });
        Intent play = shadowOf(app()).getNextStartedService();
        // The PLAY_POSITION action with position 0 points the player at the queue's only entry.
        // The default -1 makes a missing extra fail the check instead of passing as 0.
        assertEquals("com.sellenia.wamp.player.action.PLAY_POSITION", play.getAction());
        assertEquals(0, play.getIntExtra("com.sellenia.wamp.extra.PLAY_POSITION", -1));
    }

    @Test
    public void j18AnExternalBannerOfABasicUserOpensTheBrowser() {
        // Logging in as the basic user "bob" brings the external "Go HiFi" banner, which the
        // premium home leaves out.
        HomeFragmentActivity home = logInToHome(run, "bob");
        waitForTexts(home, "Go HiFi", "Lossless sound");
        tapPromotion(home, "Go HiFi");
        BrowserFragmentActivity browser = run.followTo(BrowserFragmentActivity.class);
        // An external banner opens the in-app browser and passes the banner's address in the
        // browser_url extra, rather than starting another app.
        assertEquals("http://offers.example/hifi", browser.getIntent().getStringExtra("browser_url"));
    }

    /** The list of the shown tab with the most rows. */
    private static AbsListView list(View view) {
        // The visible list with the most rows wins. Pager pages off screen fail
        // getGlobalVisibleRect and are skipped, and on a tie the first list in tree order stays.
        // When no list is visible, the result is null.
        AbsListView best = null;
        List<View> all = new ArrayList<>();
        collect(view, all);
        for (View v : all) {
            if (v instanceof AbsListView && v.getGlobalVisibleRect(new android.graphics.Rect())
                    && (best == null || ((AbsListView) v).getCount() > best.getCount())) {
                best = (AbsListView) v;
            }
        }
        return best;
    }

    /**
     * Walks the tree in pre-order: a group is added before its children, so the result holds every
     * view, root first.
     */
    private static void collect(View view, List<View> all) {
        all.add(view);
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), all);
            }
        }
    }

    @Test
    public void j19TheFeaturedListsHaveOneTabPerCategoryAndPageOnScrolling() {
        // The server's top list is longer than a page (20).
        Store.Category top = null;
        // Looks for the featured category whose path is top; if several match, the last one is
        // kept.
        for (Store.Category category : run.server.store().categories) {
            if ("featured".equals(category.type) && "top".equals(category.path)) {
                top = category;
            }
        }
        // The top list becomes 301..318 and then 301..312, which is 18 + 12 = 30 entries. That is
        // a first page of 20 and one more page of 10; the repeated ids make the list longer than
        // the tracks the store holds.
        top.tracks.clear();
        for (int id = 301; id <= 318; id++) {
            top.tracks.add(id);
        }
        for (int id = 301; id <= 312; id++) {
            top.tracks.add(id);
        }

        HomeFragmentActivity home = logInToHome(run);
        waitForTexts(home, "Arctic Beat");

        // Albums: a tab per category holding albums.
        home.findViewById(R.id.albumsTitle).performClick();
        FeaturedAlbumsFragmentActivity albums = run.followTo(FeaturedAlbumsFragmentActivity.class);
        // Each category holding albums shows as a tab title, so all four titles are awaited along
        // with album names.
        waitForTexts(albums, "Albums", "New", "Recommended", "Top", "Local", "Arctic Beats", "Coming Soon");
        home = back(run, albums, HomeFragmentActivity.class);

        // Playlists and videos: categories without any are no tab.
        home.findViewById(R.id.playlistsTitle).performClick();
        FeaturedPlaylistsFragmentActivity playlists = run.followTo(FeaturedPlaylistsFragmentActivity.class);
        waitForTexts(playlists, "New", "Recommended", "Top", "New This Week", "Party Starter");
        // No Local category holds playlists, so Local must not appear as a tab here.
        assertFalse(allTexts(playlists).contains("Local"));
        home = back(run, playlists, HomeFragmentActivity.class);

        home.findViewById(R.id.videosTitle).performClick();
        FeaturedVideosFragmentActivity videos = run.followTo(FeaturedVideosFragmentActivity.class);
        waitForTexts(videos, "New", "Recommended", "Local", "Aurora (Official Video)", "Harbour Lights (Live)");
        // Top holds no videos, so it has no tab, while Local, which has videos, does.
        assertFalse(allTexts(videos).contains("Top"));
        home = back(run, videos, HomeFragmentActivity.class);

        // Tracks: the Top tab shows a page of 20, scrolling to its end brings the next 10.
        home.findViewById(R.id.tracksTitle).performClick();
        final FeaturedTracksFragmentActivity tracks = run.followTo(FeaturedTracksFragmentActivity.class);
        waitForTexts(tracks, "New", "Recommended", "Top", "Local", "Arctic Beat");
        // Swiped to the third tab, Top.
        ((ViewPager) tracks.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        // The pager is set straight to position 2, the Top tab, without animation, and settle()
        // runs the pending work so the tab's list can load.
        AppRun.settle();
        waitFor("the top tab shows its first page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AbsListView list = list(tracks.getWindow().getDecorView());
                // Requiring row 0 to be track 301 ties the found list to the rebuilt top list
                // rather than to another tab's list.
                return list != null && list.getCount() >= 20 && ((Track) list.getItemAtPosition(0)).getTrackId() == 301;
            }
        });
        final AbsListView list = list(tracks.getWindow().getDecorView());
        assertEquals("Aurora", ((Track) list.getItemAtPosition(0)).getTitle());
        // The count comes from the adapter inside the PagingAdapter, which holds the rows loaded
        // so far: 20 after the first page.
        assertEquals(20, ((com.sellenia.wamp.adapter.PagingAdapter) list.getAdapter()).getAdapter().getCount());
        // Selecting row 19, the last loaded one, scrolls to the list's end, which is what asks for
        // the next page.
        list.setSelection(19);
        waitFor("the next page is added", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // settle() runs inside the poll so the page request and its answer are processed
                // between checks.
                AppRun.settle();
                ListAdapter adapter = list.getAdapter();
                return ((com.sellenia.wamp.adapter.PagingAdapter) adapter).getAdapter().getCount() == 30;
            }
        });
        // Position 29 is the 30th entry, the 12th of the second run, which is id 312, titled
        // Candle.
        assertEquals("Candle", ((Track) list.getItemAtPosition(29)).getTitle());
    }
}
