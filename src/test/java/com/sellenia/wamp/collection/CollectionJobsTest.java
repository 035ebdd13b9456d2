/*
 * Runs each collection job from login to its result and checks both the screen and the replacement
 * server's store, which the tests read directly through user(), playlist() and playlistsOf().
 * Screens are reached by taps and drawer entries and taken from the AppRun rule with followTo.
 * Dialogs are found by a text they show and answered by tapping, and toasts are awaited by their
 * text. Store checks that depend on the app's requests are polled with waitFor or waitForServer.
 * Lists are compared with shownOrder, which reads the screen's texts in order. Some tests change
 * the store before logging in, so that the app loads the altered data.
 */
package com.sellenia.wamp.collection;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.sellenia.wamp.AlbumFragmentActivity;
import com.sellenia.wamp.AppRun;
import com.sellenia.wamp.ArtistFragmentActivity;
import com.sellenia.wamp.FriendsFragmentActivity;
import com.sellenia.wamp.HomeFragmentActivity;
import com.sellenia.wamp.MyMusicFragmentActivity;
import com.sellenia.wamp.PlaylistFragmentActivity;
import com.sellenia.wamp.fragment.playlist.PlaylistTracksFragment;
import com.sellenia.wamp.R;
import com.sellenia.wamp.SettingsFragmentActivity;
import com.sellenia.wamp.SharingFavoritesFragmentActivity;
import com.sellenia.wamp.UserFragmentActivity;
import com.sellenia.wamp.enums.DrawerListItem;
import com.sellenia.wamp.settings.SettingsProfileSteps;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import replacement.Store;

