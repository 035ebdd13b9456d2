package com.sellenia.wamp.social;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.LoginActivity;
import com.facebook.widget.WebDialog;

import com.sellenia.wamp.AlbumFragmentActivity;
import com.sellenia.wamp.AppRun;
import com.sellenia.wamp.ArtistFragmentActivity;
import com.sellenia.wamp.HomeFragmentActivity;
import com.sellenia.wamp.LastFmAuthorizationFragmentActivity;
import com.sellenia.wamp.LoginFragmentActivity;
import com.sellenia.wamp.OfflineContentFragmentActivity;
import com.sellenia.wamp.R;
import com.sellenia.wamp.SettingsFragmentActivity;
import com.sellenia.wamp.collection.CollectionSteps;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.enums.DrawerListItem;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.factory.OAuthFactory;
import com.sellenia.wamp.factory.TwitterFactory;
import com.sellenia.wamp.fragment.LastFmAuthorizationFragment;
import com.sellenia.wamp.fragment.login.LoginFragment;
import com.sellenia.wamp.model.Login;
import com.sellenia.wamp.oauth.BrowserActivity;
import com.sellenia.wamp.playback.PlaybackRun;
import com.sellenia.wamp.util.CredentialsUtil;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.sellenia.wamp.util.SecurePreferences;

import org.junit.Rule;
import org.junit.rules.RuleChain;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import replacement.LastFmService;
import replacement.Store;

