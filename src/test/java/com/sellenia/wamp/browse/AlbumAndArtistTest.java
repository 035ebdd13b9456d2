/*
 * Drives the album and artist screens end to end in Robolectric, on a phone-sized screen unless a
 * test sets another. The AppRun rule starts the app against a local server whose store the tests
 * change or lock to shape the answers. Each test logs in through BrowseSteps and opens an album or
 * artist from Home's promotions. It then follows each screen the app starts with run.followTo.
 * Bounded waits poll the view tree or the store's records until the expected texts, requests or
 * dialogs appear.
 */
package com.sellenia.wamp.browse;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sellenia.wamp.AlbumFragmentActivity;
import com.sellenia.wamp.AppRun;
import com.sellenia.wamp.ArtistAlbumsFragmentActivity;
import com.sellenia.wamp.ArtistFragmentActivity;
import com.sellenia.wamp.ArtistSimilarArtistsFragmentActivity;
import com.sellenia.wamp.ArtistTracksFragmentActivity;
import com.sellenia.wamp.HomeFragmentActivity;
import com.sellenia.wamp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

import static com.sellenia.wamp.AppRun.app;
import static com.sellenia.wamp.AppRun.waitForDialog;
import static com.sellenia.wamp.browse.BrowseSteps.allTexts;
import static com.sellenia.wamp.browse.BrowseSteps.back;
import static com.sellenia.wamp.browse.BrowseSteps.find;
import static com.sellenia.wamp.browse.BrowseSteps.logInToHome;
import static com.sellenia.wamp.browse.BrowseSteps.longPressRow;
import static com.sellenia.wamp.browse.BrowseSteps.tapIn;
import static com.sellenia.wamp.browse.BrowseSteps.tapPromotion;
import static com.sellenia.wamp.browse.BrowseSteps.tapText;
import static com.sellenia.wamp.browse.BrowseSteps.waitForTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J22 an album page (phone and tablet), J47 track credits, J26 an artist page, J27 the artist's
 * "more" lists, from the start, logged in as alice, against the replacement server's data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AlbumAndArtistTest {

    /**
     * A new run for each test, which supplies the server with its store and the activity start,
     * follow, pause and resume calls.
     */
    @Rule
    public final AppRun run = new AppRun();

    /**
     * Logs in, waits for the banner so the carousel is filled, taps it, and returns the album
     * screen that opens.
     */
    private AlbumFragmentActivity openPolarNight() {
        HomeFragmentActivity home = logInToHome(run);
        BrowseSteps.waitForTexts(home, "Polar Night");
        tapPromotion(home, "Polar Night");
        return run.followTo(AlbumFragmentActivity.class);
    }

    /** The artwork of the album header that shows the info line (year - duration). */
    private static Drawable headerArtwork(AlbumFragmentActivity album, String info) {
        // Lets pending UI work finish before the tree is searched.
        AppRun.settle();
        View header = find(album.getWindow().getDecorView(), info);
        // Climbs from the info line's TextView until an ancestor holds the artwork view, so the
        // artwork returned belongs to that same header.
        while (header.findViewById(R.id.artwork) == null) {
            header = (View) header.getParent();
        }
        return ((ImageView) header.findViewById(R.id.artwork)).getDrawable();
    }

    @Test
    public void j22AnAlbumPageShowsItsHeaderVolumesDescriptionWithLinksAndOtherAlbums() {
        // Kari Nordmann has a second album.
        run.server.store().album(208).type = "ALBUMS";
        AlbumFragmentActivity album = openPolarNight();
        // Header, the three tab titles, both volume headings and tracks from each volume, all
        // required at once.
        waitForTexts(album, "Polar Night", "Northern Lights Orchestra", "2014 - 13:29",
                "Tracks", "Description", "Other albums",
                "Volume 1", "Aurora", "Snowfall", "Volume 2", "Midnight Sun - Live", "Ice");

        // The artwork comes from the replacement server, through the setting.
        AppRun.waitFor("the artwork is asked for", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The store records every image key it is asked for, so the artwork request shows
                // up here even before it is drawn.
                return run.server.store().imagesAsked.contains("c0c1-0201");
            }
        });

        // The description: the review, its in-text link opens the linked album.
        tapText(album, "Description");
        waitForTexts(album, "(c) 2014 Northern Records");
        TextView review = null;
        // find() needs the exact text, so the full review text is taken from allTexts by its
        // opening words and then looked up.
        for (String text : allTexts(album)) {
            if (text.startsWith("A cold and beautiful record.")) {
                review = (TextView) find(album.getWindow().getDecorView(), text);
            }
        }
        assertNotNull("the review is shown", review);
        assertTrue(review.getText().toString().contains("Hear also Quiet Rooms."));
        Spanned spanned = (Spanned) review.getText();
        ClickableSpan[] links = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        // Exactly one tap target, and its span covers just the linked album's title.
        assertEquals(1, links.length);
        assertEquals("Quiet Rooms", spanned.subSequence(spanned.getSpanStart(links[0]), spanned.getSpanEnd(links[0])).toString());
        // Marked missing before the tap, so the linked album's artwork request fails.
        run.server.store().missingImages.add("c0c1-0204");
        links[0].onClick(review);
        AlbumFragmentActivity linked = run.followTo(AlbumFragmentActivity.class);
        waitForTexts(linked, "Quiet Rooms", "Kari Nordmann", "Candle");
        // Its artwork is missing on the server: the placeholder stays.
        AppRun.waitFor("the artwork is asked for", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return run.server.store().imagesAsked.contains("c0c1-0204");
            }
        });
        // The failed load leaves the placeholder drawable, which Robolectric traces back to its
        // resource id.
        assertEquals(R.drawable.album_placeholder_medium, shadowOf(headerArtwork(linked, "2013 - 10:05")).getCreatedFromResId());

        // Other albums, the last tab: the artist's other albums, without this one.
        ViewPager pager = (ViewPager) linked.findViewById(R.id.viewPager);
        // Jumps straight to the last tab, without the scroll animation.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        waitForTexts(linked, "Blocked Tapes");
    }

    @Test
    public void j22AnAlbumThatArrivesWhileThePageIsInTheBackgroundShowsOnReturn() {
        HomeFragmentActivity home = logInToHome(run);
        BrowseSteps.waitForTexts(home, "Polar Night");
        tapPromotion(home, "Polar Night");
        final AlbumFragmentActivity album;
        // The server answers only once the page has gone to the background.
        synchronized (run.server.store()) {
            // The store's lock is released only after pauseCurrent, so, as far as the server takes
            // that lock to answer, the album cannot arrive before the page is in the background.
            album = run.followTo(AlbumFragmentActivity.class);
            run.pauseCurrent();
        }
        AppRun.waitFor("the album arrives", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Reads the private field by reflection; non-null means the album reached the
                // activity while it was paused.
                java.lang.reflect.Field field = AlbumFragmentActivity.class.getDeclaredField("mAlbum");
                field.setAccessible(true);
                return field.get(album) != null;
            }
        });
        // After resume, the track list must be built from the album that arrived in the
        // background.
        run.resumeCurrent();
        waitForTexts(album, "Tracks", "Aurora");
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
    public void j22OnATabletTheAlbumHeaderStandsBesideTheTabs() {
        AlbumFragmentActivity album = openPolarNight();
        // Waiting for the last track of volume 2 makes sure both panes are laid out before
        // positions are read.
        waitForTexts(album, "Polar Night", "2014 - 13:29", "Tracks", "Description", "Volume 2", "Ice");
        View header = find(album.getWindow().getDecorView(), "2014 - 13:29");
        View track = find(album.getWindow().getDecorView(), "Ice");
        int[] headerAt = new int[2];
        int[] trackAt = new int[2];
        header.getLocationOnScreen(headerAt);
        track.getLocationOnScreen(trackAt);
        // On this wide landscape screen, the header's left edge must lie left of a track's.
        assertTrue("the header pane is left of the tracks", headerAt[0] < trackAt[0]);
    }

    @Test
    public void j47TrackInfoListsTheContributorsByRole() {
        AlbumFragmentActivity album = openPolarNight();
        waitForTexts(album, "Aurora");
        // Opens the row's context menu, whose dialog carries a "Track info" entry.
        longPressRow(album, "Aurora");
        Dialog menu = waitForDialog("Track info");
        tapIn(menu.getWindow().getDecorView(), "Track info");
        // The credits dialog is recognised by a contributor's name, then its texts must hold a
        // role and another credited name.
        Dialog credits = waitForDialog("Ola Nordmann");
        List<String> texts = AppRun.texts(credits.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Composer"));
        assertTrue(texts.toString(), texts.contains("Northern Lights Orchestra"));
        assertTrue(texts.toString(), texts.contains("Ensemble / orchestra"));
    }

    @Test
    public void j26AnArtistPageShowsHeaderDiscographyVideosBiographyAndStore() {
        AlbumFragmentActivity album = openPolarNight();
        waitForTexts(album, "Northern Lights Orchestra");
        // The artist name in the album header leads to the artist page.
        album.findViewById(R.id.albumArtist).performClick();
        ArtistFragmentActivity artist = run.followTo(ArtistFragmentActivity.class);
        // One wait covers the header buttons, every section title and a sample row of each
        // section.
        waitForTexts(artist, "Northern Lights Orchestra", "Favorite", "Share", "Artist radio", "Biography", "Store",
                "Discography", "Videos", "Aurora", "Polar Night", "Similar artists", "The Fjord Band", "Kari Nordmann",
                "Aurora (Official Video)");

        artist.findViewById(R.id.biographyButton).performClick();
        AppRun.waitFor("the biography is shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only a showing dialog counts, and the biography is matched by its opening words
                // because its full text runs on.
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog == null || !dialog.isShowing()) {
                    return false;
                }
                List<String> texts = AppRun.texts(dialog.getWindow().getDecorView());
                for (String text : texts) {
                    if (text.startsWith("An orchestra from the north. Their first album is Polar Night.")) {
                        return texts.contains("Northern Lights Orchestra");
                    }
                }
                return false;
            }
        });
        // Closed so the dialog does not stay open for the store step.
        ShadowDialog.getLatestDialog().dismiss();

        artist.findViewById(R.id.storeButton).performClick();
        // The store button leaves the app, so the check is the started intent rather than a new
        // screen.
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://store.example/artist/101", store.getDataString());
    }

    @Test
    public void j27TheArtistsMoreListsShowTopTracksAlbumsEpsAppearsOnAndSimilarArtists() {
        HomeFragmentActivity home = logInToHome(run);
        tapPromotion(home, "Kari Nordmann");
        // Kari Nordmann's page is reached from a Home promotion.
        ArtistFragmentActivity artist = run.followTo(ArtistFragmentActivity.class);
        waitForTexts(artist, "Kari Nordmann", "Quiet Rooms");

        // Each section title opens its own list; after each list, back gives a new artist screen,
        // which is assigned again.
        artist.findViewById(R.id.tracksTitle).performClick();
        ArtistTracksFragmentActivity tracks = run.followTo(ArtistTracksFragmentActivity.class);
        waitForTexts(tracks, "Quiet Room", "Window", "Candle");
        assertEquals("Kari Nordmann", BrowseSteps.title(tracks));
        artist = back(run, tracks, ArtistFragmentActivity.class);

        waitForTexts(artist, "Quiet Rooms");
        artist.findViewById(R.id.albumsTitle).performClick();
        ArtistAlbumsFragmentActivity albums = run.followTo(ArtistAlbumsFragmentActivity.class);
        waitForTexts(albums, "Quiet Rooms");
        // The albums list leaves out the EP, and the EPs list below leaves out the album, so each
        // list holds only its own type.
        assertFalse(allTexts(albums).contains("Blocked Tapes"));
        artist = back(run, albums, ArtistFragmentActivity.class);

        waitForTexts(artist, "Blocked Tapes");
        artist.findViewById(R.id.epsAndSinglesTitle).performClick();
        albums = run.followTo(ArtistAlbumsFragmentActivity.class);
        waitForTexts(albums, "Blocked Tapes");
        assertFalse(allTexts(albums).contains("Quiet Rooms"));
        artist = back(run, albums, ArtistFragmentActivity.class);

        // The appears-on list, whose title opens the same albums screen.
        waitForTexts(artist, "Northern Hits");
        artist.findViewById(R.id.otherAlbumsTitle).performClick();
        albums = run.followTo(ArtistAlbumsFragmentActivity.class);
        waitForTexts(albums, "Northern Hits");
        artist = back(run, albums, ArtistFragmentActivity.class);

        waitForTexts(artist, "The Fjord Band");
        artist.findViewById(R.id.similarArtistsTitle).performClick();
        ArtistSimilarArtistsFragmentActivity similar = run.followTo(ArtistSimilarArtistsFragmentActivity.class);
        // The similar-artists list shows both other artists of the server's data.
        waitForTexts(similar, "Northern Lights Orchestra", "The Fjord Band");
    }
}
