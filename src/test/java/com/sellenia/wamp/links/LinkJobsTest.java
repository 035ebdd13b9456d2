/*
 * Drives the whole app under Robolectric against the fake server held by the AppRun rule,
 * delivering links and install-referrer broadcasts the way the system would. open resolves a VIEW
 * intent through the package manager, asserts that the manifest sends it to LoginFragmentActivity,
 * and launches that activity. Each test then follows the activities the launcher starts and checks
 * the screen text, the stored play queue, or the server's sessions. Login is set up through
 * CollectionSteps and read back through UserSession. Playback is observed as the service intents
 * the app starts, which are drained before each check.
 */
package com.sellenia.wamp.links;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ListView;

import com.sellenia.wamp.AccountJobsTest;
import com.sellenia.wamp.AlbumFragmentActivity;
import com.sellenia.wamp.AppRun;
import com.sellenia.wamp.ArtistFragmentActivity;
import com.sellenia.wamp.LoginFragmentActivity;
import com.sellenia.wamp.OfflineContentFragmentActivity;
import com.sellenia.wamp.OnboardingFragmentActivity;
import com.sellenia.wamp.PlaylistFragmentActivity;
import com.sellenia.wamp.R;
import com.sellenia.wamp.collection.CollectionSteps;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.database.dao.PlayQueueTracksDao;
import com.sellenia.wamp.factory.AlbumFactory;
import com.sellenia.wamp.fragment.login.WebSignupFragment;
import com.sellenia.wamp.fragment.login.WelcomeFragment;
import com.sellenia.wamp.model.PlayQueueTrack;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.util.SecurePreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import replacement.Store;

