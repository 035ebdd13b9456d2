/*
 * Drives the app under Robolectric from login to the genre and mood screens, and judges each
 * screen by the texts it shows. Each test logs in through BrowseSteps and opens a drawer entry. It
 * then takes the next screen from the AppRun rule with followTo and waits for that screen's texts
 * before tapping on. back() hands over the activity that is current again, and later taps act on
 * that returned object.
 */
package com.sellenia.wamp.browse;

import com.sellenia.wamp.AlbumsFragmentActivity;
import com.sellenia.wamp.AppRun;
import com.sellenia.wamp.GenreFragmentActivity;
import com.sellenia.wamp.GenresFragmentActivity;
import com.sellenia.wamp.HomeFragmentActivity;
import com.sellenia.wamp.MoodFragmentActivity;
import com.sellenia.wamp.MoodsFragmentActivity;
import com.sellenia.wamp.PlaylistsFragmentActivity;
import com.sellenia.wamp.R;
import com.sellenia.wamp.TracksFragmentActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.sellenia.wamp.browse.BrowseSteps.allTexts;
import static com.sellenia.wamp.browse.BrowseSteps.back;
import static com.sellenia.wamp.browse.BrowseSteps.logInToHome;
import static com.sellenia.wamp.browse.BrowseSteps.openFromDrawer;
import static com.sellenia.wamp.browse.BrowseSteps.tapText;
import static com.sellenia.wamp.browse.BrowseSteps.waitForTexts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * J20 genres and a genre page with its "more" lists, J21 moods and a mood page (phone and tablet),
 * from the start, logged in as alice, against the replacement server's data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GenresAndMoodsTest {

    /**
     * The rule holds the run the steps act on: the replacement server with its data, and followTo,
     * which returns the screen the app moved to, typed as the given class.
     */
    @Rule
    public final AppRun run = new AppRun();

    @Test
    public void j20AGenrePageShowsItsSectionsAndTheirMoreLists() {
        HomeFragmentActivity home = logInToHome(run);
        openFromDrawer(home, "Genres");
        GenresFragmentActivity genres = run.followTo(GenresFragmentActivity.class);
        waitForTexts(genres, "Pop", "Rock", "Classical", "Electronic");

        tapText(genres, "Pop");
        GenreFragmentActivity pop = run.followTo(GenreFragmentActivity.class);
        waitForTexts(pop, "Pop", "Nordic Chill", "Quiet Rooms", "Boat Song", "Quiet Room", "Window");
        // Harbour Lights belongs to another genre, so its absence shows the page lists only Pop's
        // albums rather than every album.
        assertFalse("a rock album", allTexts(pop).contains("Harbour Lights"));

        pop.findViewById(R.id.albumsTitle).performClick();
        AlbumsFragmentActivity albums = run.followTo(AlbumsFragmentActivity.class);
        waitForTexts(albums, "Quiet Rooms", "Kari Nordmann", "Boat Song", "The Fjord Band");
        // The albums "more" list is titled with the genre it was opened from, so the list shown is
        // the genre's and not a general one.
        assertEquals("Pop", BrowseSteps.title(albums));
        pop = back(run, albums, GenreFragmentActivity.class);

        pop.findViewById(R.id.playlistsTitle).performClick();
        PlaylistsFragmentActivity playlists = run.followTo(PlaylistsFragmentActivity.class);
        // "5 tracks" is the playlist row's count line, so this checks the row's subtitle as well
        // as its title.
        waitForTexts(playlists, "Nordic Chill", "5 tracks");
        pop = back(run, playlists, GenreFragmentActivity.class);

        pop.findViewById(R.id.tracksTitle).performClick();
        TracksFragmentActivity tracks = run.followTo(TracksFragmentActivity.class);
        waitForTexts(tracks, "Quiet Room", "Boat Song", "Window");
        assertEquals("Pop", BrowseSteps.title(tracks));
    }

    @Test
    public void j21AMoodPageListsItsPlaylists() {
        HomeFragmentActivity home = logInToHome(run);
        // The Playlists drawer entry leads to the moods screen, not to a plain list of playlists.
        openFromDrawer(home, "Playlists");
        MoodsFragmentActivity moods = run.followTo(MoodsFragmentActivity.class);
        waitForTexts(moods, "Relax", "Party", "Focus");

        tapText(moods, "Party");
        MoodFragmentActivity party = run.followTo(MoodFragmentActivity.class);
        waitForTexts(party, "Party Starter", "New This Week");
        assertEquals("Party", BrowseSteps.title(party));
        // Nordic Chill sits under another mood, so it must not show on the Party page even though
        // both pages list playlists.
        assertFalse(allTexts(party).contains("Nordic Chill"));
    }

    /**
     * The method's qualifiers replace the class's phone ones and give a landscape tablet, where
     * the moods and the featured playlists share one screen. That is why mood names and playlist
     * titles are awaited on the same activity.
     */
    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
    public void j21OnATabletTheMoodsStandBesideTheFeaturedPlaylists() {
        HomeFragmentActivity home = logInToHome(run);
        openFromDrawer(home, "Playlists");
        MoodsFragmentActivity moods = run.followTo(MoodsFragmentActivity.class);
        waitForTexts(moods, "Relax", "Party", "Focus", "New This Week", "Party Starter");
    }
}
