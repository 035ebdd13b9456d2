/*
 * Drives the app's offline features end to end under Robolectric. Each test starts the app, logs
 * in through the real login screens and acts through menus, dialogs and taps, then checks what the
 * screen shows, the device's database rows and files, and the replacement server's store. The app
 * run is the outer rule around the offline services helper; the helper's waitFor also runs the
 * services the app asks to start while it polls, whereas AppRun.waitFor does not, which lets a
 * test keep the download service idle until deliverServiceStarts. The helper steps at the top copy
 * what a person does and walk view trees. The grace-period tests rest on refreshSubscription
 * making the session fetch the server's new end date.
 */
package com.sellenia.wamp.offline;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sellenia.wamp.AlbumFragmentActivity;
import com.sellenia.wamp.AppRun;
import com.sellenia.wamp.HomeFragmentActivity;
import com.sellenia.wamp.LoginFragmentActivity;
import com.sellenia.wamp.OnboardingFragmentActivity;
import com.sellenia.wamp.R;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.enums.OfflineTrackState;
import com.sellenia.wamp.factory.AlbumFactory;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.factory.StorageFactory;
import com.sellenia.wamp.factory.TrackFactory;
import com.sellenia.wamp.fragment.login.LoginFragment;
import com.sellenia.wamp.misc.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import replacement.Store;

