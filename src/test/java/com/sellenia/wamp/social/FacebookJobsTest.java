/*
 * Runs the Facebook connection flows and the posting of listens end to end under Robolectric
 * against the replacement servers. Https is routed through DeviceHttps, which the static
 * initializer installs before any test runs. Connection tests log in, open Settings' Facebook
 * connection screen and answer the SDK's login with a given token. They then check both the
 * screen's texts and the uid the server store and the user session hold. Listen tests first seed
 * the SDK's token cache in SecurePreferences and, through grantPublishing, the store's
 * permissions. The controller's behaviour is observed and aged through two private fields of
 * MusicListensController, read by reflection: lastResponse and createdTime.
 */
package com.sellenia.wamp.social;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;

import com.sellenia.wamp.AlbumFragmentActivity;
import com.sellenia.wamp.AppRun;
import com.sellenia.wamp.FacebookAuthorizationFragmentActivity;
import com.sellenia.wamp.HomeFragmentActivity;
import com.sellenia.wamp.R;
import com.sellenia.wamp.SettingsFragmentActivity;
import com.sellenia.wamp.collection.CollectionSteps;
import com.sellenia.wamp.core.EventBusImpl;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.enums.AppMode;
import com.sellenia.wamp.enums.DrawerListItem;
import com.sellenia.wamp.enums.MusicServiceState;
import com.sellenia.wamp.event.MusicTrackUpdatedEvent;
import com.sellenia.wamp.facebook.MusicListensController;
import com.sellenia.wamp.fragment.FacebookAuthorizationFragment;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.player.MusicService;
import com.sellenia.wamp.service.TrackService;
import com.sellenia.wamp.playback.PlaybackRun;
import com.sellenia.wamp.util.SecurePreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import replacement.GraphService;