import static com.sellenia.wamp.AppRun.tap;
import static com.sellenia.wamp.AppRun.waitFor;
import static com.sellenia.wamp.AppRun.waitForDialog;
import static com.sellenia.wamp.collection.CollectionSteps.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Links into the app (jobs.md J81, J09), each started from outside as another app or a web page
 * would: the system picks the app's screen for the link from the manifest, then the launcher
 * routes it. What the screen shows, what plays, and what the server then holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LinkJobsTest {

    /**
     * Uuid of a playlist in the fake server's store; it is used both inside links and to look up
     * the playlist's track ids.
     */
    private static final String NORDIC_CHILL = "e0000000-0000-4000-8000-000000000501";
    /**
     * Package of the companion sign-up app; when it is installed, the first start hands over to
     * its MainActivity, as the last test checks.
     */
    private static final String SIGNUP_APP = "com.sellenia.wamp.signup";

    @Rule
    public final AppRun run = new AppRun();

    /**
     * Built on the same rule, so its steps act on the same app and server.
     */
    private final CollectionSteps steps = new CollectionSteps(run);

    /** Another app or a browser opens the link: the activity the manifest names for it starts. */
    private Activity open(String link) {
        // BROWSABLE is the category a browser adds when following a link, so only activities whose
        // filters accept it can match.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        // MATCH_DEFAULT_ONLY keeps only filters that also declare the DEFAULT category, which a
        // real link start requires.
        ResolveInfo target = AppRun.app().getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
        assertNotNull("no screen of the app takes " + link, target);
        // Every link form in these tests resolves to this launcher activity, which routes the link
        // onward.
        assertEquals(LoginFragmentActivity.class.getName(), target.activityInfo.name);
        // The resolved component is set explicitly because the test launches the activity itself
        // rather than letting the system resolve it again.
        return run.launch(view.setComponent(new ComponentName(AppRun.app(), target.activityInfo.name)));
    }

    /** The store tells the installed app where the install came from. */
    private static void storeReferrer(String referrer) throws IOException {
        // The referrer extra is URL-encoded, the form in which the store sends it.
        AppRun.app().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", URLEncoder.encode(referrer, "UTF-8")));
        // Runs pending work so the receiver has acted before the test goes on.
        AppRun.settle();
    }

    /**
     * Counts the server's active sessions for one user, skipping inactive ones: 1 after a single
     * login, 0 if nobody logged in.
     */
    private int activeSessions(String name) {
        int count = 0;
        for (Store.Session session : run.server.store().sessions()) {
            if (session.active && session.userId == run.server.store().user(name).id) {
                count++;
            }
        }
        return count;
    }

    /** Waits until the player is told to play the first track of a queue holding these tracks. */
    private static void waitForPlayback(final Integer... trackIds) {
        // Started-service intents are how the app tells the player what to do, and the shadow
        // records them in order.
        final ShadowApplication app = shadowOf(AppRun.app());
        // Kept across polls, so commands drained in an earlier poll still count once the stored
        // queue catches up later.
        final List<Intent> commands = new ArrayList<>();
        waitFor("the player plays the queue " + Arrays.toString(trackIds), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent command;
                // Drains everything started so far; only the latest command is judged.
                while ((command = app.getNextStartedService()) != null) {
                    commands.add(command);
                }
                List<Integer> queued = new ArrayList<>();
                List<PlayQueueTrack> stored = PlayQueueTracksDao.getPlayQueueTracks();
                // The DAO returns null when no queue is stored, and that is treated as empty, so
                // the check just fails and polling continues.
                for (PlayQueueTrack track : stored == null ? new ArrayList<PlayQueueTrack>() : stored) {
                    queued.add(track.getTrackId());
                }
                // Passes only when the latest command is PLAY_POSITION with position 0 and the
                // stored queue equals the given ids exactly and in order. For example,
                // waitForPlayback(305) needs a queue that holds only 305.
                Intent last = commands.isEmpty() ? null : commands.get(commands.size() - 1);
                return last != null && "com.sellenia.wamp.player.action.PLAY_POSITION".equals(last.getAction())
                        && last.getIntExtra("com.sellenia.wamp.extra.PLAY_POSITION", -1) == 0
                        && queued.equals(Arrays.asList(trackIds));
            }
        });
        commands.clear();
    }

    // ---- J81 -------------------------------------------------------------------------------

    @Test
    public void j81AlbumLinkOpensTheAlbum() {
        steps.logIn("alice");
        open("wimp://album/201");
        // The launcher does not show the album itself, so followTo waits for the activity it
        // starts next.
        AlbumFragmentActivity album = run.followTo(AlbumFragmentActivity.class);
        // The two texts show that the album page has loaded its data, not just opened.
        waitForText(album, "Polar Night");
        waitForText(album, "Midnight Sun - Live");
    }

    @Test
    public void j81TrackLinkOpensItsAlbumWithTheTrackHighlighted() {
        steps.logIn("alice");
        // A track link lands on the album that contains track 311, not on a screen of its own.
        open("wimp://track/311");
        AlbumFragmentActivity album = run.followTo(AlbumFragmentActivity.class);
        waitForText(album, "Quiet Rooms");
        final AlbumFragmentActivity page = album;
        // The highlight is set only after the list loads, so this polls until a checked position
        // exists.
        waitFor("a track is highlighted", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list sits inside the view pager's page and may not exist yet, so it is
                // searched for under the pager and null is allowed.
                ListView list = (ListView) page.findViewById(R.id.viewPager).findViewById(R.id.listView);
                return list != null && list.getCheckedItemPosition() != ListView.INVALID_POSITION;
            }
        });
        ListView tracks = (ListView) album.findViewById(R.id.viewPager).findViewById(R.id.listView);
        int position = tracks.getCheckedItemPosition();
        // The item in the checked row must be the Track named in the link.
        Track highlighted = (Track) tracks.getItemAtPosition(position);
        assertEquals(311, highlighted.getTrackId());
        assertEquals("Window", highlighted.getTitle());
        // A row's child index is its list position minus the first visible position, since only
        // visible rows have views; position 3 with row 0 first visible is child 3.
        assertTrue(tracks.getChildAt(position - tracks.getFirstVisiblePosition()).isActivated());
    }

    @Test
    public void j81ArtistLinkOpensTheArtist() {
        steps.logIn("alice");
        open("wimp://artist/103");
        ArtistFragmentActivity artist = run.followTo(ArtistFragmentActivity.class);
        waitForText(artist, "Kari Nordmann");
        waitForText(artist, "Quiet Room");
    }

    @Test
    public void j81PlaylistLinkOpensThePlaylist() {
        steps.logIn("alice");
        // Playlists are linked by uuid rather than by a numeric id.
        open("wimp://playlist/" + NORDIC_CHILL);
        PlaylistFragmentActivity playlist = run.followTo(PlaylistFragmentActivity.class);
        waitForText(playlist, "Nordic Chill");
        waitForText(playlist, "Quiet Room");
    }

    @Test
    public void j81WebFormLinkOpensTheItemNamedInItsPath() {
        steps.logIn("alice");
        // The wweb form carries the web path after it, and the launcher takes the item type and id
        // from that path.
        open("wimp://wweb/album/202");
        AlbumFragmentActivity album = run.followTo(AlbumFragmentActivity.class);
        // The album id reaches the album screen as an intent extra.
        assertEquals(202, album.getIntent().getIntExtra(AlbumFragmentActivity.ARG_ALBUM_ID, 0));
        waitForText(album, "Harbour Lights");
        waitForText(album, "(c) 2015 Fjord Music");
    }

    @Test
    public void j81LinkOnTheWebSiteOpensInTheApp() {
        steps.logIn("alice");
        // A link to the web site's base URL must resolve to the launcher too; open fails unless
        // the manifest claims that host.
        open(com.sellenia.wamp.core.Config.getBaseUrl() + "/artist/102");
        ArtistFragmentActivity artist = run.followTo(ArtistFragmentActivity.class);
        // The artist screen gets its id from the artist_id extra.
        assertEquals(102, artist.getIntent().getIntExtra("artist_id", 0));
        waitForText(artist, "The Fjord Band");
    }

    @Test
    public void j81PlayLinksStartPlayback() {
        steps.logIn("alice");
        ShadowApplication app = shadowOf(AppRun.app());
        // Drains the services the login started, so a stale PLAY_POSITION command cannot satisfy
        // the first waitForPlayback.
        while (app.getNextStartedService() != null) {
            // what the login started before
        }

        // Playback starts without a screen: the launcher closes.
        assertTrue(open("wimp://play/album/204").isFinishing());
        // Album 204's tracks, in album order, as the store holds them.
        waitForPlayback(310, 311, 312);
        open("wimp://play/track/305");
        waitForPlayback(305);
        open("wimp://play/playlist/" + NORDIC_CHILL);
        // The expected ids come from the store, so the check follows whatever the playlist holds.
        waitForPlayback(run.server.store().playlist(NORDIC_CHILL).trackIds.toArray(new Integer[0]));
        open("wimp://play/artist/102");
        // An artist play link queues that artist's tracks, five of them here.
        waitForPlayback(305, 306, 307, 308, 309);
        // No activity was started through startActivity during any play link.
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void j81InOfflineModeOnlyOfflineAlbumsOpenOthersLogInFirst() {
        steps.logIn("alice");
        open("wimp://album/201");
        AlbumFragmentActivity album = run.followTo(AlbumFragmentActivity.class);
        waitForText(album, "Polar Night");
        shadowOf(album).clickMenuItem(R.id.action_add_to_offline);
        // The confirm dialog is found by its prompt text and answered yes.
        tap(waitForDialog(album.getString(R.string.mobile_offlining_not_allowed_prompt)).getWindow().getDecorView(),
                album.getString(R.string.yes));
        // Offlining finishes in the background, so this polls until the factory reports album 201
        // offline.
        waitFor("the album is offline", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AlbumFactory.getInstance().isOfflineAlbum(201);
            }
        });
        // Going to the offline content screen puts the session into offline mode.
        album.findViewById(R.id.offlineView).performClick();
        run.followTo(OfflineContentFragmentActivity.class);
        assertTrue(UserSession.getInstance().isOffline());

        // In offline mode, a link to an album kept offline opens without leaving offline mode.
        open("wimp://album/201");
        album = run.followTo(AlbumFragmentActivity.class);
        assertEquals(201, album.getIntent().getIntExtra(AlbumFragmentActivity.ARG_ALBUM_ID, 0));
        waitForText(album, "Polar Night");
        assertTrue(UserSession.getInstance().isOffline());

        // An album not kept offline: the app logs in again, then opens it.
        open("wimp://album/204");
        album = run.followTo(AlbumFragmentActivity.class);
        assertEquals(204, album.getIntent().getIntExtra(AlbumFragmentActivity.ARG_ALBUM_ID, 0));
        waitForText(album, "Quiet Rooms");
        // Opening the album that is not kept offline ended offline mode with a fresh login.
        assertTrue(UserSession.getInstance().isLoggedIn());
    }

    // ---- J09 -------------------------------------------------------------------------------

    @Test
    public void j09StoreReferrerWithAnActivationLogsIn() throws IOException {
        // Starts the app with nobody logged in, then has the fake server issue a login token for
        // bob.
        run.start();
        String token = run.server.store().issueLoginToken(run.server.store().user("bob").id);
        // activate/ followed by a token is the referrer form that carries a login.
        storeReferrer("activate/" + token);

        run.followTo(OnboardingFragmentActivity.class);
        assertEquals("bob", UserSession.getInstance().getUser().getUsername());
        // Exactly one active session shows the referrer logged bob in once.
        assertEquals(1, activeSessions("bob"));
    }

    @Test
    public void j09AnotherAppsReferrerBroadcastWithAnActivationLogsNobodyIn() throws IOException {
        LoginFragmentActivity welcome = (LoginFragmentActivity) run.start();
        String token = run.server.store().issueLoginToken(run.server.store().user("bob").id);
        // Another app sends the launcher's own referrer action, as the store's hand-on would.
        AppRun.app().sendBroadcast(new Intent(LoginFragmentActivity.ACTION_INSTALL_REFERRER)
                .putExtra("referrer", URLEncoder.encode("activate/" + token, "UTF-8")));
        AppRun.settle();

        // The welcome stays, with nothing over it: no login starts.
        List<String> shown = new ArrayList<>();
        // Slots in the support fragment manager's list can be null, so those are skipped.
        for (Fragment fragment : welcome.getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                shown.add(fragment.getClass().getSimpleName());
            }
        }
        // Only the welcome fragment may be present, meaning no login screen was pushed over it.
        assertEquals(Arrays.asList(WelcomeFragment.class.getSimpleName()), shown);
        assertFalse(welcome.isFinishing());
        assertFalse(UserSession.getInstance().isLoggedIn());
        // The server opened no session for bob either.
        assertEquals(0, activeSessions("bob"));
    }

    @Test
    public void j09StoreReferrerCampaignGoesWithTheSignUp() throws IOException {
        LoginFragmentActivity welcome = (LoginFragmentActivity) run.start();
        // A referrer without an activation is campaign data, which has to reach the sign-up page.
        storeReferrer("utm_source=store&utm_campaign=spring");
        welcome.findViewById(R.id.signupButton).performClick();
        WebSignupFragment page = (WebSignupFragment) CollectionSteps.waitForFragment(welcome, WebSignupFragment.TAG);
        WebView webView = (WebView) page.getView().findViewById(R.id.webView);
        // The sign-up page loads with the referrer's query appended unchanged.
        assertEquals(run.server.url() + "/web/signup?utm_source=store&utm_campaign=spring", shadowOf(webView).getLastLoadedUrl());

        // Submits the sign-up form fields as the page would post them.
        AccountJobsTest.playPage(webView, "username=erin&password=erin-password&email=erin%40mail.example&offering=2");
        run.followTo(OnboardingFragmentActivity.class);
        assertEquals("erin", UserSession.getInstance().getUser().getUsername());
        // The sign-up logs the new account in with exactly one server session.
        assertEquals(1, activeSessions("erin"));
    }

    @Test
    public void j09TheCompanionSignUpAppTakesTheFirstStartAndHandsBackTheNewAccount() {
        PackageInfo companion = new PackageInfo();
        companion.packageName = SIGNUP_APP;
        // Marks the companion as installed, so the first start hands over to it.
        shadowOf(AppRun.app().getPackageManager()).installPackage(companion);

        Activity launcher = run.start();
        // On first start the launcher closes at once and gives the start to the companion.
        assertTrue(launcher.isFinishing());
        Intent opened = shadowOf(AppRun.app()).getNextStartedActivity();
        assertEquals(new ComponentName(SIGNUP_APP, SIGNUP_APP + ".MainActivity"), opened.getComponent());

        // The companion signs erin up and comes back with her activation.
        Store store = run.server.store();
        Store.User erin = store.addUser("erin", "erin-password", "erin@mail.example", "Erin", "", store.offering(2));
        // The companion's return trip: an activation link plus the wimp_signup_registered flag,
        // sent straight to the launcher.
        run.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("wimp://activate/" + store.issueLoginToken(erin.id)))
                .setClass(AppRun.app(), LoginFragmentActivity.class).putExtra("wimp_signup_registered", true));
        run.followTo(OnboardingFragmentActivity.class);
        assertEquals("erin", UserSession.getInstance().getUser().getUsername());
        assertEquals(1, activeSessions("erin"));
        // The flag is stored, which later starts check for.
        assertTrue(SecurePreferences.getInstance().getBoolean("wimp_signup_registered", false));

        // Later starts are the app's own.
        run.restart();
        // A later start goes on to onboarding instead of handing over to the companion again.
        run.start();
        run.followTo(OnboardingFragmentActivity.class);
    }
}