import static com.sellenia.wamp.AppRun.screenTexts;
import static com.sellenia.wamp.AppRun.tap;
import static com.sellenia.wamp.AppRun.texts;
import static com.sellenia.wamp.AppRun.waitFor;
import static com.sellenia.wamp.AppRun.waitForDialog;
import static com.sellenia.wamp.collection.CollectionSteps.drawer;
import static com.sellenia.wamp.collection.CollectionSteps.waitForText;
import static com.sellenia.wamp.collection.CollectionSteps.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The collection jobs (jobs.md J48-J56, J32, J77), each from the app's start, logged in, against
 * the replacement server: what the screen shows and what the server then holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CollectionJobsTest {

    /**
     * The rule gives each test the app, the replacement server whose store the checks read, and
     * the restart and restore steps.
     */
    @Rule
    public final AppRun run = new AppRun();

    /**
     * Returns the store's record for the user; the tests poll fields of this record, so later
     * reads see what the server changed.
     */
    private Store.User user(String name) {
        return run.server.store().user(name);
    }

    private static View decor(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /**
     * The dialog Robolectric saw shown last; it is used right after a dialog is awaited, so it is
     * the one meant.
     */
    private static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The texts shown in this order on the screen, among the given ones. */
    private static List<String> shownOrder(Activity activity, String... among) {
        // Walks screenTexts in screen order and keeps each wanted text once, at its first showing.
        // Wanted texts that are not on screen are left out, so the size tells how many of them
        // show.
        List<String> order = new ArrayList<>();
        for (String text : screenTexts(activity)) {
            for (String wanted : among) {
                if (wanted.equals(text) && !order.contains(text)) {
                    order.add(text);
                }
            }
        }
        return order;
    }

    /**
     * position is the pager index; in My Music the tests use 1 for artists, 2 for albums and 3 for
     * tracks, and the friend's page uses 1 and 2 likewise.
     */
    private static void selectTab(Activity activity, int position) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        pager.setCurrentItem(position, false);
        // Switching without animation and then running settle() leaves the new page shown by the
        // time this returns.
        AppRun.settle();
    }

    private MyMusicFragmentActivity openMyMusic(Activity from) {
        // The drawer is opened on whatever screen is current, so this works from home, an album or
        // an artist.
        drawer(from, DrawerListItem.MY_MUSIC);
        return run.followTo(MyMusicFragmentActivity.class);
    }

    /** My Music, Albums tab, the album. */
    private AlbumFragmentActivity openAlbumFromHome(HomeFragmentActivity home, String title) {
        MyMusicFragmentActivity myMusic = openMyMusic(home);
        // Tab 2 lists the favourite albums. The album page counts as ready once its Tracks header
        // shows.
        selectTab(myMusic, 2);
        waitForText(myMusic, title);
        tap(decor(myMusic), title);
        AlbumFragmentActivity album = run.followTo(AlbumFragmentActivity.class);
        waitForText(album, "Tracks");
        return album;
    }

    // ---- J48 --------------------------------------------------------------------------------

    @Test
    public void j48FavouriteAndUnfavouriteAnAlbumAskingBeforeRemoval() {
        HomeFragmentActivity home = new CollectionSteps(run).logIn("alice");
        AlbumFragmentActivity album = openAlbumFromHome(home, "Polar Night");
        // Polar Night, album 201, starts as a favourite, so the heart's first tap is a removal and
        // asks first.
        assertTrue(user("alice").favoriteAlbums.containsKey(201));

        album.findViewById(R.id.favoriteButton).performClick();
        Dialog dialog = waitForDialog(album.getString(R.string.remove_from_favorites));
        // Tapping Remove confirms; the store no longer holds the album once the toast has shown.
        tap(dialog.getWindow().getDecorView(), album.getString(R.string.remove));
        waitForToast(album.getString(R.string.removed_from_favorites));
        assertFalse(user("alice").favoriteAlbums.containsKey(201));

        // Adding the album back needs no prompt, since only removal asks.
        album.findViewById(R.id.favoriteButton).performClick();
        waitForToast(album.getString(R.string.added_to_favorites));
        assertTrue(user("alice").favoriteAlbums.containsKey(201));
    }

    /** Opens the row's context menu and taps its item. */
    private static void rowMenu(Activity activity, String row, int item) {
        // The row must be on screen before a long press can find it.
        waitForText(activity, row);
        CollectionSteps.longPressRow(activity, row);
        // The context menu is awaited by the item's own text, and then that item is tapped.
        tap(waitForDialog(activity.getString(item)).getWindow().getDecorView(), activity.getString(item));
    }

    /** Answers the prompt that asks before a removal from favourites. */
    private static void confirmRemoval(Activity activity) {
        // The prompt is found by its question, then its Remove button is tapped.
        Dialog ask = waitForDialog(activity.getString(R.string.remove_from_favorites_prompt));
        tap(ask.getWindow().getDecorView(), activity.getString(R.string.remove));
    }

    private static void waitForServer(String what, Callable<Boolean> holds) {
        // Prefixes "the server" so that a timeout names what the store failed to hold.
        waitFor("the server " + what, holds);
    }

    @Test
    public void j48FavouriteAndUnfavouriteATrackAnArtistAndAPlaylist() {
        HomeFragmentActivity home = new CollectionSteps(run).logIn("alice");
        // Final so the polling callables can read the same store record.
        final Store.User alice = user("alice");

        // A track, through its row's menu.
        AlbumFragmentActivity album = openAlbumFromHome(home, "Polar Night");
        // Snowfall is track 302; the row menu's add puts it among the favourite tracks.
        rowMenu(album, "Snowfall", R.string.add_to_favorites);
        waitForToast(album.getString(R.string.added_to_favorites));
        assertTrue(alice.favoriteTracks.containsKey(302));
        // The same row menu now offers removal, which asks before acting.
        rowMenu(album, "Snowfall", R.string.remove_from_favorites);
        confirmRemoval(album);
        waitForServer("drops the track", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !alice.favoriteTracks.containsKey(302);
            }
        });

        // An artist, through the heart of its page's header.
        MyMusicFragmentActivity myMusic = openMyMusic(album);
        selectTab(myMusic, 1);
        waitForText(myMusic, "Kari Nordmann");
        tap(decor(myMusic), "Kari Nordmann");
        final ArtistFragmentActivity artist = run.followTo(ArtistFragmentActivity.class);
        // The heart is selected once the page shows artist 103 as a favourite, so the following
        // tap is the removal that asks first.
        waitFor("the artist's heart shows a favourite", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View heart = artist.findViewById(R.id.favoriteButton);
                return heart != null && heart.isSelected();
            }
        });
        artist.findViewById(R.id.favoriteButton).performClick();
        confirmRemoval(artist);
        waitForServer("drops the artist", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !alice.favoriteArtists.containsKey(103);
            }
        });
        // A tap on the heart, no longer selected, adds the artist back without a prompt.
        artist.findViewById(R.id.favoriteButton).performClick();
        waitForServer("holds the artist", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return alice.favoriteArtists.containsKey(103);
            }
        });

        // A playlist, through its page's action bar.
        myMusic = openMyMusic(artist);
        waitForText(myMusic, "Nordic Chill");
        tap(decor(myMusic), "Nordic Chill");
        PlaylistFragmentActivity playlist = run.followTo(PlaylistFragmentActivity.class);
        waitForText(playlist, "Tracks");
        // clickMenuItem fires the action bar item as a tap would. Removal asks first, and adding
        // back does not.
        shadowOf(playlist).clickMenuItem(R.id.action_remove_from_favorites);
        confirmRemoval(playlist);
        waitForServer("drops the playlist", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !alice.favoritePlaylists.containsKey(NORDIC_CHILL);
            }
        });
        shadowOf(playlist).clickMenuItem(R.id.action_add_to_favorites);
        waitForServer("holds the playlist", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return alice.favoritePlaylists.containsKey(NORDIC_CHILL);
            }
        });
    }

    /**
     * The favourite playlist's id in the store and the key of favoritePlaylists.
     */
    private static final String NORDIC_CHILL = "e0000000-0000-4000-8000-000000000501";

    // ---- J49 --------------------------------------------------------------------------------

    @Test
    public void j49MyMusicShowsTabsAndFiltersPlaylistsAllOwnFavourites() {
        HomeFragmentActivity home = new CollectionSteps(run).logIn("alice");
        MyMusicFragmentActivity myMusic = openMyMusic(home);
        waitForText(myMusic, "Alice Workout");
        // All three playlists show at the start: two of the user's own and one favourite.
        assertEquals(3, shownOrder(myMusic, "Alice Workout", "Alice Favourites", "Nordic Chill").size());

        // The own filter hides Nordic Chill, which is only a favourite, leaving 2 of the three.
        shadowOf(myMusic).clickMenuItem(R.id.action_filter_own);
        waitFor("only own playlists", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !screenTexts(myMusic).contains("Nordic Chill");
            }
        });
        assertEquals(2, shownOrder(myMusic, "Alice Workout", "Alice Favourites", "Nordic Chill").size());

        // The favourites filter keeps only Nordic Chill, so 1 of the three shows.
        shadowOf(myMusic).clickMenuItem(R.id.action_filter_favorites);
        waitFor("only favourite playlists", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownOrder(myMusic, "Alice Workout", "Alice Favourites", "Nordic Chill").size() == 1;
            }
        });
        assertTrue(screenTexts(myMusic).contains("Nordic Chill"));

        // The artist and album tabs each list both favourites.
        selectTab(myMusic, 1);
        waitForText(myMusic, "Kari Nordmann");
        assertTrue(screenTexts(myMusic).contains("Northern Lights Orchestra"));
        selectTab(myMusic, 2);
        waitForText(myMusic, "Quiet Rooms");
        assertTrue(screenTexts(myMusic).contains("Polar Night"));
    }

    // ---- J50 --------------------------------------------------------------------------------

    @Test
    public void j50SortingFavouriteAlbumsReordersAndTheChoicePersists() {
        HomeFragmentActivity home = new CollectionSteps(run).logIn("alice");
        final MyMusicFragmentActivity myMusic = openMyMusic(home);
        selectTab(myMusic, 2);
        waitForText(myMusic, "Quiet Rooms");
        // Date added, newest first.
        assertEquals(java.util.Arrays.asList("Quiet Rooms", "Polar Night"), shownOrder(myMusic, "Polar Night", "Quiet Rooms"));

        // Title A-Z is picked in the sort dialog and reverses the default newest-first order of
        // the two albums.
        shadowOf(myMusic).clickMenuItem(R.id.action_sort);
        waitForDialog("Title A-Z");
        tap(dialogView(), "Title A-Z");
        waitFor("albums by title", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownOrder(myMusic, "Polar Night", "Quiet Rooms").equals(java.util.Arrays.asList("Polar Night", "Quiet Rooms"));
            }
        });

        // restart() and start() begin the app again. The A-Z order shown afterwards proves the
        // choice was stored and not only held by the old screen.
        run.restart();
        run.start();
        home = run.followTo(HomeFragmentActivity.class);
        final MyMusicFragmentActivity again = openMyMusic(home);
        selectTab(again, 2);
        waitForText(again, "Quiet Rooms");
        assertEquals(java.util.Arrays.asList("Polar Night", "Quiet Rooms"), shownOrder(again, "Polar Night", "Quiet Rooms"));
    }

    /** Sort, the choice; then waits until the texts show in the order given. */
    private static void sortBy(final Activity activity, String choice, final String... order) {
        // Opens the sort dialog and taps the choice, then polls until the given texts show in
        // exactly the given order.
        shadowOf(activity).clickMenuItem(R.id.action_sort);
        tap(waitForDialog(choice).getWindow().getDecorView(), choice);
        waitFor("the list shows " + java.util.Arrays.toString(order), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownOrder(activity, order).equals(java.util.Arrays.asList(order));
            }
        });
    }

    private static int storedSort(String key) {
        // The stored sort index for that list, 0 when unset; the tests expect 1 after picking the
        // A-Z choice.
        return com.sellenia.wamp.util.SecurePreferences.getInstance().getInt(key, 0);
    }

    @Test
    public void j50SortingOwnAndFavouritePlaylistsArtistsTracksAndAFriendsPlaylists() {
        // Alice added The Fjord Band last, Carol added Nordic Chill a day before Party Starter.
        user("alice").favoriteArtists.put(102, user("alice").favoriteArtists.get(103) + 86400000L);
        // 86400000 ms is one day. Artist 102 is dated a day after 103, and carol's Nordic Chill is
        // dated a day before whichever of her favourites the map yields first.
        user("carol").favoritePlaylists.put(NORDIC_CHILL, user("carol").favoritePlaylists.values().iterator().next() - 86400000L);
        HomeFragmentActivity home = new CollectionSteps(run).logIn("alice");
        MyMusicFragmentActivity myMusic = openMyMusic(home);

        // Newest first (own by creation, favourites by when added), then by name.
        waitForText(myMusic, "Alice Workout");
        // Own and favourite playlists are merged into one newest-first order, so a favourite can
        // fall between two own playlists.
        assertEquals(java.util.Arrays.asList("Alice Workout", "Nordic Chill", "Alice Favourites"),
                shownOrder(myMusic, "Alice Favourites", "Alice Workout", "Nordic Chill"));
        sortBy(myMusic, "Name A-Z", "Alice Favourites", "Alice Workout", "Nordic Chill");
        // Each list stores its choice under its own key.
        assertEquals(1, storedSort("sort_own_and_favorite_playlists"));

        selectTab(myMusic, 1);
        waitForText(myMusic, "The Fjord Band");
        // The Fjord Band comes first as the newest addition, from the date set before login.
        assertEquals(java.util.Arrays.asList("The Fjord Band", "Kari Nordmann", "Northern Lights Orchestra"),
                shownOrder(myMusic, "Kari Nordmann", "Northern Lights Orchestra", "The Fjord Band"));
        sortBy(myMusic, "Name A-Z", "Kari Nordmann", "Northern Lights Orchestra", "The Fjord Band");
        assertEquals(1, storedSort("sort_favorite_artists"));

        selectTab(myMusic, 3);
        waitForText(myMusic, "Arctic Beat");
        assertEquals(java.util.Arrays.asList("Arctic Beat", "Quiet Room", "Aurora"),
                shownOrder(myMusic, "Arctic Beat", "Aurora", "Quiet Room"));
        sortBy(myMusic, "Title A-Z", "Arctic Beat", "Aurora", "Quiet Room");
        assertEquals(1, storedSort("sort_favorite_tracks"));

        // A friend's playlists keep their own choice.
        drawer(myMusic, DrawerListItem.MY_FRIENDS);
        FriendsFragmentActivity friends = run.followTo(FriendsFragmentActivity.class);
        waitForText(friends, "Carol Carlsen");
        tap(decor(friends), "Carol Carlsen");
        UserFragmentActivity carol = run.followTo(UserFragmentActivity.class);
        waitForText(carol, "Nordic Chill");
        // Party Starter comes before Nordic Chill because Nordic Chill was dated a day earlier.
        assertEquals(java.util.Arrays.asList("Party Starter", "Nordic Chill"), shownOrder(carol, "Nordic Chill", "Party Starter"));
        sortBy(carol, "Name A-Z", "Nordic Chill", "Party Starter");
        // The friend's list stores its choice under its own key, and the own playlists' key keeps
        // its 1.
        assertEquals(1, storedSort("sort_friends_favorite_playlists"));
        assertEquals(1, storedSort("sort_own_and_favorite_playlists"));
    }

    // ---- J51 --------------------------------------------------------------------------------

    @Test
    public void j51CreateAPlaylist() {
        HomeFragmentActivity home = new CollectionSteps(run).logIn("alice");
        MyMusicFragmentActivity myMusic = openMyMusic(home);
        waitForText(myMusic, "Alice Workout");

        shadowOf(myMusic).clickMenuItem(R.id.action_create_playlist);
        Dialog dialog = waitForDialog(myMusic.getString(R.string.create_new_playlist));
        // The name field is the first EditText in the dialog's tree.
        EditText title = findEditText(dialog.getWindow().getDecorView());
        title.setText("Road Trip");
        tap(dialog.getWindow().getDecorView(), myMusic.getString(R.string.ok));
        waitForToast(myMusic.getString(R.string.new_playlist_created));
        waitForText(myMusic, "Road Trip");

        boolean held = false;
        // The store is searched by title among the user's playlists, since the new playlist's id
        // is not known to the test.
        for (Store.Playlist playlist : run.server.store().playlistsOf(user("alice").id)) {
            held |= "Road Trip".equals(playlist.title);
        }
        assertTrue(held);
    }

    /**
     * Searches depth-first and returns the first EditText in tree order, or null if the tree has
     * none.
     */
    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- J52 --------------------------------------------------------------------------------

    private static final String WORKOUT = "a1000000-0000-4000-8000-000000000512";

    @Test
    public void j52AddAnAlbumsTracksToAnOwnPlaylist() {
        HomeFragmentActivity home = new CollectionSteps(run).logIn("alice");
        AlbumFragmentActivity album = openAlbumFromHome(home, "Quiet Rooms");
        // The ETag before the write, kept to show that the write changed it.
        String etag = run.server.store().playlist(WORKOUT).etag;

        shadowOf(album).clickMenuItem(R.id.action_add_to_playlist);
        Dialog dialog = waitForDialog("Alice Workout");
        tap(dialog.getWindow().getDecorView(), "Alice Workout");
        waitForToast(album.getString(R.string.added_to_playlist));

        Store.Playlist workout = run.server.store().playlist(WORKOUT);
        // Quiet Rooms' tracks 310, 311 and 312 are appended after the playlist's 313 and 314.
        assertEquals(java.util.Arrays.asList(313, 314, 310, 311, 312), workout.trackIds);
        // A new ETag after the add shows the server took it as a change to the playlist.
        assertFalse(etag.equals(workout.etag));
    }

    @Test
    public void j52AddATrackAndAPlaylistToAnOwnPlaylist() {
        HomeFragmentActivity home = new CollectionSteps(run).logIn("alice");
        final Store.Playlist workout = run.server.store().playlist(WORKOUT);

        // A track, through its row's menu.
        AlbumFragmentActivity album = openAlbumFromHome(home, "Polar Night");
        rowMenu(album, "Snowfall", R.string.add_to_playlist);
        tap(waitForDialog("Alice Workout").getWindow().getDecorView(), "Alice Workout");
        waitForServer("adds the track", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The read holds the store's monitor, the same one the tests take when they edit
                // the store, so it does not see a list half changed.
                synchronized (run.server.store()) {
                    return workout.trackIds.equals(java.util.Arrays.asList(313, 314, 302));
                }
            }
        });

        // A whole playlist, through its page's action bar.
        MyMusicFragmentActivity myMusic = openMyMusic(album);
        waitForText(myMusic, "Nordic Chill");
        tap(decor(myMusic), "Nordic Chill");
        PlaylistFragmentActivity playlist = run.followTo(PlaylistFragmentActivity.class);
        waitForText(playlist, "Tracks");
        shadowOf(playlist).clickMenuItem(R.id.action_add_to_playlist);
        tap(waitForDialog("Alice Workout").getWindow().getDecorView(), "Alice Workout");
        waitForServer("adds the playlist's tracks", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (run.server.store()) {
                    // Nordic Chill's tracks 301, 302, 310, 311 and 306 are appended as they are,
                    // so 302 ends up in the list twice.
                    return workout.trackIds.equals(java.util.Arrays.asList(313, 314, 302, 301, 302, 310, 311, 306));
                }
            }
        });
        waitForToast(playlist.getString(R.string.added_to_playlist));
    }

    // ---- J53 --------------------------------------------------------------------------------

    private PlaylistFragmentActivity openOwnPlaylist(HomeFragmentActivity home, String title) {
        MyMusicFragmentActivity myMusic = openMyMusic(home);
        waitForText(myMusic, title);
        tap(decor(myMusic), title);
        PlaylistFragmentActivity playlist = run.followTo(PlaylistFragmentActivity.class);
        waitForText(playlist, "Tracks");
        return playlist;
    }

    @Test
    public void j53RenameAndDeleteAnOwnPlaylist() {
        HomeFragmentActivity home = new CollectionSteps(run).logIn("alice");
        final PlaylistFragmentActivity playlist = openOwnPlaylist(home, "Alice Workout");

        shadowOf(playlist).clickMenuItem(R.id.action_rename);
        Dialog dialog = waitForDialog(playlist.getString(R.string.rename));
        findEditText(dialog.getWindow().getDecorView()).setText("Morning Run");
        tap(dialog.getWindow().getDecorView(), playlist.getString(R.string.ok));
        waitForToast(playlist.getString(R.string.playlist_renamed));
        waitForText(playlist, "Morning Run");
        // The rename reached the store's title, not only the screen.
        assertEquals("Morning Run", run.server.store().playlist(WORKOUT).title);

        shadowOf(playlist).clickMenuItem(R.id.action_delete);
        dialog = waitForDialog(playlist.getString(R.string.delete_playlist_prompt));
        // tapLast taps the last view showing the Delete text, which the test takes to be the
        // dialog's button.
        CollectionSteps.tapLast(dialog.getWindow().getDecorView(), playlist.getString(R.string.delete));
        waitForToast(playlist.getString(R.string.playlist_deleted));
        // A deleted playlist is gone from the store, so playlist() returns null.
        assertEquals(null, run.server.store().playlist(WORKOUT));
        waitFor("the playlist's screen closes", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The screen of the deleted playlist finishes by itself.
                return playlist.isFinishing();
            }
        });
    }

    // ---- J54 --------------------------------------------------------------------------------

    private static final String ALICE_FAVOURITES = "a1000000-0000-4000-8000-000000000511";

    private static PlaylistTracksFragment tracksFragment(PlaylistFragmentActivity activity) {
        // The tracks list can sit inside another fragment, so the search goes through child
        // managers too; no match fails the test.
        PlaylistTracksFragment found = find(activity.getSupportFragmentManager());
        if (found == null) {
            throw new AssertionError("no tracks list");
        }
        return found;
    }

    private static PlaylistTracksFragment find(android.support.v4.app.FragmentManager manager) {
        // A missing manager or fragment list means there is nothing to search.
        if (manager == null || manager.getFragments() == null) {
            return null;
        }
        for (android.support.v4.app.Fragment fragment : manager.getFragments()) {
            if (fragment instanceof PlaylistTracksFragment) {
                return (PlaylistTracksFragment) fragment;
            }
            // Null entries are skipped. Each fragment's children are searched before the next
            // sibling, so the first match found depth-first wins.
            PlaylistTracksFragment child = fragment == null ? null : find(fragment.getChildFragmentManager());
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    @Test
    public void j54ReorderAndRemoveTracksAndA412Reloads() {
        HomeFragmentActivity home = new CollectionSteps(run).logIn("alice");
        final PlaylistFragmentActivity playlist = openOwnPlaylist(home, "Alice Favourites");
        waitForText(playlist, "Quiet Room");
        // Edit mode is entered first, as a user would before dragging or swiping tracks.
        shadowOf(playlist).clickMenuItem(R.id.action_enter_edit_mode);

        // The first track is dragged to the end: 301 305 310 -> 305 310 301.
        tracksFragment(playlist).drop(0, 2);
        waitFor("the server holds the new order", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Dropping row 0 of 301 305 310 at row 2 gives 305 310 301.
                return run.server.store().playlist(ALICE_FAVOURITES).trackIds.equals(java.util.Arrays.asList(305, 310, 301));
            }
        });
        waitFor("the list shows the new order", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // On screen Harbour Lights is 305, Quiet Room 310 and Aurora 301, so the shown
                // order mirrors the store's.
                return shownOrder(playlist, "Aurora", "Harbour Lights", "Quiet Room")
                        .equals(java.util.Arrays.asList("Harbour Lights", "Quiet Room", "Aurora"));
            }
        });

        // The track swiped away is removed after asking.
        tracksFragment(playlist).remove(0);
        // Swiping row 0, track 305, asks first; once confirmed, the store holds 310 301.
        Dialog dialog = waitForDialog(playlist.getString(R.string.remove_from_playlist_prompt));
        tap(dialog.getWindow().getDecorView(), playlist.getString(R.string.remove));
        waitFor("the server drops the track", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return run.server.store().playlist(ALICE_FAVOURITES).trackIds.equals(java.util.Arrays.asList(310, 301));
            }
        });
        waitFor("the list drops the track", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !screenTexts(playlist).contains("Harbour Lights");
            }
        });

        // Meanwhile the playlist changes elsewhere: the app's ETag is stale, the server answers
        // 412 and the list is reloaded from the server.
        Store.Playlist held = run.server.store().playlist(ALICE_FAVOURITES);
        synchronized (run.server.store()) {
            // Putting 305 back in front and giving a new ETag makes the app's ETag out of date, as
            // another client's write would.
            held.trackIds.add(0, 305);
            held.etag = run.server.store().newEtag();
        }
        // Moving row 0 to row 1 is sent with the old ETag. The server answers 412 and keeps 305
        // 310 301, which the app then reloads.
        tracksFragment(playlist).drop(0, 1);
        waitFor("the list is reloaded from the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownOrder(playlist, "Aurora", "Harbour Lights", "Quiet Room")
                        .equals(java.util.Arrays.asList("Harbour Lights", "Quiet Room", "Aurora"));
            }
        });
        // The rejected move left the store unchanged.
        assertEquals(java.util.Arrays.asList(305, 310, 301), run.server.store().playlist(ALICE_FAVOURITES).trackIds);
        // The reload kept the server's ETag for the next write.
        assertEquals(run.server.store().playlist(ALICE_FAVOURITES).etag,
                com.sellenia.wamp.cache.PlaylistEtagCache.get(ALICE_FAVOURITES));
    }

    // ---- J56 --------------------------------------------------------------------------------

    private static void installShareApp(String packageName, String label) {
        // Registers a package whose activity, named after the package plus .Share, accepts
        // ACTION_SEND of text/plain, so queries for share targets find it.
        ComponentName component = new ComponentName(packageName, packageName + ".Share");
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName;
        app.nonLocalizedLabel = label;
        app.name = label;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = app;
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = packageName;
        activity.name = component.getClassName();
        activity.applicationInfo = app;
        shadowOf(AppRun.app().getPackageManager()).installPackage(info);
        shadowOf(AppRun.app().getPackageManager()).addOrUpdateActivity(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        try {
            // addDataType declares a checked exception; the catch only turns it into a test
            // failure.
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        shadowOf(AppRun.app().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void j56ShareAnAlbumThroughTheAppsTheDeviceHas() {
        installShareApp("org.example.notes", "Notes");
        installShareApp("com.twitter.android", "Twitter");
        installShareApp("com.facebook.katana", "Facebook");
        HomeFragmentActivity home = new CollectionSteps(run).logIn("alice");
        AlbumFragmentActivity album = openAlbumFromHome(home, "Polar Night");

        waitForText(album, album.getString(R.string.share));
        album.findViewById(R.id.shareButton).performClick();
        Dialog dialog = waitForDialog("Twitter");
        List<String> shown = texts(dialog.getWindow().getDecorView());
        // The dialog's order is not the install order, so the order comes from the app rather than
        // from the package list.
        assertEquals(java.util.Arrays.asList("Facebook", "Twitter", "Notes"),
                shownOrderIn(shown, "Notes", "Twitter", "Facebook"));

        tap(dialog.getWindow().getDecorView(), "Twitter");
        Intent sent = shadowOf(AppRun.app()).getNextStartedActivity();
        // Skips other started activities until the ACTION_SEND one.
        while (sent != null && !Intent.ACTION_SEND.equals(sent.getAction())) {
            sent = shadowOf(AppRun.app()).getNextStartedActivity();
        }
        assertEquals("com.twitter.android", sent.getPackage());
        String text = sent.getStringExtra(Intent.EXTRA_TEXT);
        // The text names the artist and the album, then a link ending in /album/201 and a hashtag;
        // \S+ accepts any link start.
        assertTrue(text, text.matches("Listening to Northern Lights Orchestra - Polar Night via @wamp \\S+/album/201 #wamp"));
    }

    @Test
    public void j56AShareDialogTheSystemRebuildsAfterTheProcessEndedClosesItself() {
        installShareApp("org.example.notes", "Notes");
        HomeFragmentActivity home = new CollectionSteps(run).logIn("alice");
        AlbumFragmentActivity album = openAlbumFromHome(home, "Polar Night");
        waitForText(album, album.getString(R.string.share));
        album.findViewById(R.id.shareButton).performClick();
        waitForDialog("Notes");

        // Ends the process while the share dialog is open and rebuilds the album screen; the
        // rebuilt screen must hold no fragment tagged shareAlbumDialog.
        AlbumFragmentActivity restored = (AlbumFragmentActivity) run.restoreCurrentAfterProcessEnds();
        CollectionSteps.waitForText(restored, "Polar Night");
        assertEquals(null, restored.getSupportFragmentManager().findFragmentByTag("shareAlbumDialog"));
    }

    private static List<String> shownOrderIn(List<String> texts, String... among) {
        // Unlike shownOrder, this keeps repeats, so an app listed twice would show twice and fail
        // the comparison.
        List<String> order = new ArrayList<>();
        for (String text : texts) {
            for (String wanted : among) {
                if (wanted.equals(text)) {
                    order.add(text);
                }
            }
        }
        return order;
    }

    // ---- J32 --------------------------------------------------------------------------------

    @Test
    public void j32AFriendsPageShowsWhatTheFriendShares() {
        HomeFragmentActivity home = new CollectionSteps(run).logIn("alice");
        drawer(home, DrawerListItem.MY_FRIENDS);
        FriendsFragmentActivity friends = run.followTo(FriendsFragmentActivity.class);
        waitForText(friends, "Bob Berg");
        assertTrue(screenTexts(friends).contains("Carol Carlsen"));

        tap(decor(friends), "Bob Berg");
        final UserFragmentActivity bob = run.followTo(UserFragmentActivity.class);
        waitForText(bob, "Bob Berg");
        // Bob shares his albums and playlists, not his artists or tracks.
        selectTab(bob, 2);
        // Tab 2 holds the albums, where Harbour Lights shows; tab 1 holds the artists, shown empty
        // with the no-shared-artists text.
        waitForText(bob, "Harbour Lights");
        selectTab(bob, 1);
        waitForText(bob, bob.getString(R.string.no_shared_artists));
        // No artist name may show while artists are not shared.
        assertFalse(screenTexts(bob).contains("The Fjord Band"));
    }

    @Test
    public void j32ABasicUserGetsTheUpgradeScreenForFriends() {
        HomeFragmentActivity home = new CollectionSteps(run).logIn("bob");
        drawer(home, DrawerListItem.MY_FRIENDS);
        // For a basic user the friends entry shows the upgrade dialog over home and starts no
        // activity.
        CollectionSteps.waitForFragment(home, com.sellenia.wamp.fragment.upgrade.UpgradeFullscreenDialog.TAG);
        assertEquals(null, shadowOf(AppRun.app()).getNextStartedActivity());
    }

    // ---- J77 --------------------------------------------------------------------------------

    @Test
    public void j77SharingSettingsDecideWhatFriendsSee() {
        SharingFavoritesFragmentActivity sharing = openSharingFavorites("alice");
        // Track sharing is on at the start.
        assertTrue(user("alice").shareTracks);

        // Tapping the row's title flips its switch.
        tap(decor(sharing), "Share all tracks");
        waitFor("the server stops sharing alice's tracks", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !user("alice").shareTracks;
            }
        });
        // Switching tracks off leaves album sharing on.
        assertTrue(user("alice").shareAlbums);
    }

    @Test
    public void j77AShareAllSwitchOffThatFailsKeepsTheCategoriesSharedBefore() {
        Store.User alice = user("alice");
        // Before login only albums are shared, the state the failed switch-off must leave in
        // place.
        alice.shareArtists = alice.sharePlaylists = alice.shareTracks = false;
        alice.shareAlbums = true;
        SharingFavoritesFragmentActivity sharing = openSharingFavorites("alice");

        // The server can't be reached when the share-all switch goes off.
        run.server.stop();
        // With the server stopped the switch-off can't be sent, and the network error toast shows.
        tap(decor(sharing), "Share my favorites");
        waitForToast(sharing.getString(R.string.network_error));

        ListView list = (ListView) sharing.findViewById(R.id.listView);
        // The share-all switch stays on and each category keeps its earlier state: albums on, the
        // rest off.
        assertTrue(sharingChecked(list, "Share my favorites"));
        assertTrue(sharingChecked(list, "Share all albums"));
        assertFalse(sharingChecked(list, "Share all artists"));
        assertFalse(sharingChecked(list, "Share all playlists"));
        assertFalse(sharingChecked(list, "Share all tracks"));
    }

    /** The user logs in and opens Settings' sharing of favourites. */
    private SharingFavoritesFragmentActivity openSharingFavorites(String user) {
        HomeFragmentActivity home = new CollectionSteps(run).logIn(user);
        drawer(home, DrawerListItem.SETTINGS);
        SettingsFragmentActivity settings = run.followTo(SettingsFragmentActivity.class);
        waitForText(settings, "Settings");
        // The sharing entry may lie below the first screen of settings, so it is scrolled into
        // view before the tap.
        CollectionSteps.scrollTo(settings, "Sharing favorites");
        tap(decor(settings), "Sharing favorites");
        SharingFavoritesFragmentActivity sharing = run.followTo(SharingFavoritesFragmentActivity.class);
        waitForText(sharing, "Share all tracks");
        return sharing;
    }

    private static boolean sharingChecked(ListView list, String title) {
        // Finds the settings row by its title and reads the checkbox inside it.
        return ((CheckBox) SettingsProfileSteps.row(list, title).findViewById(R.id.settingsCheckBox)).isChecked();
    }
}