import static com.sellenia.wamp.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The offline jobs (jobs.md J57-J69, J34), each from the app's start with alice (premium) logged in
 * against the replacement server: what the screen shows, what files and rows the device then
 * holds, and what the server holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OfflineJobsTest {

    /**
     * The uuid of the playlist that restoring another device's offline content must also make
     * offline on this device.
     */
    private static final String PLAYLIST_511 = "a1000000-0000-4000-8000-000000000511";

    /**
     * Plain fields rather than separate rules, so the chain below is the only thing that orders
     * their setup and teardown.
     */
    public final AppRun run = new AppRun();
    public final OfflineRun services = new OfflineRun();

    /**
     * run is the outer rule: the app and server are set up before the offline services and torn
     * down after them.
     */
    @Rule
    public final org.junit.rules.RuleChain chain = org.junit.rules.RuleChain.outerRule(run).around(services);

    // ---- steps a person takes -------------------------------------------------------------

    private HomeFragmentActivity logInToHome(String username) {
        // The app opens on the login activity; its own login button opens the form fragment that
        // submitLoginForm waits for.
        LoginFragmentActivity activity = (LoginFragmentActivity) run.start();
        activity.findViewById(R.id.loginButton).performClick();
        submitLoginForm(activity, username);

        // Login leads to onboarding, and finishing it returns the Home activity the tests go on
        // from.
        return run.finishOnboarding(run.followTo(OnboardingFragmentActivity.class));
    }

    /** Once the login form shows, the user's name and password are typed and Log in tapped. */
    private static void submitLoginForm(final LoginFragmentActivity activity, String username) {
        // The fragment is found, resumed and given a view on later passes of the loop, so all
        // three are checked before anything is typed.
        waitFor("the login form is shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment form = activity.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG);
                return form != null && form.isResumed() && form.getView() != null;
            }
        });
        // Fields are looked up inside the fragment's view because the activity has a loginButton
        // of its own; the password typed is the username plus -password.
        View form = activity.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG).getView();
        ((EditText) form.findViewById(R.id.username)).setText(username);
        ((EditText) form.findViewById(R.id.password)).setText(username + "-password");
        form.findViewById(R.id.loginButton).performClick();
    }

    /** An album is opened (as from a list or a link) and its page is shown. */
    private AlbumFragmentActivity openAlbum(Activity from, int albumId) {
        // Navigation is started directly, as a tapped album row or link would start it, and
        // followTo returns the activity that opened.
        NavigationFactory.getInstance().showAlbum(albumId, from);
        return run.followTo(AlbumFragmentActivity.class);
    }

    /** The phone is on Wi-Fi (a fresh emulator is on mobile data). */
    private static void onWifi() {
        // The shadow ConnectivityManager now reports a connected Wi-Fi network; j59 leaves this
        // unset to get the app's question about mobile data.
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager)
                AppRun.app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0,
                true, android.net.NetworkInfo.State.CONNECTED));
    }

    /** The phone leaves Wi-Fi and is on mobile data. */
    private static void onMobile() {
        // Reports a connected mobile network instead; the offline privilege check then reads
        // NOT_ALLOWED_ON_3G, and the download queue pauses once told of the change.
        android.net.ConnectivityManager manager = (android.net.ConnectivityManager)
                AppRun.app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_MOBILE, 0,
                true, android.net.NetworkInfo.State.CONNECTED));
    }

    /**
     * The menu is built after the album loads, so the offline item must exist and be visible
     * before clickMenuItem can act on it.
     */
    private static AlbumFragmentActivity waitForAlbumActions(final AlbumFragmentActivity album) {
        waitFor("the album's actions are shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(album).getOptionsMenu() != null
                        && shadowOf(album).getOptionsMenu().findItem(R.id.action_add_to_offline) != null
                        && shadowOf(album).getOptionsMenu().findItem(R.id.action_add_to_offline).isVisible();
            }
        });
        return album;
    }

    /**
     * Only the latest toast is compared, so a matching toast that has since been followed by
     * another no longer counts.
     */
    private static void waitForToast(final String text) {
        waitFor("a toast shows \"" + text + "\"", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * Polls through the services helper so that the download service the app starts is run while
     * waiting; done means the track's offline state reads DOWNLOADED.
     */
    private void waitForDownloaded(final int trackId) {
        services.waitFor("track " + trackId + " is downloaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TrackFactory.getInstance().getOfflineTrackState(trackId) == OfflineTrackState.DOWNLOADED;
            }
        });
    }

    /**
     * The client is found through the server's record of the current session, so it is the one
     * this login created, not another of the user's clients.
     */
    private Store.Client thisDevice() {
        Store.User alice = run.server.store().user("alice");
        return alice.client(run.server.store().session(UserSession.getInstance().getLogin().getSessionId()).clientId);
    }

    /**
     * Offline files are named by Utils.md5 of the track id in the offline folder; j60 shows the
     * path following the chosen storage volume.
     */
    private static File offlineFile(int trackId) {
        return StorageFactory.getInstance().getFile("/offline", Utils.md5(trackId));
    }


    private com.sellenia.wamp.SettingsFragmentActivity openSettings(Activity from) {
        NavigationFactory.getInstance().showSettings(from);
        return run.followTo(com.sellenia.wamp.SettingsFragmentActivity.class);
    }

    /** Waits until the screen shows the text (scrolling its list to it), then taps it. */
    private void tapWhenShown(final Activity activity, final String text) {
        // scrollTo is retried on each poll because rows appear only once their lists have loaded.
        services.waitFor("the screen shows \"" + text + "\"", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return scrollTo(activity.getWindow().getDecorView(), text);
            }
        });
        AppRun.tap(activity.getWindow().getDecorView(), text);
    }

    /** Taps the dialog's button (the last view showing the text: a title may repeat it). */
    private void tapInDialog(String shown, String button) {
        // The dialog is first found by its prompt text, and only views in its own window are
        // searched for the button's text.
        java.util.List<TextView> views = new java.util.ArrayList<>();
        collectTexts(AppRun.waitForDialog(shown).getWindow().getDecorView(), button, views);
        // With a title and a button both reading, say, Delete, two views are collected in tree
        // order and the second, the button, is clicked; settle lets the click's work run.
        views.get(views.size() - 1).performClick();
        AppRun.settle();
    }

    /** AppRun.waitForDialog, with the services started as the app asks for them. */
    private void waitForDialogWithServices(final String text) {
        // Unlike AppRun.waitForDialog, polling here runs any service the app starts on its way to
        // the dialog. Only the latest dialog is checked, and it must still be showing.
        services.waitFor("a dialog shows \"" + text + "\"", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && AppRun.texts(dialog.getWindow().getDecorView()).contains(text);
            }
        });
    }

    /**
     * A hidden view's whole subtree is skipped, so nothing under a hidden parent is matched; the
     * text must match exactly.
     */
    private static void collectTexts(View view, String text, java.util.List<TextView> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            found.add((TextView) view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectTexts(((android.view.ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }

    /** The rows of the navigation drawer, as its list shows them when opened. */
    private static java.util.List<String> drawerRows(Activity activity) {
        // Rows are made from the drawer's adapter rather than read from the screen, so the drawer
        // need not be open or scrolled.
        android.widget.ListView drawer = (android.widget.ListView) activity.findViewById(R.id.drawerList);
        java.util.List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            // Each row is laid out at a fixed 600 by 100 before its texts are taken, as a row
            // shown in the list would be.
            View row = drawer.getAdapter().getView(i, null, drawer);
            row.layout(0, 0, 600, 100);
            rows.addAll(textsOf(row));
        }
        return rows;
    }

    /**
     * Collects visible TextViews depth first; unlike collectTexts it checks visibility per view
     * only, so it still descends into hidden groups.
     */
    private static java.util.List<String> textsOf(View view) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.addAll(textsOf(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Alice on Wi-Fi makes the album available offline from its page and waits for the download;
     * the album page stays in front.
     */
    private AlbumFragmentActivity withAlbumOffline(int albumId) {
        // Wi-Fi is set before login so the add is not stopped by the question about mobile data.
        onWifi();
        HomeFragmentActivity home = logInToHome("alice");
        AlbumFragmentActivity album = waitForAlbumActions(openAlbum(home, albumId));
        shadowOf(album).clickMenuItem(R.id.action_add_to_offline);
        waitForToast(album.getString(R.string.added_to_offline));
        // Waits for each track the server lists for the album, so the helper returns only once
        // every one reads DOWNLOADED.
        for (int trackId : run.server.store().album(albumId).trackIds) {
            waitForDownloaded(trackId);
        }
        return album;
    }

    /** From the album page: Home, then the drawer's offline switch; Offline content shows. */
    private com.sellenia.wamp.OfflineContentFragmentActivity goOffline(Activity from) {
        // The offline switch is on Home, so Home is opened first; the same view on the offline
        // screen switches back online.
        NavigationFactory.getInstance().showHome(from);
        HomeFragmentActivity home = run.followTo(HomeFragmentActivity.class);
        home.findViewById(R.id.offlineView).performClick();
        return run.followTo(com.sellenia.wamp.OfflineContentFragmentActivity.class);
    }

    /** In Offline content the album is opened and the track tapped. */
    private AlbumFragmentActivity playFromOfflineContent(Activity offline, int albumId, final int firstTrack) {
        // Rows are found by the titles the server store holds; the helper returns the album page
        // once the tapped track plays.
        tapWhenShown(offline, run.server.store().album(albumId).title);
        AlbumFragmentActivity album = run.followTo(AlbumFragmentActivity.class);
        tapWhenShown(album, run.server.store().track(firstTrack).title);
        waitForPlaying(firstTrack);
        return album;
    }

    /**
     * Playing means the player's current track is this one and its state is PLAYING; a null
     * current track counts as not yet.
     */
    private void waitForPlaying(final int firstTrack) {
        services.waitFor("track " + firstTrack + " plays", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return com.sellenia.wamp.factory.MusicFactory.getAudioPlayer().getCurrentTrack() != null
                        && com.sellenia.wamp.factory.MusicFactory.getAudioPlayer().getCurrentTrack().getTrackId() == firstTrack
                        && com.sellenia.wamp.factory.MusicFactory.getAudioPlayer().getState() == com.sellenia.wamp.enums.MusicServiceState.PLAYING;
            }
        });
    }

    /** The player plays the track to its end. */
    private static void playToTheEnd() {
        // Moves the main looper's clock past the time PlaybackRun.timeLeft reports, plus 100 ms,
        // so the current track ends and the next one starts.
        ShadowLooper.idleMainLooper(com.sellenia.wamp.playback.PlaybackRun.timeLeft() + 100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * readFully throws if the file is shorter than length, so head(file, 0x4000) also proves that
     * at least 16 KiB are on disk.
     */
    private static byte[] head(File file, int length) throws java.io.IOException {
        byte[] bytes = new byte[length];
        try (java.io.RandomAccessFile in = new java.io.RandomAccessFile(file, "r")) {
            in.readFully(bytes);
        }
        return bytes;
    }

    /** Scrolls the lists in the view tree until the text shows; false when no row shows it. */
    private static boolean scrollTo(View root, String text) {
        // A text already on screen needs no scrolling.
        if (AppRun.texts(root).contains(text)) {
            return true;
        }
        java.util.List<android.widget.ListView> lists = new java.util.ArrayList<>();
        collectLists(root, lists);
        for (android.widget.ListView list : lists) {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                // Each visible list is scrolled one row at a time, settling after each and
                // rechecking the whole tree; false comes only after every row of every list has
                // been selected once, and a list without an adapter is skipped.
                list.setSelection(i);
                AppRun.settle();
                if (AppRun.texts(root).contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Hidden subtrees are skipped, so only lists a person could see get scrolled.
     */
    private static void collectLists(View view, java.util.List<android.widget.ListView> lists) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof android.widget.ListView) {
            lists.add((android.widget.ListView) view);
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                collectLists(((android.view.ViewGroup) view).getChildAt(i), lists);
            }
        }
    }

    /**
     * Depth-first search for the first EditText, whatever its visibility; null when the tree has
     * none.
     */
    private static EditText firstEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Long-presses the row or grid cell that shows the text, as a person opens its context menu. */
    private static void longPress(Activity activity, String text) {
        // Starts from the first visible view showing the text.
        java.util.List<TextView> views = new java.util.ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), text, views);
        View row = views.get(0);
        // Climbs to the child directly under the ListView or GridView, since the context menu is
        // opened for that child; the text must sit inside such a row.
        while (!(row.getParent() instanceof android.widget.AbsListView)) {
            row = (View) row.getParent();
        }
        ((android.widget.AbsListView) row.getParent()).showContextMenuForChild(row);
        AppRun.settle();
    }

    /**
     * Formats string resources with arguments, as prompts that name a device or track need.
     */
    private static String str(int id, Object... args) {
        return AppRun.app().getString(id, args);
    }

    // ---- the jobs -------------------------------------------------------------------------

    @Test
    public void j57MakeAnAlbumAvailableOfflineAuthorisesTheDeviceAndDownloads() {
        // Wi-Fi first, so adding goes ahead without the question about mobile data.
        onWifi();
        HomeFragmentActivity home = logInToHome("alice");
        AlbumFragmentActivity album = waitForAlbumActions(openAlbum(home, 202));
        shadowOf(album).clickMenuItem(R.id.action_add_to_offline);
        waitForToast(album.getString(R.string.added_to_offline));

        // Right after the toast the server already marks this device authorised and lists the
        // album for it, and the device records the album offline, before any track has finished
        // downloading.
        assertTrue(thisDevice().authorizedForOffline);
        assertTrue(thisDevice().offlineAlbums.containsKey(202));
        assertTrue(AlbumFactory.getInstance().isOfflineAlbum(202));
        for (int trackId : run.server.store().album(202).trackIds) {
            waitForDownloaded(trackId);
            // A non-empty file shows data was written; j58 checks that it holds more than the 16
            // KiB head.
            assertTrue(offlineFile(trackId).length() > 0);
        }
    }

    @Test
    public void j57ABasicUserIsOfferedTheUpgradeInstead() {
        // bob is the basic user, for whom offline is refused.
        onWifi();
        HomeFragmentActivity home = logInToHome("bob");
        final AlbumFragmentActivity album = waitForAlbumActions(openAlbum(home, 202));
        shadowOf(album).clickMenuItem(R.id.action_add_to_offline);
        // The upgrade prompt is a fragment found by its tag; its presence, not any text, is
        // checked.
        waitFor("the upgrade prompt is shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return album.getSupportFragmentManager().findFragmentByTag(
                        com.sellenia.wamp.fragment.upgrade.UpgradeFullscreenDialog.TAG) != null;
            }
        });
        assertTrue(!AlbumFactory.getInstance().isOfflineAlbum(202));
        Store.User bob = run.server.store().user("bob");
        // Every one of the basic user's clients on the server stays unauthorised with no offline
        // albums, so the refused add changed nothing there.
        for (Store.Client client : bob.clients) {
            assertTrue(!client.authorizedForOffline && client.offlineAlbums.isEmpty());
        }
    }

    @Test
    public void j59OnMobileDataTheAppAsksAndDownloadsOnceAllowed() {
        // No onWifi here: the starting network is mobile data, which makes the app ask before
        // downloading.
        HomeFragmentActivity home = logInToHome("alice");
        AlbumFragmentActivity album = waitForAlbumActions(openAlbum(home, 203));
        shadowOf(album).clickMenuItem(R.id.action_add_to_offline);

        // The question about mobile data appears as a dialog; answering yes lets the add go on.
        android.app.Dialog prompt = AppRun.waitForDialog(album.getString(R.string.offlining_not_allowed));
        AppRun.tap(prompt.getWindow().getDecorView(), album.getString(R.string.yes));
        waitForToast(album.getString(R.string.added_to_offline));

        // The yes answer is kept in SecurePreferences under allow_3g_offline, read with false as
        // its default.
        assertTrue(com.sellenia.wamp.util.SecurePreferences.getInstance().getBoolean("allow_3g_offline", false));
        assertTrue(thisDevice().offlineAlbums.containsKey(203));
        for (int trackId : run.server.store().album(203).trackIds) {
            waitForDownloaded(trackId);
        }
    }

    @Test
    public void j66AuthoriseThisDeviceFromSettingsUnderAName() {
        onWifi();
        HomeFragmentActivity home = logInToHome("alice");
        com.sellenia.wamp.SettingsFragmentActivity settings = openSettings(home);
        // Opening settings does not authorise the device; only the named dialog below does.
        assertTrue(!thisDevice().authorizedForOffline);

        tapWhenShown(settings, str(R.string.authorize));
        // The naming dialog is found by its OK button, and its first EditText takes the device
        // name.
        android.app.Dialog dialog = AppRun.waitForDialog(str(R.string.ok));
        firstEditText(dialog.getWindow().getDecorView()).setText("Alice Phone");
        AppRun.tap(dialog.getWindow().getDecorView(), str(R.string.ok));
        waitForToast(str(R.string.authorized));

        assertTrue(thisDevice().authorizedForOffline);
        assertEquals("Alice Phone", thisDevice().name);
        // The session's own copy of the client is updated as well as the server's record.
        assertTrue(UserSession.getInstance().getSession().getClient().isAuthorizedForOffline());
    }

    @Test
    public void j67TheAuthorisedDevicesAreListedAndOneIsDeauthorised() {
        onWifi();
        HomeFragmentActivity home = logInToHome("alice");
        com.sellenia.wamp.SettingsFragmentActivity settings = openSettings(home);
        tapWhenShown(settings, str(R.string.authorized_devices));
        // The devices screen lists the user's other authorised clients by the names the server
        // store gives them.
        Activity devices = run.followTo(com.sellenia.wamp.AuthorizedDevicesFragmentActivity.class);

        tapWhenShown(devices, "Alice Old Phone");
        assertTrue(AppRun.screenTexts(devices).contains("Alice Tablet"));
        // The prompt names the chosen device, and the confirm button is the last view reading
        // Deauthorize.
        tapInDialog(str(R.string.deauthorize_other_prompt, "Alice Old Phone"), str(R.string.deauthorize));
        waitForToast(str(R.string.deauthorized_other));

        // One client loses its authorisation and the other keeps it, so only the chosen one was
        // changed.
        assertTrue(!run.server.store().user("alice").client(7002).authorizedForOffline);
        assertTrue(run.server.store().user("alice").client(7001).authorizedForOffline);
    }

    @Test
    public void j68DeleteAllOfflineContentFromSettings() {
        AlbumFragmentActivity page = withAlbumOffline(202);
        int firstTrack = run.server.store().album(202).trackIds.get(0);
        // The file handle is taken before deleting, so its absence can be checked afterwards.
        File file = offlineFile(firstTrack);
        com.sellenia.wamp.SettingsFragmentActivity settings = openSettings(page);

        tapWhenShown(settings, str(R.string.delete_offline_content));
        tapInDialog(str(R.string.delete_offline_content_prompt), str(R.string.delete));
        waitForToast(str(R.string.offline_content_deleted));

        // Deleting clears the file, the track and album rows on the device, and the album list the
        // server holds for this device.
        assertTrue(!file.exists());
        assertTrue(!TrackFactory.getInstance().isOfflineTrack(firstTrack));
        assertTrue(!AlbumFactory.getInstance().isOfflineAlbum(202));
        assertTrue(thisDevice().offlineAlbums.isEmpty());
    }

    @Test
    public void j69RestoreTheOfflineContentOfAnotherDevice() {
        onWifi();
        HomeFragmentActivity home = logInToHome("alice");
        com.sellenia.wamp.SettingsFragmentActivity settings = openSettings(home);

        // Restoring first lists the user's devices in a dialog, then asks for confirmation with a
        // warning.
        tapWhenShown(settings, str(R.string.restore_offline_content));
        android.app.Dialog devices = AppRun.waitForDialog("Alice Tablet");
        AppRun.tap(devices.getWindow().getDecorView(), "Alice Tablet");
        tapInDialog(str(R.string.restore_offline_content_warning), str(R.string.yes));

        // The device's own rows and the server's list are polled separately, since each is updated
        // asynchronously.
        services.waitFor("album 201 and the playlist are offline", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AlbumFactory.getInstance().isOfflineAlbum(201)
                        && com.sellenia.wamp.factory.PlaylistFactory.getInstance().isOfflinePlaylist(PLAYLIST_511);
            }
        });
        services.waitFor("the server lists the restored content for this device", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return thisDevice().authorizedForOffline && thisDevice().offlineAlbums.containsKey(201)
                        && thisDevice().offlinePlaylists.containsKey(PLAYLIST_511);
            }
        });
        // The restored album's tracks are then downloaded like any other offline album.
        for (int trackId : run.server.store().album(201).trackIds) {
            waitForDownloaded(trackId);
        }
    }

    @Test
    public void j61RemoveAnAlbumFromOffline() {
        final AlbumFragmentActivity album = withAlbumOffline(202);
        int firstTrack = run.server.store().album(202).trackIds.get(0);
        File file = offlineFile(firstTrack);
        assertTrue(file.exists());

        // The remove item shows once the menu reflects the album being offline, so the menu is
        // waited on again before it is clicked.
        services.waitFor("the album offers removal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(album).getOptionsMenu() != null
                        && shadowOf(album).getOptionsMenu().findItem(R.id.action_remove_from_offline) != null
                        && shadowOf(album).getOptionsMenu().findItem(R.id.action_remove_from_offline).isVisible();
            }
        });
        shadowOf(album).clickMenuItem(R.id.action_remove_from_offline);
        tapInDialog(str(R.string.remove_from_offline_prompt), str(R.string.remove));
        waitForToast(str(R.string.removed_from_offline));

        assertTrue(!AlbumFactory.getInstance().isOfflineAlbum(202));
        assertTrue(!TrackFactory.getInstance().isOfflineTrack(firstTrack));
        assertTrue(!file.exists());
        // The server's list is polled rather than asserted at once, as it may change after the
        // local removal and its toast.
        services.waitFor("the server no longer lists the album", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !thisDevice().offlineAlbums.containsKey(202);
            }
        });
    }

    @Test
    public void j63SwitchToOfflineModeAndBackOnline() {
        // Goes offline by hand here, so the session state can be checked between the steps.
        AlbumFragmentActivity album = withAlbumOffline(202);
        NavigationFactory.getInstance().showHome(album);
        HomeFragmentActivity home = run.followTo(HomeFragmentActivity.class);
        home.findViewById(R.id.offlineView).performClick();
        com.sellenia.wamp.OfflineContentFragmentActivity offline = run.followTo(com.sellenia.wamp.OfflineContentFragmentActivity.class);
        // Offline mode is a session state, not only a screen.
        assertTrue(UserSession.getInstance().isOffline());
        // In offline mode the drawer keeps Offline content and Settings but drops What's new; the
        // list is printed when an assert fails.
        java.util.List<String> drawer = drawerRows(offline);
        assertTrue(drawer.toString(), drawer.contains(str(R.string.offline_content)) && drawer.contains(str(R.string.settings)));
        assertTrue(drawer.toString(), !drawer.contains(str(R.string.whats_new)));
        assertTrue(AppRun.screenTexts(offline).contains("Harbour Lights"));

        // The same switch on the offline screen goes back online; the logged-in state returns
        // asynchronously, hence the wait.
        offline.findViewById(R.id.offlineView).performClick();
        run.followTo(HomeFragmentActivity.class);
        AppRun.waitFor("the app is online again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UserSession.getInstance().isLoggedIn();
            }
        });
        assertTrue(!UserSession.getInstance().isOffline());
    }

    @Test
    public void j64PlayADownloadedTrackOfflineDecryptsItAndEncryptsItAgainAfterwards() throws Exception {
        // Track 306 is the album's first track and 307, titled Lighthouse, another one on it.
        AlbumFragmentActivity page = withAlbumOffline(202);
        final int first = 306;
        File file = offlineFile(first);
        // Downloaded files keep their first 16 KiB encrypted in the database and zeros on disk.
        assertTrue(java.util.Arrays.equals(new byte[0x4000], head(file, 0x4000)));
        // The database marks the track encrypted while its head is blank on disk.
        assertTrue(TrackFactory.getInstance().isOfflineTrackEncrypted(first));

        // Online, a downloaded track whose file is gone is streamed instead.
        assertTrue(offlineFile(307).delete());
        tapWhenShown(page, "Lighthouse");
        waitForPlaying(307);
        // A stream is shown by the player not using an offline source.
        assertTrue(!com.sellenia.wamp.player.MusicService.isOfflineSource());

        // Playing 306 offline decrypts its head in place, so the file then begins with a RIFF
        // header and is no longer marked encrypted.
        playFromOfflineContent(goOffline(page), 202, first);
        assertTrue(com.sellenia.wamp.player.MusicService.isOfflineSource());
        byte[] start = head(file, 0x4000);
        assertEquals("RIFF", new String(start, 0, 4, "US-ASCII"));
        assertTrue(!TrackFactory.getInstance().isOfflineTrackEncrypted(first));

        // The track ends and the next one starts: the first is encrypted again.
        playToTheEnd();
        // Re-encryption follows the track change, so it is polled; the head is then zeros again.
        services.waitFor("track " + first + " is encrypted again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TrackFactory.getInstance().isOfflineTrackEncrypted(first);
            }
        });
        assertTrue(java.util.Arrays.equals(new byte[0x4000], head(file, 0x4000)));
    }

    @Test
    public void j46InOfflineModeATrackWhoseFileIsGoneIsExplained() {
        // With 307's file gone in offline mode there is nothing to stream instead, so the app
        // explains it in a dialog naming the track and the player stays stopped.
        AlbumFragmentActivity page = withAlbumOffline(202);
        assertTrue(offlineFile(307).delete());
        com.sellenia.wamp.OfflineContentFragmentActivity offline = goOffline(page);
        tapWhenShown(offline, "Harbour Lights");
        AlbumFragmentActivity album = run.followTo(AlbumFragmentActivity.class);
        tapWhenShown(album, "Lighthouse");
        waitForDialogWithServices(str(R.string.offline_track_not_available_external_storage, "Lighthouse"));
        assertEquals(com.sellenia.wamp.enums.MusicServiceState.STOPPED,
                com.sellenia.wamp.factory.MusicFactory.getAudioPlayer().getState());
    }

    @Test
    public void j46OfflinePlayAfterTheOfflinePeriodEndedAsksToGoOnline() {
        AlbumFragmentActivity page = withAlbumOffline(202);
        // The subscription ended 20 days ago (offline play is allowed 15 days past its end); the
        // app learns it when it is next online.
        synchronized (run.server.store()) {
            // The store is locked while it is changed, as other code may read it at the same time.
            // 20 days is 1,728,000,000 ms, five days past the 15-day grace.
            run.server.store().user("alice").validUntil = System.currentTimeMillis() - 20L * 24 * 3600 * 1000;
        }
        // Going back online lets the app fetch the new end date; the wait passes once the
        // session's grace end lies in the past.
        goOffline(page).findViewById(R.id.offlineView).performClick();
        run.followTo(HomeFragmentActivity.class);
        services.waitFor("the app knows the subscription's end", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UserSession.getInstance().getUserSubscription().getAllowOfflineUntil().before(new java.util.Date());
            }
        });

        // run.current() is the Home activity just reached, from which offline mode is entered
        // again.
        com.sellenia.wamp.OfflineContentFragmentActivity offline = goOffline(run.current());
        tapWhenShown(offline, "Harbour Lights");
        AlbumFragmentActivity album = run.followTo(AlbumFragmentActivity.class);
        tapWhenShown(album, "Sea Breeze");
        // The expired prompt offers Log in, which opens the login activity, and nothing plays.
        waitForDialogWithServices(str(R.string.offline_expired));
        tapInDialog(str(R.string.offline_expired), str(R.string.log_in));
        run.followTo(LoginFragmentActivity.class);
        assertTrue(com.sellenia.wamp.factory.MusicFactory.getAudioPlayer().getState()
                != com.sellenia.wamp.enums.MusicServiceState.PLAYING);
    }

    @Test
    public void j65OfflinePlaysAreStoredAndReportedWhenBackOnline() {
        AlbumFragmentActivity page = withAlbumOffline(202);
        com.sellenia.wamp.OfflineContentFragmentActivity offline = goOffline(page);
        // Mobile data is set after going offline; offline play goes ahead on it.
        onMobile();
        playFromOfflineContent(offline, 202, 306);
        playToTheEnd();
        services.waitFor("the play is stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                java.util.List<com.sellenia.wamp.model.OfflinePlay> plays = com.sellenia.wamp.database.dao.OfflinePlaysDao.getOfflinePlays();
                return plays != null && !plays.isEmpty();
            }
        });
        // The play is kept in the device's table, and the server holds none while offline.
        assertTrue(run.server.store().plays.isEmpty());

        // Going online sends the stored play, which carries the track and the user's id.
        run.current().findViewById(R.id.offlineView).performClick();
        run.followTo(HomeFragmentActivity.class);
        services.waitFor("the server holds the play", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !run.server.store().plays.isEmpty();
            }
        });
        assertEquals(306, run.server.store().plays.get(0).trackId);
        assertEquals(run.server.store().user("alice").id, run.server.store().plays.get(0).userId);
        // The device's stored play is removed once sent; null and empty both count as none.
        services.waitFor("the stored play is deleted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                java.util.List<com.sellenia.wamp.model.OfflinePlay> plays = com.sellenia.wamp.database.dao.OfflinePlaysDao.getOfflinePlays();
                return plays == null || plays.isEmpty();
            }
        });
    }

    @Test
    public void j75ScrobblesOfOfflinePlaysAreKeptAndSentToLastFmWhenBackOnline() {
        AlbumFragmentActivity page = withAlbumOffline(202);
        // SocialJobsTest's helpers open the Last.fm form from the album page and sign in there.
        View form = com.sellenia.wamp.social.SocialJobsTest.lastFmForm(run, page);
        com.sellenia.wamp.social.SocialJobsTest.authenticateLastFm(form, "alicefm-password");
        com.sellenia.wamp.collection.CollectionSteps.waitForText(form, str(R.string.lastfm_change_user));
        // The form's context is the activity that shows it, from which offline mode is entered.
        com.sellenia.wamp.OfflineContentFragmentActivity offline = goOffline((Activity) form.getContext());
        playFromOfflineContent(offline, 202, 306);
        // The player plays on past half of the track.
        ShadowLooper.idleMainLooper(run.server.store().track(306).duration * 500L + 1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The idle above adds duration × 500 ms, half of a duration in seconds, plus one second:
        // for a 200 s track that is 101,000 ms.
        services.waitFor("the scrobble is kept on the device", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return com.sellenia.wamp.database.dao.ScrobbleTracksDao.getScrobbleTracks() != null;
            }
        });
        // Nothing reaches Last.fm while offline.
        assertTrue(run.server.lastFm.scrobblesOf("alicefm").isEmpty());

        // Going online sends the kept scrobble; the DAO then reports no rows as null.
        run.current().findViewById(R.id.offlineView).performClick();
        run.followTo(HomeFragmentActivity.class);
        services.waitFor("the kept scrobble reaches Last.fm", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return run.server.lastFm.scrobblesOf("alicefm").size() == 1;
            }
        });
        assertEquals("Sea Breeze", run.server.lastFm.scrobblesOf("alicefm").get(0).track);
        services.waitFor("the sent scrobble leaves the device", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return com.sellenia.wamp.database.dao.ScrobbleTracksDao.getScrobbleTracks() == null;
            }
        });
    }

    @Test
    public void j58TheDownloadQueueShowsQueuedTracksAndTheServiceDownloadsThemWithArtwork() {
        // Started as in j57, but the later waits use AppRun.waitFor, so the service start the app
        // asks for is held back.
        onWifi();
        HomeFragmentActivity home = logInToHome("alice");
        AlbumFragmentActivity album = waitForAlbumActions(openAlbum(home, 202));
        shadowOf(album).clickMenuItem(R.id.action_add_to_offline);
        // The download service is not started yet: the tracks wait in the queue.
        waitForToast(str(R.string.added_to_offline));
        // The album's three tracks stay in the download manager's queue while the service is not
        // started.
        waitFor("the queue holds the album's tracks", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return com.sellenia.wamp.offline.DownloadManager.getInstance().getAllQueuedTracks().size() == 3;
            }
        });
        // Tab index 2 opens the download queue.
        NavigationFactory.getInstance().showOfflineContent(album, 2);
        com.sellenia.wamp.OfflineContentFragmentActivity queue = run.followTo(com.sellenia.wamp.OfflineContentFragmentActivity.class);
        java.util.List<String> shown = AppRun.screenTexts(queue);
        assertTrue(shown.toString(), shown.contains("Sea Breeze") && shown.contains("Lighthouse"));
        // A queued track's state reads QUEUED until the service takes it.
        assertEquals(OfflineTrackState.QUEUED, TrackFactory.getInstance().getOfflineTrackState(307));

        // Runs the service start the app asked for; the downloads begin only now.
        services.deliverServiceStarts();
        for (int trackId : run.server.store().album(202).trackIds) {
            waitForDownloaded(trackId);
            // More than 0x4000 bytes shows the track was written past its blanked 16 KiB head.
            assertTrue(offlineFile(trackId).length() > 0x4000);
        }
        // When the queue empties the download service stops itself, and downloaded tracks leave
        // the queue list.
        services.waitFor("the queue is empty and the service stopped", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return com.sellenia.wamp.offline.DownloadManager.getInstance().getAllQueuedTracks().isEmpty()
                        && com.sellenia.wamp.offline.DownloadManager.getInstance().getState() == com.sellenia.wamp.enums.DownloadServiceState.STOPPED;
            }
        });
        assertTrue(!AppRun.screenTexts(queue).contains("Lighthouse"));
        services.waitFor("the album's artwork is stored", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Artwork is stored under the first storage location's app-specific files folder.
                File[] artwork = new File(StorageFactory.getInstance().getStorageLocations().get(0).getPath()
                        + "/Android/data/com.sellenia.wamp/files/artwork").listFiles();
                return artwork != null && artwork.length > 0;
            }
        });
    }

    @Test
    public void j62BrowseOfflineContentTabsAndSort() {
        // Opening offline content with no tab index shows the albums tab; the three tab titles are
        // checked on screen.
        AlbumFragmentActivity page = withAlbumOffline(202);
        NavigationFactory.getInstance().showOfflineContent(page);
        com.sellenia.wamp.OfflineContentFragmentActivity offline = run.followTo(com.sellenia.wamp.OfflineContentFragmentActivity.class);
        java.util.List<String> shown = AppRun.screenTexts(offline);
        assertTrue(shown.toString(), shown.contains(str(R.string.offline_albums)) && shown.contains(str(R.string.offline_playlists))
                && shown.contains(str(R.string.download_queue)));
        assertTrue(shown.toString(), shown.contains("Harbour Lights"));

        // The sort dialog is found by its Title A-Z option.
        shadowOf(offline).clickMenuItem(R.id.action_sort);
        AppRun.tap(AppRun.waitForDialog("Title A-Z").getWindow().getDecorView(), "Title A-Z");
        // Title A-Z is stored as 1 under sort_offline_albums, read with 0 as its default.
        assertEquals(1, com.sellenia.wamp.util.SecurePreferences.getInstance().getInt("sort_offline_albums", 0));
        assertTrue(AppRun.screenTexts(offline).contains("Harbour Lights"));
    }

    @Test
    public void j34SearchOfflineContentInOfflineMode() {
        // Search is opened while offline, so results come from the device's downloads.
        AlbumFragmentActivity page = withAlbumOffline(202);
        com.sellenia.wamp.OfflineContentFragmentActivity offline = goOffline(page);
        NavigationFactory.getInstance().showSearch(offline);
        final com.sellenia.wamp.SearchFragmentActivity search = run.followTo(com.sellenia.wamp.SearchFragmentActivity.class);
        // The search field is the action bar's custom view.
        android.support.v7.widget.SearchView field = (android.support.v7.widget.SearchView) search.getSupportActionBar().getCustomView();
        // Submit is false: the query is only typed, and results must follow from typing alone.
        field.setQuery("Sea", false);
        services.waitFor("the offline results show", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppRun.screenTexts(search).contains("Sea Breeze");
            }
        });
        // Sea matches Sea Breeze but not Lighthouse, so the offline results are filtered.
        assertTrue(!AppRun.screenTexts(search).contains("Lighthouse"));
    }

    @Test
    @Config(shadows = ShadowSdCardContext.class)
    public void j60WithTwoCardsMountedTheExternalLocationIsTheFirstCard() {
        // Both j60 tests use the shadow context that reports mounted cards from its static fields.
        onWifi();
        // Cleared before login so the app starts with internal storage alone, whatever an earlier
        // test left set.
        ShadowSdCardContext.card = null;
        logInToHome("alice");
        // An SD card and a USB drive are mounted.
        File card = new File(AppRun.app().getCacheDir().getParentFile(), "sdcard1");
        // Both cards are set only for the mount broadcast; the receiver reads them while settle
        // runs.
        ShadowSdCardContext.card = card;
        ShadowSdCardContext.secondCard = new File(AppRun.app().getCacheDir().getParentFile(), "usbdrive");
        AppRun.app().sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_MEDIA_MOUNTED));
        AppRun.settle();
        // Cleared straight after, so the counts below rest on what the app recorded, not on what
        // the shadow now reports.
        ShadowSdCardContext.card = null;
        ShadowSdCardContext.secondCard = null;
        // The download location offers the phone and the first card, once each.
        assertEquals(2, StorageFactory.getInstance().getStorageLocationsCount());
        assertEquals(com.sellenia.wamp.enums.StorageLocation.EXTERNAL, StorageFactory.getInstance().getStorageLocation(1));
        // Location 1 is the first card's path; the USB drive is not offered.
        assertEquals(card.getAbsolutePath(), StorageFactory.getInstance().getStorageLocation(1).getPath());
    }

    @Test
    @Config(shadows = ShadowSdCardContext.class)
    public void j60NewDownloadsGoToTheChosenStorageVolume() throws Exception {
        onWifi();
        ShadowSdCardContext.card = null;
        HomeFragmentActivity home = logInToHome("alice");
        // Before a card is mounted only internal storage is offered.
        assertEquals(1, StorageFactory.getInstance().getStorageLocationsCount());
        // An SD card is put in and mounted.
        File card = new File(AppRun.app().getCacheDir().getParentFile(), "sdcard1");
        ShadowSdCardContext.card = card;
        // (The platform's broadcast carries the card's file: URI, which the manifest's filter, having
        // no <data android:scheme="file"/>, does not match; the receiver ignores the intent's data.)
        AppRun.app().sendBroadcast(new android.content.Intent(android.content.Intent.ACTION_MEDIA_MOUNTED));
        // settle runs the receiver, which rebuilds the storage locations.
        AppRun.settle();
        assertEquals(2, StorageFactory.getInstance().getStorageLocationsCount());

        com.sellenia.wamp.SettingsFragmentActivity settings = openSettings(home);
        final String title = str(R.string.download_location);
        final com.sellenia.wamp.SettingsFragmentActivity shown = settings;
        // The settings list is scrolled until the download location row shows.
        services.waitFor("the settings show the download location", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return scrollTo(shown.getWindow().getDecorView(), title);
            }
        });
        java.util.List<TextView> labels = new java.util.ArrayList<>();
        collectTexts(settings.getWindow().getDecorView(), title, labels);
        // Climbs from the row's label to the child directly under the ListView, then finds the
        // spinner inside that row.
        View row = labels.get(0);
        while (!(row.getParent() instanceof android.widget.ListView)) {
            row = (View) row.getParent();
        }
        android.widget.Spinner spinner = (android.widget.Spinner) row.findViewById(R.id.settingsSpinner);
        assertEquals(2, spinner.getAdapter().getCount());
        assertTrue(spinner.isEnabled());
        // Internal storage is selected at first; choosing item 1 selects external storage.
        assertEquals(str(R.string.storage_internal), ((TextView) spinner.getSelectedView()).getText().toString());
        spinner.setSelection(1);
        AppRun.settle();
        assertEquals(str(R.string.storage_external), ((TextView) spinner.getSelectedView()).getText().toString());
        // The choice is kept in SecurePreferences under storage_location, as 1.
        assertEquals(1, com.sellenia.wamp.util.SecurePreferences.getInstance().getInt("storage_location", 0));

        AlbumFragmentActivity album = waitForAlbumActions(openAlbum(settings, 202));
        shadowOf(album).clickMenuItem(R.id.action_add_to_offline);
        waitForToast(str(R.string.added_to_offline));
        waitForDownloaded(305);
        // The new download's file path starts with the card's path.
        assertTrue(offlineFile(305).getAbsolutePath(), offlineFile(305).getAbsolutePath().startsWith(card.getAbsolutePath()));
        // The card is cleared before the row is read, so the EXTERNAL answer comes from the
        // track's database row, not from what is mounted now.
        ShadowSdCardContext.card = null;
        assertEquals(com.sellenia.wamp.enums.StorageLocation.EXTERNAL,
                com.sellenia.wamp.database.dao.OfflineTracksDao.getOfflineTrackStorageLocation(305));
    }

    @Test
    public void j58TheQueueShowsTheProgressAndTheNotificationAndPausesOnMobileData() {
        final java.util.concurrent.CountDownLatch network = new java.util.concurrent.CountDownLatch(1);
        // The latch is given to the server store as its audioHold; the first track's download then
        // stays part-way until countDown.
        run.server.store().audioHold = network;
        onWifi();
        HomeFragmentActivity home = logInToHome("alice");
        AlbumFragmentActivity album = waitForAlbumActions(openAlbum(home, 202));
        shadowOf(album).clickMenuItem(R.id.action_add_to_offline);
        waitForToast(str(R.string.added_to_offline));
        NavigationFactory.getInstance().showOfflineContent(album, 2);
        com.sellenia.wamp.OfflineContentFragmentActivity queue = run.followTo(com.sellenia.wamp.OfflineContentFragmentActivity.class);
        final int first = run.server.store().album(202).trackIds.get(0);
        final Store.Track track = run.server.store().track(first);

        // Half of the first track has come: the queue shows it, the notification names it.
        final android.widget.ProgressBar bar = (android.widget.ProgressBar) queue.findViewById(R.id.progressBar);
        // The progress bar is strictly between zero and its maximum, so the download has started
        // but not finished.
        services.waitFor("the queue shows the first track half downloaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return bar.getProgress() > 0 && bar.getProgress() < bar.getMax();
            }
        });
        assertEquals(track.title, ((TextView) queue.findViewById(R.id.trackTitle)).getText().toString());
        // The running download service's last foreground notification names the artist and track.
        DownloadService service = services.service(DownloadService.class);
        android.app.Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(str(R.string.downloading_notification, run.server.store().artist(track.artistId).name, track.title),
                shadowOf(notification).getContentText().toString());

        // The phone leaves Wi-Fi: the download pauses and the queue asks to allow mobile data.
        onMobile();
        // The connectivity broadcast tells the app's receivers that the network changed.
        AppRun.app().sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        AppRun.settle();
        AppRun.waitForDialog(str(R.string.mobile_offlining_not_allowed_prompt));
        assertEquals(com.sellenia.wamp.enums.DownloadServiceState.PAUSED, DownloadManager.getInstance().getState());
        // Pausing also takes the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
        // The latch is released only after the pause, so the held transfer can end and the track's
        // state settles at PAUSED.
        network.countDown();
        services.waitFor("the first track is paused part-way", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TrackFactory.getInstance().getOfflineTrackState(first) == OfflineTrackState.PAUSED;
            }
        });
        // The file holds some bytes but fewer than the bar's maximum, the bound the progress check
        // used.
        assertTrue(offlineFile(first).length() > 0 && offlineFile(first).length() < bar.getMax());
    }

    @Test
    public void j62TheOfflineAlbumsContextMenuPlaysAndRemoves() {
        AlbumFragmentActivity page = withAlbumOffline(202);
        NavigationFactory.getInstance().showOfflineContent(page);
        final com.sellenia.wamp.OfflineContentFragmentActivity offline = run.followTo(com.sellenia.wamp.OfflineContentFragmentActivity.class);
        String title = run.server.store().album(202).title;

        // The long press opens the album cell's context menu, shown as a dialog found by its Play
        // now item.
        longPress(offline, title);
        android.app.Dialog menu = AppRun.waitForDialog(str(R.string.play_now));
        assertTrue(AppRun.texts(menu.getWindow().getDecorView()).contains(str(R.string.remove_from_offline)));
        AppRun.tap(menu.getWindow().getDecorView(), str(R.string.play_now));
        waitForPlaying(run.server.store().album(202).trackIds.get(0));

        // A second long press, this time for removal, confirmed in the removal prompt.
        longPress(offline, title);
        AppRun.tap(AppRun.waitForDialog(str(R.string.remove_from_offline)).getWindow().getDecorView(), str(R.string.remove_from_offline));
        tapInDialog(str(R.string.remove_from_offline_prompt), str(R.string.remove));
        services.waitFor("the grid shows no offline albums", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The empty-grid text shows once the only offline album is gone.
                return AppRun.screenTexts(offline).contains(str(R.string.no_offline_albums));
            }
        });
        assertTrue(!AlbumFactory.getInstance().isOfflineAlbum(202));
    }

    @Test
    public void j64PlayingOfflinePastTheGracePeriodAsksToLogIn() {
        AlbumFragmentActivity page = withAlbumOffline(202);
        // 16 days past the end is one day beyond the 15-day grace.
        refreshSubscription(System.currentTimeMillis() - 16L * 24 * 3600 * 1000);
        com.sellenia.wamp.OfflineContentFragmentActivity offline = goOffline(page);
        tapWhenShown(offline, run.server.store().album(202).title);
        AlbumFragmentActivity album = run.followTo(AlbumFragmentActivity.class);
        tapWhenShown(album, run.server.store().track(306).title);
        final String expired = str(R.string.offline_expired);
        // Polls through the services helper so the service started by the tap can run up to the
        // prompt.
        services.waitFor("the offline-expired prompt shows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                return dialog != null && dialog.isShowing() && AppRun.texts(dialog.getWindow().getDecorView()).contains(expired);
            }
        });
        assertTrue(com.sellenia.wamp.factory.MusicFactory.getAudioPlayer().getState() != com.sellenia.wamp.enums.MusicServiceState.PLAYING);

        tapInDialog(expired, str(R.string.log_in));
        LoginFragmentActivity login = run.followTo(LoginFragmentActivity.class);
        // The login screen is opened with OFFLINE_EXPIRED as its login_action extra.
        assertEquals(com.sellenia.wamp.enums.LoginAction.OFFLINE_EXPIRED, login.getIntent().getSerializableExtra("login_action"));

        // Alice has renewed; once she logs in the track plays.
        run.server.store().user("alice").validUntil = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        // After logging in again with a renewed subscription, the app goes to Now playing and
        // plays the track that was refused.
        submitLoginForm(login, "alice");
        run.followTo(com.sellenia.wamp.NowPlayingFragmentActivity.class);
        waitForPlaying(306);
        assertTrue(UserSession.getInstance().isLoggedIn());
    }

    // ---- the rules they rest on -----------------------------------------------------------

    private void refreshSubscription(final long validUntil) {
        // Changes the end date on the server, then asks the app to fetch the session again.
        run.server.store().user("alice").validUntil = validUntil;
        // A one-element array, because the anonymous listener can write only through a final
        // reference.
        final boolean[] done = {false};
        com.sellenia.wamp.factory.AuthorizationFactory.getInstance().updateUserSessionAsync(
                new com.sellenia.wamp.interfaces.UpdateUserSessionListener() {
                    @Override
                    public void onUserSessionUpdated() {
                        done[0] = true;
                    }
                });
        services.waitFor("the subscription is refreshed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both the callback and a session end date within 1,000 ms of the value set are
                // needed.
                return done[0] && Math.abs(UserSession.getInstance().getUserSubscription().getValidUntil().getTime() - validUntil) < 1000;
            }
        });
    }

    private static com.sellenia.wamp.model.Track track(int trackId) {
        // Reads the track row the device stored when it downloaded the album.
        return com.sellenia.wamp.database.dao.TrackDao.getTrack(trackId);
    }

    @Test
    public void offlinePlayStopsFifteenDaysAfterTheSubscriptionEndsWhileTheDeviceChecksStayInForce() {
        AlbumFragmentActivity page = withAlbumOffline(202);
        long day = 24L * 3600 * 1000;
        // On Wi-Fi with an authorised device and an active subscription offline is OK; on mobile
        // data it becomes NOT_ALLOWED_ON_3G.
        assertEquals(com.sellenia.wamp.enums.OfflinePrivilege.OK, Utils.getOfflinePrivilege());
        onMobile();
        assertEquals(com.sellenia.wamp.enums.OfflinePrivilege.NOT_ALLOWED_ON_3G, Utils.getOfflinePrivilege());

        // 10 days past the end is within the 15-day grace, so playing offline is still OK_OFFLINE.
        refreshSubscription(System.currentTimeMillis() - 10 * day);
        goOffline(page);
        assertEquals(com.sellenia.wamp.enums.StreamingPrivilege.OK_OFFLINE, Utils.getStreamingPrivilege(track(306)));

        // 16 days past is beyond it: OFFLINE_EXPIRED.
        refreshSubscription(System.currentTimeMillis() - 16 * day);
        assertEquals(com.sellenia.wamp.enums.StreamingPrivilege.OFFLINE_EXPIRED, Utils.getStreamingPrivilege(track(306)));

        // A device that loses its authorisation is refused before the network is looked at.
        run.server.store().user("alice").client(thisDevice().id).authorizedForOffline = false;
        // Even with a renewed subscription and the phone on mobile data, the result is
        // NOT_AUTHORIZED, not NOT_ALLOWED_ON_3G.
        refreshSubscription(System.currentTimeMillis() + 30 * day);
        assertEquals(com.sellenia.wamp.enums.OfflinePrivilege.NOT_AUTHORIZED, Utils.getOfflinePrivilege());
    }

    @Test
    public void theEncryptionStrategiesRoundTripAFile() throws Exception {
        // Only starts the app, so its storage and singletons exist; no login is needed here.
        run.start();
        byte[] plain = new byte[40000];
        // A fixed seed gives the same 40,000 bytes on every run.
        new java.util.Random(7).nextBytes(plain);

        // A file from the old scheme: XOR-ed whole with the track's key.
        int legacy = 318;
        byte[] scrambled = new byte[plain.length];
        // Cipher with the track's key produces the whole-file form the old scheme stored.
        new com.sellenia.wamp.security.Cipher(Utils.getCryptoKey(legacy)).crypt(plain, scrambled, plain.length);
        File file = StorageFactory.getInstance().createFile("/offline", Utils.md5(legacy));
        java.nio.file.Files.write(file.toPath(), scrambled);

        com.sellenia.wamp.security.EncryptionManager manager = com.sellenia.wamp.security.EncryptionManager.getInstance();
        // The first decryption detects the whole-file scheme, picks FullyEncryptedStrategy and
        // leaves the file plain.
        assertTrue(manager.requestDecryption(legacy) instanceof com.sellenia.wamp.security.FullyEncryptedStrategy);
        assertTrue(java.util.Arrays.equals(plain, java.nio.file.Files.readAllBytes(file.toPath())));
        // The track counts as an existing encrypted track after that decryption.
        assertTrue(TrackFactory.getInstance().encryptedTrackExists(legacy));

        // After playback the first 16 KiB are blanked again; the next play restores them.
        manager.requestReEncryptionAsync(legacy);
        // A final copy for the anonymous callable.
        final int id = legacy;
        services.waitFor("the file is encrypted again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return TrackFactory.getInstance().isOfflineTrackEncrypted(id);
            }
        });
        byte[] blanked = java.nio.file.Files.readAllBytes(file.toPath());
        // Re-encryption turns the file into the partial form: its first 16 KiB are zeros.
        assertTrue(java.util.Arrays.equals(new byte[0x4000], java.util.Arrays.copyOf(blanked, 0x4000)));
        // The next decryption picks PartiallyEncryptedStrategy and restores the exact original
        // bytes.
        assertTrue(manager.requestDecryption(legacy) instanceof com.sellenia.wamp.security.PartiallyEncryptedStrategy);
        assertTrue(java.util.Arrays.equals(plain, java.nio.file.Files.readAllBytes(file.toPath())));

        // A fresh download is encrypted in part, and decrypted back whole.
        int fresh = 317;
        File downloaded = StorageFactory.getInstance().createFile("/offline", Utils.md5(fresh));
        java.nio.file.Files.write(downloaded.toPath(), plain);
        // requestEncryption runs synchronously here: the file is marked encrypted and has changed
        // by the next line.
        manager.requestEncryption(fresh);
        assertTrue(TrackFactory.getInstance().isOfflineTrackEncrypted(fresh));
        assertTrue(!java.util.Arrays.equals(plain, java.nio.file.Files.readAllBytes(downloaded.toPath())));
        // Decrypting a freshly encrypted file gives the original bytes back.
        manager.requestDecryption(fresh);
        assertTrue(java.util.Arrays.equals(plain, java.nio.file.Files.readAllBytes(downloaded.toPath())));
        // Once plain, the file is played as it is.
        manager.requestDecryption(fresh);
        assertTrue(java.util.Arrays.equals(plain, java.nio.file.Files.readAllBytes(downloaded.toPath())));
    }

    @Test
    public void aPartlyDownloadedFileIsResumedFromItsLength() throws Exception {
        onWifi();
        HomeFragmentActivity home = logInToHome("alice");
        AlbumFragmentActivity album = waitForAlbumActions(openAlbum(home, 202));
        shadowOf(album).clickMenuItem(R.id.action_add_to_offline);
        waitForToast(str(R.string.added_to_offline));

        // The tone the server sends for track 305 at HIGH quality; half of it is on disk, so the
        // rest the server sends is as long as what is there.
        run.server.store().streamKeys.put("resume-check", new int[]{305, 1});
        byte[] whole;
        // The whole file the server sends for this stream key is fetched directly, to know what
        // the finished download must equal.
        try (java.io.InputStream in = new java.net.URL(run.server.url() + "/audio/resume-check.wav").openStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until the stream returns -1; out collects every chunk.
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
            whole = out.toByteArray();
        }
        File file = StorageFactory.getInstance().createFile("/offline", Utils.md5(305));
        // The first half is written where the download will go, as an interrupted download would
        // leave it.
        java.nio.file.Files.write(file.toPath(), java.util.Arrays.copyOf(whole, whole.length / 2));

        // Runs the service start the app asked for, so the download picks up the half-written
        // file.
        services.deliverServiceStarts();
        waitForDownloaded(305);
        assertEquals(com.sellenia.wamp.enums.SoundQuality.HIGH, TrackFactory.getInstance().getOfflineTrackSoundQuality(305));
        // The finished file is exactly as long as the whole, so the existing half was continued,
        // not appended to in full.
        assertEquals(whole.length, file.length());
        com.sellenia.wamp.security.EncryptionManager.getInstance().requestDecryption(305);
        // The head is encrypted after downloading, so the file is decrypted before it is compared
        // with the server's bytes.
        assertTrue(java.util.Arrays.equals(whole, java.nio.file.Files.readAllBytes(file.toPath())));
    }
}