import static com.sellenia.wamp.AppRun.screenTexts;
import static com.sellenia.wamp.AppRun.tap;
import static com.sellenia.wamp.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The outside social jobs (jobs.md J04, J06, J28, J74, J75), each from the app's start
 * against the replacement servers on one loopback port: what the screen shows and what the
 * replacement then holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SocialJobsTest {

    private final AppRun run = new AppRun();
    private final PlaybackRun playback = new PlaybackRun(run);

    @Rule
    public final RuleChain rules = RuleChain.outerRule(run).around(playback);

    private final CollectionSteps steps = new CollectionSteps(run);

    private Store.Client thisDevice() {
        Store.Session session = run.server.store().session(UserSession.getInstance().getLogin().getSessionId());
        return run.server.store().user(session.userId).client(session.clientId);
    }

    private static SettingsFragmentActivity openSettings(AppRun run, Activity activity) {
        CollectionSteps.drawer(activity, DrawerListItem.SETTINGS);
        return run.followTo(SettingsFragmentActivity.class);
    }

    @Test
    public void j04LogInWithFacebookThroughTheSdksLoginScreen() {
        SecurePreferences.getInstance().putBoolean("onboarding_shown_key", true).apply(); // seen before
        LoginFragmentActivity login = (LoginFragmentActivity) run.start();
        login.findViewById(R.id.loginButton).performClick();
        CollectionSteps.waitForFragment(login, LoginFragment.TAG).getView()
                .findViewById(R.id.facebookLoginButton).performClick();

        answerFacebookLogin(login, "fb-token-alice");

        run.followTo(HomeFragmentActivity.class);
        assertEquals(Login.LOGIN_TYPE_FACEBOOK, UserSession.getInstance().getLogin().getLoginType());
        assertEquals(run.server.store().user("alice").id, UserSession.getInstance().getLogin().getUserId());
        assertTrue(run.server.store().session(UserSession.getInstance().getLogin().getSessionId()).active);
        assertEquals("fb-token-alice", CredentialsUtil.get(CredentialsUtil.KEY_FACEBOOK_TOKEN));
    }

    @Test
    public void j05LogInThroughTheOAuthLoginPage() throws Exception {
        logInThroughTheOAuthLoginPage();
        assertEquals(Login.LOGIN_TYPE_SPID, UserSession.getInstance().getLogin().getLoginType());
        assertEquals(run.server.store().user("alice").id, UserSession.getInstance().getLogin().getUserId());
        assertEquals(1, run.server.oauth.codeGrants.get());
        assertTrue(run.server.oauth.refreshTokens.containsKey(OAuthFactory.getInstance().getRefreshToken()));

        // Next time, with the session expired, the stored login logs in again without the page.
        startWithTheSessionExpired();
        assertEquals(1, run.server.oauth.codeGrants.get());
        assertEquals(Login.LOGIN_TYPE_SPID, UserSession.getInstance().getLogin().getLoginType());
        assertTrue(run.server.store().session(UserSession.getInstance().getLogin().getSessionId()).active);
    }

    @Test
    public void j05ARefreshTokenTheServerRefusesIsDroppedSoTheNextLoginOpensTheLoginPage() throws Exception {
        HomeFragmentActivity home = logInThroughTheOAuthLoginPage();
        home.findViewById(R.id.offlineView).performClick();
        run.followTo(OfflineContentFragmentActivity.class);
        // The server no longer knows the refresh token the device keeps.
        run.server.oauth.refreshTokens.clear();

        // In offline mode, a link to an album not kept offline: the app logs in again its way, and
        // the server refuses the refresh token.
        openAlbumLink();
        waitFor("the refused refresh token is dropped", () -> OAuthFactory.getInstance().getRefreshToken() == null);
        assertEquals(1, run.server.oauth.refreshGrants.get());

        // Again: the login page opens.
        waitForTheLoginBrowser(openAlbumLink());
    }

    /** From the welcome screen, alice logs in through the OAuth login page, to Home. */
    private HomeFragmentActivity logInThroughTheOAuthLoginPage() throws Exception {
        SecurePreferences.getInstance().putBoolean("onboarding_shown_key", true).apply(); // seen before
        LoginFragmentActivity login = (LoginFragmentActivity) run.start();
        login.findViewById(R.id.loginButton).performClick();
        View form = CollectionSteps.waitForFragment(login, LoginFragment.TAG).getView();
        View button = form.findViewById(R.id.spidLoginButton);
        (button.getVisibility() == View.VISIBLE ? button : form.findViewById(R.id.spidLoginButtonSmall)).performClick();

        Intent started = waitForTheLoginBrowser(login);
        ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class, started).setup();

        // The page's part: alice signs in on the login page, which redirects to the app's address.
        Uri page = Uri.parse(started.getStringExtra("browser_url"));
        HttpURLConnection post = (HttpURLConnection) new URL(page.getScheme() + "://" + page.getEncodedAuthority() + page.getPath()).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.getOutputStream().write(("email=alice%40mail.example&password=alice-password&response_type=" + page.getQueryParameter("response_type")
                + "&client_id=" + page.getQueryParameter("client_id") + "&redirect_uri=" + Uri.encode(page.getQueryParameter("redirect_uri"))).getBytes("UTF-8"));
        assertEquals(302, post.getResponseCode());
        browser.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(post.getHeaderField("Location"))));
        assertTrue(browser.get().isFinishing());

        return run.followTo(HomeFragmentActivity.class);
    }

    /** The app opens the OAuth login page in its browser screen. */
    private static Intent waitForTheLoginBrowser(Activity from) {
        Intent[] started = new Intent[1];
        waitFor("the login browser", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(BrowserActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    @Test
    public void j06AStoredTwitterLoginKindSignsInThroughTheDevicesTwitterApp() {
        installTwitterApp();
        HomeFragmentActivity home = steps.logIn("alice");
        // The login kind a Twitter login leaves; the Twitter session is not held.
        Login login = UserSession.getInstance().getLogin();
        login.setLoginType(Login.LOGIN_TYPE_TWITTER);
        Login.writeToPreferences(login);
        home.findViewById(R.id.offlineView).performClick();
        run.followTo(OfflineContentFragmentActivity.class);

        // In offline mode, a link to an album not kept offline: the app logs in again, its way.
        LoginFragmentActivity again = openAlbumLink();
        ShadowActivity.IntentForResult signIn = twitterSignIn(again);
        // The user cancels in the Twitter app: no one logs in, and the app's login form shows.
        shadowOf(again).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        View form = CollectionSteps.waitForFragment(again, LoginFragment.TAG).getView();
        assertTrue(form.findViewById(R.id.loginButton).isShown());
        assertTrue(UserSession.getInstance().isOffline());
        assertNull(TwitterFactory.getInstance().getActiveSession());

        // Again, and alice signs in: the Twitter app answers with her token and secret.
        again = openAlbumLink();
        signIn = twitterSignIn(again);
        Store.User alice = run.server.store().user("alice");
        shadowOf(again).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent()
                .putExtra(TwitterAuthClient.EXTRA_TOKEN, alice.twitterToken)
                .putExtra(TwitterAuthClient.EXTRA_SECRET, alice.twitterSecret));
        run.followTo(AlbumFragmentActivity.class);
        assertTrue(UserSession.getInstance().isLoggedIn());
        assertEquals(Login.LOGIN_TYPE_TWITTER, UserSession.getInstance().getLogin().getLoginType());
        Store.Session session = run.server.store().session(UserSession.getInstance().getLogin().getSessionId());
        assertTrue(session.active);
        assertEquals(alice.id, session.userId);

        // At a later start, with the session expired, the Twitter login kept on the device logs in again.
        startWithTheSessionExpired();
        assertEquals(Login.LOGIN_TYPE_TWITTER, UserSession.getInstance().getLogin().getLoginType());
        session = run.server.store().session(UserSession.getInstance().getLogin().getSessionId());
        assertTrue(session.active);
        assertEquals(alice.id, session.userId);
    }

    /**
     * The session ends on the server, and the app starts again: it says so, and logs in again with
     * what the device keeps of the login, to Home.
     */
    private void startWithTheSessionExpired() {
        run.server.store().session(UserSession.getInstance().getLogin().getSessionId()).active = false;
        run.restart();
        run.start();
        HomeFragmentActivity home = run.followTo(HomeFragmentActivity.class);
        tap(AppRun.waitForDialog(home.getString(R.string.session_expired_title)).getWindow().getDecorView(),
                home.getString(R.string.ok));
        run.followTo(LoginFragmentActivity.class);
        run.followTo(HomeFragmentActivity.class);
    }

    private LoginFragmentActivity openAlbumLink() {
        return (LoginFragmentActivity) run.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("wimp://album/204"))
                .setClass(AppRun.app(), LoginFragmentActivity.class));
    }

    /** The sign-in screen of the device's Twitter app, started by the app for a result. */
    private static ShadowActivity.IntentForResult twitterSignIn(Activity activity) {
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The screens the app started without asking for a result come before it.
        waitFor("the Twitter app's sign-in", () -> {
            while ((started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                if (started[0].requestCode == TwitterAuthClient.REQUEST_CODE) {
                    return true;
                }
            }
            return false;
        });
        assertEquals(TwitterAuthClient.TWITTER_PACKAGE, started[0].intent.getPackage());
        return started[0];
    }

    /** The device has the Twitter app, with its sign-in screen. */
    private static void installTwitterApp() {
        ComponentName screen = new ComponentName(TwitterAuthClient.TWITTER_PACKAGE, "com.twitter.android.SignIn");
        shadowOf(AppRun.app().getPackageManager()).addActivityIfNotPresent(screen);
        IntentFilter filter = new IntentFilter(TwitterAuthClient.ACTION_SIGN_IN);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(AppRun.app().getPackageManager()).addIntentFilterForActivity(screen, filter);
    }

    @Test
    public void j74PushRegistersAtHomeAndTheSettingsSwitchUnregistersAndRegistersAgain() {
        HomeFragmentActivity home = steps.logIn("alice");
        waitFor("the device's push token reaches the server", () -> thisDevice().pushToken != null);
        String first = thisDevice().pushToken;
        // The device keeps the token once the server has answered.
        waitFor("the device keeps the token",
                () -> first.equals(SecurePreferences.getInstance().getString("pushwoosh_push_token", null)));

        SettingsFragmentActivity settings = openSettings(run, home);
        String push = settings.getString(R.string.push_notifications);
        tap(settings.getWindow().getDecorView(), push);
        assertFalse(SecurePreferences.getInstance().getBoolean("push_enabled", true));
        assertNull(SecurePreferences.getInstance().getString("pushwoosh_push_token", null));

        tap(settings.getWindow().getDecorView(), push);
        waitFor("a new token reaches the server", () -> !first.equals(thisDevice().pushToken));
        waitFor("the device keeps the new token",
                () -> thisDevice().pushToken.equals(SecurePreferences.getInstance().getString("pushwoosh_push_token", null)));
    }

    @Test
    public void j75ConnectLastFmThenWhatPlaysIsNowPlayingAndScrobbledPastHalfTheTrack() {
        HomeFragmentActivity home = steps.logIn("alice");
        View form = lastFmForm(run, home);
        authenticateLastFm(form, "wrong");
        CollectionSteps.waitForText(form, AppRun.app().getString(R.string.lastfm_description_wrong_password_username_text));
        assertTrue(run.server.lastFm.sessions.isEmpty());

        authenticateLastFm(form, "alicefm-password");
        CollectionSteps.waitForText(form, AppRun.app().getString(R.string.lastfm_change_user));
        String key = SecurePreferences.getInstance().getString("lastfm_sessionkey", "");
        assertEquals("alicefm", run.server.lastFm.sessions.get(key));
        assertTrue(SecurePreferences.getInstance().getBoolean("lastfm_scrobble", false));
        assertEquals("", SecurePreferences.getInstance().getString("lastfm_password", null));

        // A track plays: Last.fm is told it plays now, and once past half of it, of the scrobble.
        playback.playAlbum201((Activity) form.getContext());
        Store.Track track = run.server.store().track(301);
        playback.waitFor("now playing reaches Last.fm", () -> run.server.lastFm.nowPlaying.containsKey("alicefm"));
        assertEquals(track.title, run.server.lastFm.nowPlaying.get("alicefm").track);
        assertTrue(run.server.lastFm.scrobblesOf("alicefm").isEmpty());
        playback.playFor(track.duration * 1000L / 2 + 1000);
        playback.waitFor("the scrobble reaches Last.fm", () -> run.server.lastFm.scrobblesOf("alicefm").size() == 1);
        LastFmService.Play play = run.server.lastFm.scrobblesOf("alicefm").get(0);
        assertEquals(track.title, play.track);
        assertEquals(run.server.store().artist(track.artistId).name, play.artist);
        assertEquals(track.duration, play.duration);
    }

    @Test
    public void j75LastFmOutOfReachTheFormSaysTheLoginFailedAndScrobblingStaysOff() throws Exception {
        HomeFragmentActivity home = steps.logIn("alice");
        View form = lastFmForm(run, home);
        TextView info = (TextView) form.findViewById(R.id.infoText);
        String description = AppRun.app().getString(R.string.lastfm_description_default_text);
        assertEquals(description, info.getText().toString());

        // Last.fm can't be reached while alicefm logs in: nothing listens where the app calls it.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty(com.sellenia.wamp.core.Config.SERVER_PROPERTY, "http://127.0.0.1:" + closedPort);
        authenticateLastFm(form, "alicefm-password");
        waitFor("the form says the login failed", () -> !description.equals(info.getText().toString()));
        System.setProperty(com.sellenia.wamp.core.Config.SERVER_PROPERTY, run.server.url());

        assertTrue(info.getText().toString(), Arrays.asList(AppRun.app().getString(R.string.network_error),
                AppRun.app().getString(R.string.lastfm_description_wrong_password_username_text)).contains(info.getText().toString()));
        assertFalse(SecurePreferences.getInstance().getBoolean("lastfm_scrobble", false));
        assertTrue(run.server.lastFm.sessions.isEmpty());
    }

    /** Settings, the Last.fm row: the Last.fm login form. */
    public static View lastFmForm(AppRun run, Activity from) {
        SettingsFragmentActivity settings = openSettings(run, from);
        tap(settings.getWindow().getDecorView(), settings.getString(R.string.lastfm_auth));
        LastFmAuthorizationFragmentActivity lastFm = run.followTo(LastFmAuthorizationFragmentActivity.class);
        return CollectionSteps.waitForFragment(lastFm, LastFmAuthorizationFragment.TAG).getView();
    }

    /** alicefm logs in to Last.fm with the password. */
    public static void authenticateLastFm(View form, String password) {
        ((EditText) form.findViewById(R.id.username)).setText("alicefm");
        ((EditText) form.findViewById(R.id.password)).setText(password);
        form.findViewById(R.id.authenticateButton).performClick();
    }

    @Test
    public void j28AnArtistsTweetsComeFromTheTimelineOfItsTwitterLink() {
        HomeFragmentActivity home = steps.logIn("alice");
        NavigationFactory.getInstance().showArtist(101, home);
        ArtistFragmentActivity artist = run.followTo(ArtistFragmentActivity.class);
        ViewPager pager = viewOf(artist.getWindow().getDecorView(), ViewPager.class);
        CollectionSteps.waitForText(artist, artist.getString(R.string.discography));
        pager.setCurrentItem(2, false);
        AppRun.settle();
        CollectionSteps.waitForText(artist, "New single out on Friday");
        List<String> texts = screenTexts(artist);
        assertTrue(texts.toString(), texts.contains("Soundcheck done, doors at eight "));
    }

    /**
     * The SDK's own login screen, which the host screen opened, shows the Facebook login page (a web
     * dialog). The host's part: the page's answer for the account of this token, the redirect with the
     * token. The SDK's screen finishes (after its own Graph checks) and its result goes back to the host.
     */
    static void answerFacebookLogin(Activity host, String token) {
        // The device grants the app's install-time permission as Android does at install.
        shadowOf(AppRun.app()).grantPermissions(Manifest.permission.INTERNET);
        Intent[] started = new Intent[1];
        waitFor("the SDK's login screen", () -> (started[0] = shadowOf(host).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), started[0].getComponent().getClassName());
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class, started[0]);
        shadowOf(screen.get()).setCallingPackage(host.getPackageName());
        Activity sdkLogin = screen.setup().get();
        Dialog page = ShadowDialog.getLatestDialog();
        assertTrue(page instanceof WebDialog);
        WebView web = viewOf(page.getWindow().getDecorView(), WebView.class);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "fbconnect://success#access_token=" + token + "&expires_in=5183999");
        waitFor("the SDK's login screen finishes", sdkLogin::isFinishing);
        shadowOf(host).receiveResult(started[0], shadowOf(sdkLogin).getResultCode(), shadowOf(sdkLogin).getResultIntent());
    }

    /** The first view of the type in the tree. */
    private static <T extends View> T viewOf(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = viewOf(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