import static com.sellenia.wamp.AppRun.screenTexts;
import static com.sellenia.wamp.AppRun.tap;
import static com.sellenia.wamp.playback.PlaybackRun.miniPlayer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The Facebook Graph jobs (jobs.md J72, J73) from the app's start against the replacement servers
 * (the Graph one over TLS): what the screen shows and what the Graph replacement then holds; and the
 * rules by which facebook/MusicListensController posts, replaces, deletes and updates listens as
 * the player's events arrive.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FacebookJobsTest {

    /**
     * Alice's Facebook uid, the key for her permissions in the store and for her listens in the
     * Graph replacement.
     */
    private static final long ALICE_UID = 100000000000042L;

    /**
     * Neither field is a rule on its own; the RuleChain below applies them in order.
     */
    private final AppRun run = new AppRun();
    /**
     * Wraps run, so both operate on the same app and servers.
     */
    private final PlaybackRun playback = new PlaybackRun(run);

    static {
        // URL.setURLStreamHandlerFactory throws an Error if it is called a second time in a JVM,
        // so install sets the factory only once.
        DeviceHttps.install();
    }

    /**
     * run is the outer rule: it starts before playback and finishes after it.
     */
    @Rule
    public final RuleChain rules = RuleChain.outerRule(run).around(playback);

    @Test
    public void j72ConnectAFacebookAccountInSettingsThenDisconnectIt() {
        FacebookAuthorizationFragmentActivity screen = openFacebookConnection("bob");
        Button button = loginButton(screen);
        // Before any login, the button offers to connect.
        assertEquals(screen.getString(R.string.facebook_login), button.getText().toString());

        button.performClick();
        // For bob, the unlinked token's account is accepted. The server store and the session must
        // then both hold uid 100000000000045, shown as Erik Eng.
        SocialJobsTest.answerFacebookLogin(screen, "fb-token-unlinked");
        String connected = String.format(screen.getString(R.string.facebook_logged_in_format), "Erik Eng");
        CollectionSteps.waitForText(screen, connected);
        assertEquals(100000000000045L, run.server.store().user("bob").facebookUid);
        assertEquals(100000000000045L, UserSession.getInstance().getUser().getFacebookUid());
        assertEquals(screen.getString(R.string.facebook_log_out), button.getText().toString());

        // The second click disconnects. The test waits for the connect label before checking that
        // both uids are back to 0.
        button.performClick();
        playback.waitFor("the screen offers to connect again",
                () -> button.getText().toString().equals(screen.getString(R.string.facebook_login)));
        assertFalse(screenTexts(screen).contains(connected));
        assertEquals(0, run.server.store().user("bob").facebookUid);
        assertEquals(0, UserSession.getInstance().getUser().getFacebookUid());
    }

    @Test
    public void j72AnotherAccountThanTheLinkedOneIsRefusedAndADisconnectTheServerAlreadyDidCounts() {
        FacebookAuthorizationFragmentActivity screen = openFacebookConnection("alice");
        Button button = loginButton(screen);

        // Alice's account is linked to another Facebook account than the one she logs in with.
        button.performClick();
        // Alice's store already holds ALICE_UID, so the unlinked token is refused with the
        // wrong-user dialog and the link in the store stays unchanged.
        SocialJobsTest.answerFacebookLogin(screen, "fb-token-unlinked");
        AppRun.waitForDialog(screen.getString(R.string.facebook_wrong_user));
        playback.waitFor("logged out of Facebook", () -> button.getText().toString().equals(screen.getString(R.string.facebook_login)));
        assertEquals(ALICE_UID, run.server.store().user("alice").facebookUid);

        // The linked one; the server then drops the link itself, and the disconnect's 9005 counts as done.
        button.performClick();
        SocialJobsTest.answerFacebookLogin(screen, "fb-token-alice");
        CollectionSteps.waitForText(screen, String.format(screen.getString(R.string.facebook_logged_in_format), "Alice Andersen"));
        // The store's uid is zeroed between the login and the disconnect click, which makes the
        // disconnect meet a link that is already gone. The session's uid must still reach 0.
        run.server.store().user("alice").facebookUid = 0;
        button.performClick();
        playback.waitFor("the screen offers to connect again", () -> button.getText().toString().equals(screen.getString(R.string.facebook_login)));
        assertEquals(0, UserSession.getInstance().getUser().getFacebookUid());
    }

    @Test
    public void j73ShowActivitiesAsksToPublishThenThePlayedTrackIsPosted() {
        // Alice's cached permissions lack publish_actions, so turning the setting on must ask for
        // it.
        HomeFragmentActivity home = loggedInWithFacebook("fb-token-alice", "public_profile", "user_friends", "email");
        SettingsFragmentActivity settings = openSettings(home);
        String show = settings.getString(R.string.show_activities_on_facebook);
        // find walks only the views that exist, and list rows off screen have none, so the row is
        // scrolled in before checkBox looks for it.
        CollectionSteps.scrollTo(settings, show);
        CollectionSteps.waitForText(settings, String.format(settings.getString(R.string.facebook_logged_in_format), "Alice Andersen"));
        CheckBox box = checkBox(settings, show);
        assertFalse(box.isChecked());

        box.performClick();
        // The store is prepared before the login answer, so the publish token maps to alice and
        // carries publish_actions.
        grantPublishing();
        SocialJobsTest.answerFacebookLogin(settings, "fb-token-alice-publish");
        playback.waitFor("the setting is on", () -> SecurePreferences.getInstance().getBoolean("facebook_show_activities", false));
        assertTrue(Session.getActiveSession().isPermissionGranted("publish_actions"));
        // The checkbox is looked up again rather than reusing box, because list rows can be
        // rebound.
        CollectionSteps.scrollTo(settings, show);
        assertTrue(checkBox(settings, show).isChecked());

        playback.playAlbum201(settings);
        // Exactly one listen must arrive: track 301's URL and album 201's URL, with no playlist.
        playback.waitFor("the listen reaches Facebook", () -> listens().size() == 1);
        GraphService.Listen listen = listens().get(0);
        assertEquals(Utils.getTrackUrl(301), listen.song);
        assertEquals(Utils.getAlbumUrl(201), listen.album);
        assertNull(listen.playlist);
    }

    @Test
    public void j73ShowActivitiesTurnedOffStaysOffWhenTheSessionIsRefreshed() {
        // The device and Facebook as J73 left them.
        grantPublishing();
        // Seeds the setting as on, together with a publish-capable token and permission list, as
        // the previous job would leave them.
        SecurePreferences.getInstance().putBoolean("facebook_show_activities", true).apply();
        HomeFragmentActivity home = loggedInWithFacebook("fb-token-alice-publish",
                "public_profile", "user_friends", "email", "publish_actions");
        SettingsFragmentActivity settings = openSettings(home);
        String show = settings.getString(R.string.show_activities_on_facebook);
        CollectionSteps.scrollTo(settings, show);
        CollectionSteps.waitForText(settings, String.format(settings.getString(R.string.facebook_logged_in_format), "Alice Andersen"));
        assertTrue(checkBox(settings, show).isChecked());

        checkBox(settings, show).performClick();
        // Unchecking must write false to the preference immediately.
        assertFalse(SecurePreferences.getInstance().getBoolean("facebook_show_activities", true));

        // The SDK refreshes the token: it asks Facebook for the permissions again and tells the
        // session's callbacks, the settings screen's first.
        List<SessionState> told = new ArrayList<>();
        // Records every state the session reports, so the wait below can see OPENED_TOKEN_UPDATED.
        Session.getActiveSession().addCallback((session, state, exception) -> told.add(state));
        Session.getActiveSession().refreshPermissions();
        playback.waitFor("the session tells of the refreshed token", () -> told.contains(SessionState.OPENED_TOKEN_UPDATED));
        assertTrue(Session.getActiveSession().isPermissionGranted("publish_actions"));
        // The refresh still grants publish_actions, yet neither the preference nor the checkbox
        // may turn back on.
        assertFalse(SecurePreferences.getInstance().getBoolean("facebook_show_activities", true));
        CollectionSteps.scrollTo(settings, show);
        assertFalse(checkBox(settings, show).isChecked());
    }

    @Test
    public void listensAreReplacedOrDeletedWithin15sUpdatedLaterAndOffWhenNotShared() throws Exception {
        // The device and Facebook as J73 left them.
        grantPublishing();
        SecurePreferences.getInstance().putBoolean("facebook_show_activities", true).apply();
        HomeFragmentActivity home = loggedInWithFacebook("fb-token-alice-publish",
                "public_profile", "user_friends", "email", "publish_actions");
        AlbumFragmentActivity album = playback.playAlbum201(home);
        // Track 301 must be the only listen, and the controller must hold its id.
        waitForPosted("the first track is posted", 301);

        // The next track within 15 s: the listen is replaced.
        miniPlayer(album).findViewById(R.id.nextButton).performClick();
        // Within 15 s, the single listen must become track 302's; a second listen would fail the
        // comparison.
        waitForPosted("the listen is replaced", 302);

        // Paused within 15 s: the listen is deleted; playing again posts it anew.
        pressPlayPause(album, MusicServiceState.PAUSED);
        // Deletion counts only when the Graph holds no listens and the controller's lastResponse
        // is null.
        playback.waitFor("the listen is deleted", () -> listens().isEmpty() && heldListen() == null);
        pressPlayPause(album, MusicServiceState.PLAYING);
        waitForPosted("the track is posted again", 302);

        // Paused after 15 s: the listen is kept and marked paused.
        sixteenSecondsLater(listens().get(0).id);
        // After aging the post past 15 s, pausing must keep the listen and set its paused field to
        // the string "true".
        pressPlayPause(album, MusicServiceState.PAUSED);
        playback.waitFor("the listen is marked paused", () -> "true".equals(listens().get(0).paused));
        assertEquals(1, listens().size());

        // Not shared (the setting off, a private session, offline): a new track is not posted.
        Track next = TrackService.getTrack(304);
        SecurePreferences.getInstance().putBoolean("facebook_show_activities", false).apply();
        EventBusImpl.post(new MusicTrackUpdatedEvent(next));
        SecurePreferences.getInstance().putBoolean("facebook_show_activities", true).apply();
        UserSession.getInstance().setPrivateSession(true);
        EventBusImpl.post(new MusicTrackUpdatedEvent(next));
        UserSession.getInstance().setPrivateSession(false);
        UserSession.getInstance().setAppMode(AppMode.OFFLINE);
        EventBusImpl.post(new MusicTrackUpdatedEvent(next));
        UserSession.getInstance().setAppMode(AppMode.LOGGED_IN);
        // Shared again: it is.
        EventBusImpl.post(new MusicTrackUpdatedEvent(next));
        playback.waitFor("the new track is posted", () -> listens().size() == 2);
        // The kept, paused 302 listen comes first and the new 304 listen second.
        assertEquals(Arrays.asList(Utils.getTrackUrl(302), Utils.getTrackUrl(304)), songs());
    }

    // ---- steps ------------------------------------------------------------------------------

    /** The device as an earlier Facebook connection left it (the SDK's token cache), then the login. */
    private HomeFragmentActivity loggedInWithFacebook(String token, String... permissions) {
        // Writes the SDK's cache keys: the token, an expiry 86400000 ms (24 h) from now, and the
        // permission list. The login then runs as alice.
        SecurePreferences.getInstance().putString("facebook_session_access_token", token)
                .putLong("facebook_session_access_expires", System.currentTimeMillis() + 86400000L)
                .putStringArrayList("facebook_session_permissions", new ArrayList<>(Arrays.asList(permissions)))
                .apply();
        return playback.logIn("alice");
    }

    /** The user logs in and opens Settings' Facebook connection. */
    private FacebookAuthorizationFragmentActivity openFacebookConnection(String user) {
        // The Facebook connection row is tapped by its text anywhere in the decor view.
        SettingsFragmentActivity settings = openSettings(playback.logIn(user));
        tap(settings.getWindow().getDecorView(), settings.getString(R.string.facebook_connection));
        return playback.followTo(FacebookAuthorizationFragmentActivity.class);
    }

    private static Button loginButton(FacebookAuthorizationFragmentActivity screen) {
        // Waits for the fragment by its TAG before reading its view, which is null until the
        // fragment has been created.
        return (Button) CollectionSteps.waitForFragment(screen, FacebookAuthorizationFragment.TAG).getView()
                .findViewById(R.id.loginButton);
    }

    private SettingsFragmentActivity openSettings(Activity activity) {
        CollectionSteps.drawer(activity, DrawerListItem.SETTINGS);
        return playback.followTo(SettingsFragmentActivity.class);
    }

    /**
     * Climbs from the title's TextView until the parent is an AdapterView, which makes the current
     * view the list row, then takes that row's checkbox. A title that is not found makes row null
     * and throws.
     */
    private static CheckBox checkBox(Activity activity, String title) {
        View row = find(activity.getWindow().getDecorView(), title);
        while (!(row.getParent() instanceof android.widget.AdapterView)) {
            row = (View) row.getParent();
        }
        return (CheckBox) row.findViewById(R.id.settingsCheckBox);
    }

    /**
     * Depth-first search in child order that returns the first TextView whose text equals the
     * given text exactly, or null if there is none.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The Facebook page's part when alice allows the app to publish: the account grants
     * publish_actions and the page hands over a new token.
     */
    private void grantPublishing() {
        // Adds publish_actions to alice's granted set and maps the publish token to her uid, so a
        // login answered with that token carries the permission.
        run.server.store().facebookPermissions.get(ALICE_UID).add("publish_actions");
        run.server.store().facebookTokens.put("fb-token-alice-publish", ALICE_UID);
    }

    /**
     * 16 s pass for the music service's listens controller: once it holds the id of the listen it
     * posted, its post is made that much older.
     */
    private void sixteenSecondsLater(String listenId) throws ReflectiveOperationException {
        // Waits until the controller holds this listen's id, so the aging below applies to that
        // post.
        playback.waitFor("the controller holds the listen", () -> listenId.equals(heldListen()));
        Field created = MusicListensController.class.getDeclaredField("createdTime");
        created.setAccessible(true);
        // Moves createdTime back 16000 ms; for example, T becomes T − 16000, past the 15 s window.
        created.setLong(controller(), created.getLong(controller()) - 16000);
    }

    /** Waits until Facebook holds the track's listen alone and the controller holds its id. */
    private void waitForPosted(String what, int trackId) {
        // Both conditions must hold together: exactly one listen with that track's URL, and its id
        // equal to the controller's lastResponse.
        playback.waitFor(what, () -> songs().equals(Arrays.asList(Utils.getTrackUrl(trackId)))
                && listens().get(0).id.equals(heldListen()));
    }

    /** The id of the listen the music service's controller holds, once its requests are done. */
    private Object heldListen() throws ReflectiveOperationException {
        // The controller's private lastResponse is read as the held listen id, and it is null
        // after a delete.
        Field posted = MusicListensController.class.getDeclaredField("lastResponse");
        posted.setAccessible(true);
        return posted.get(controller());
    }

    private Object controller() throws ReflectiveOperationException {
        // Reads the controller from the private field of the running MusicService that playback
        // supplies.
        Field field = MusicService.class.getDeclaredField("musicListensController");
        field.setAccessible(true);
        return field.get(playback.musicService());
    }

    private void pressPlayPause(Activity activity, MusicServiceState then) {
        miniPlayer(activity).findViewById(R.id.playPauseButton).performClick();
        // Waits for the service to report the given state, so callers proceed only after the
        // toggle has taken effect.
        playback.waitUntilState(then);
    }

    private List<GraphService.Listen> listens() {
        // Reads alice's listens from the Graph replacement, which the checks above expect in
        // posting order.
        return run.server.graph.listensOf(ALICE_UID);
    }

    private List<String> songs() {
        // Keeps only each listen's song URL, in the same order as listens().
        List<String> songs = new ArrayList<>();
        for (GraphService.Listen listen : listens()) {
            songs.add(listen.song);
        }
        return songs;
    }
}
