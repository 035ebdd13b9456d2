/*
 * Drives the app under Robolectric through login, signup, logout, session expiry and onboarding by
 * tapping views and waiting for screens, then checks both the app's session state and what the
 * replacement server's store holds. Each test gets its own AppRun from the rule, which starts or
 * launches activities, follows navigation to an expected activity, restarts the app and exposes
 * the server. The private helpers build person-level steps on top of it: opening the login form,
 * submitting credentials, reaching Home through onboarding, opening drawer items and playing a
 * WebView page's form by hand. Server-side facts are read back through user and activeSessions.
 */
package com.sellenia.wamp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.fragment.login.LoginFragment;
import com.sellenia.wamp.fragment.login.WebLoginFragment;
import com.sellenia.wamp.fragment.login.WebSignupFragment;
import com.sellenia.wamp.util.CredentialsUtil;
import com.sellenia.wamp.util.SecurePreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import replacement.Store;

import static com.sellenia.wamp.AppRun.screenTexts;
import static com.sellenia.wamp.AppRun.tap;
import static com.sellenia.wamp.AppRun.waitFor;
import static com.sellenia.wamp.AppRun.waitForDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs (jobs.md J01-J16), each from the app's start on a fresh install and through the
 * screens, against the replacement server: what the screen shows and what the server then holds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountJobsTest {

    /**
     * JUnit requires a rule field to be public and non-static; every helper below reaches the app
     * and the server through run.
     */
    @Rule
    public final AppRun run = new AppRun();

    // ---- steps a person takes -------------------------------------------------------------

    private static <T extends Fragment> T waitForFragment(final FragmentActivity activity, final String tag) {
        // The condition needs the fragment resumed with a view, not just found by tag, because
        // callers go straight on to getView() and look up its children, which would be null for a
        // fragment not yet created.
        waitFor(tag + " is shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
                return fragment != null && fragment.isResumed() && fragment.getView() != null;
            }
        });
        // The cast is unchecked: the caller's target type picks T, so a tag bound to another
        // fragment class fails with ClassCastException at the caller's assignment, not here.
        @SuppressWarnings("unchecked")
        T fragment = (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment;
    }

    /** Start, Log in on the welcome screen: the login form. */
    private LoginFragmentActivity openLoginForm() {
        // The cast holds only when start lands on the login activity, as it does when no user is
        // logged in.
        LoginFragmentActivity activity = (LoginFragmentActivity) run.start();
        // The welcome screen's button opens the form; the form is ready once its fragment is
        // resumed.
        activity.findViewById(R.id.loginButton).performClick();
        waitForFragment(activity, LoginFragment.TAG);
        return activity;
    }

    private static void submitLogin(LoginFragmentActivity activity, String username, String password) {
        // Throws NullPointerException unless the login form is shown, so callers open it first.
        View form = activity.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG).getView();
        ((EditText) form.findViewById(R.id.username)).setText(username);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        // Looked up within the form's view, because the welcome layout has a view with the same id
        // and activity.findViewById could find that one instead.
        form.findViewById(R.id.loginButton).performClick();
    }

    private HomeFragmentActivity logInToHome(String username, String password) {
        // The first login on an install leads to onboarding; finishOnboarding walks through it and
        // returns the Home activity reached after it.
        submitLogin(openLoginForm(), username, password);
        return run.finishOnboarding(run.followTo(OnboardingFragmentActivity.class));
    }

    /** The drawer is opened, scrolled to the item, and the item tapped. */
    private static void openFromDrawer(Activity activity, String label) {
        ((DrawerLayout) activity.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START);
        // The drawer must finish opening before tap looks for the label inside it.
        AppRun.settle();
        tap(activity.findViewById(R.id.navigationDrawer), label);
    }

    /**
     * Robolectric renders no WebView page: the test plays the page's part. The person fills in the
     * form of the page the app loaded and sends it; the page's answer redirects to the app's link,
     * which the WebView hands to the app's WebViewClient.
     */
    public static void playPage(WebView webView, String form) throws IOException {
        // The page is the URL the app last loaded into this WebView, so the form is always posted
        // to the page the app chose.
        HttpURLConnection page = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
        // Without this HttpURLConnection would try to follow the redirect itself, and the 302 and
        // its Location header checked below would be lost.
        page.setInstanceFollowRedirects(false);
        page.setDoOutput(true);
        page.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // The form is written as given, so callers must URL-encode values themselves, e.g. "%40"
        // for "@" in the signup test.
        try (OutputStream out = page.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        assertEquals(302, page.getResponseCode());
        String redirect = page.getHeaderField("Location");
        page.disconnect();
        // True means the app's WebViewClient took the link itself; the assertion fails if it left
        // the link for the WebView to load.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect));
        // Lets the work the link started run before the caller follows the next screen.
        AppRun.settle();
    }

    /**
     * Null when the store has no such user, which the signup test relies on before the account
     * exists.
     */
    private Store.User user(String name) {
        return run.server.store().user(name);
    }

    private List<Store.Session> activeSessions(String name) {
        // The store's sessions are filtered to those still active and owned by the named user; an
        // empty list means the server holds no live login for them.
        List<Store.Session> sessions = new ArrayList<>();
        for (Store.Session session : run.server.store().sessions()) {
            // user(name) is looked up again for each session; a name the store lacks throws
            // NullPointerException as soon as any session exists, so pass only known users.
            if (session.active && session.userId == user(name).id) {
                sessions.add(session);
            }
        }
        return sessions;
    }

    private static String title(Activity activity) {
        // Throws NullPointerException if the action bar has no title set.
        return ((android.support.v7.app.ActionBarActivity) activity).getSupportActionBar().getTitle().toString();
    }

    // ---- the jobs -------------------------------------------------------------------------

    @Test
    public void j01TheStartRoutesALoggedInUserHomeAndOfflineModeToOfflineContent() {
        HomeFragmentActivity home = logInToHome("alice", "alice-password");

        // The app is started anew after restart, so the activity reached comes from the start's
        // routing of the stored login, not from the screen the test left.
        run.restart();
        run.start();
        home = run.followTo(HomeFragmentActivity.class);
        assertEquals(home.getString(R.string.whats_new), title(home));

        // The drawer's offline switch.
        home.findViewById(R.id.offlineView).performClick();
        // Switching to offline mode moves straight to the offline content screen.
        run.followTo(OfflineContentFragmentActivity.class);

        run.restart();
        run.start();
        OfflineContentFragmentActivity offline = run.followTo(OfflineContentFragmentActivity.class);
        assertEquals(offline.getString(R.string.offline_content), title(offline));
        // The offline mode survived the restart and still decides where the start goes.
        assertTrue(UserSession.getInstance().isOffline());
    }

    @Test
    public void j03LogInWithUsernameAndPassword() {
        LoginFragmentActivity activity = openLoginForm();
        submitLogin(activity, "alice", "wrong-password");
        // A wrong password shows the dialog and keeps the form open, so the same activity is
        // reused for the second try.
        waitForDialog(activity.getString(R.string.login_response_wrong_credentials));
        assertTrue(activeSessions("alice").isEmpty());

        submitLogin(activity, "alice", "alice-password");
        OnboardingFragmentActivity onboarding = run.followTo(OnboardingFragmentActivity.class);
        assertNotNull(onboarding.findViewById(R.id.viewPager));

        // Exactly one active session after two attempts: the failed one created none, and the app
        // keeps the id of the one the server made.
        List<Store.Session> sessions = activeSessions("alice");
        assertEquals(1, sessions.size());
        assertEquals(sessions.get(0).id, UserSession.getInstance().getLogin().getSessionId());
        assertEquals("alice", UserSession.getInstance().getUser().getUsername());
    }

    @Test
    public void j07LogInThroughTheServersWebLoginPage() throws IOException {
        // With web login on, the same button opens the server's login page in a WebView instead of
        // the form.
        run.server.store().setWebLogin(true);
        LoginFragmentActivity activity = (LoginFragmentActivity) run.start();
        activity.findViewById(R.id.loginButton).performClick();
        WebLoginFragment page = waitForFragment(activity, WebLoginFragment.TAG);
        WebView webView = (WebView) page.getView().findViewById(R.id.webView);
        assertEquals(run.server.url() + "/web/login", shadowOf(webView).getLastLoadedUrl());

        // The app sees the page only through the redirect it gets; a working web login ends in
        // onboarding with a server session.
        playPage(webView, "username=alice&password=alice-password");
        run.followTo(OnboardingFragmentActivity.class);
        assertEquals("alice", UserSession.getInstance().getUser().getUsername());
        assertEquals(1, activeSessions("alice").size());
    }

    @Test
    public void j08SignUpThroughTheWebSignUpPage() throws IOException {
        LoginFragmentActivity activity = (LoginFragmentActivity) run.start();
        activity.findViewById(R.id.signupButton).performClick();
        WebSignupFragment page = waitForFragment(activity, WebSignupFragment.TAG);
        WebView webView = (WebView) page.getView().findViewById(R.id.webView);
        assertEquals(run.server.url() + "/web/signup", shadowOf(webView).getLastLoadedUrl());
        // The account does not exist before the page is sent, so finding it afterwards proves the
        // signup created it.
        assertNull(user("erin"));

        playPage(webView, "username=erin&password=erin-password&email=erin%40mail.example&firstName=Erin&offering=2");
        run.followTo(OnboardingFragmentActivity.class);
        Store.User erin = user("erin");
        assertNotNull(erin);
        // The server decoded the form: "%40" in the posted email became "@".
        assertEquals("erin@mail.example", erin.email);
        assertEquals("erin", UserSession.getInstance().getUser().getUsername());
        assertEquals(1, activeSessions("erin").size());
    }

    @Test
    public void j10LogInFromOutsideWithIntentExtrasOrAnActivationLink() {
        // Credentials come in as intent extras with the login flag set, and the app logs in
        // without the form.
        Intent extras = new Intent(Intent.ACTION_MAIN).setClass(AppRun.app(), LoginFragmentActivity.class)
                .putExtra("login", true).putExtra("username", "bob").putExtra("password", "bob-password");
        run.launch(extras);
        run.followTo(OnboardingFragmentActivity.class);
        assertEquals(1, activeSessions("bob").size());

        // Another app hands over carol's activation link: bob is logged out first, then carol in.
        String token = run.server.store().issueLoginToken(user("carol").id);
        // The server issued a login token for the second user; the link carries it into the login
        // activity while the first user is still logged in.
        run.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("wimp://activate/" + token))
                .setClass(AppRun.app(), LoginFragmentActivity.class));
        LoginFragmentActivity login = (LoginFragmentActivity) run.current();
        // Since a user is already logged in, the app asks before switching; answering yes logs the
        // first user out and the second in.
        waitForDialog(login.getString(R.string.change_user_title));
        tap(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), login.getString(R.string.yes));
        run.followTo(OnboardingFragmentActivity.class);

        assertEquals("carol", UserSession.getInstance().getUser().getUsername());
        assertEquals(1, activeSessions("carol").size());
    }

    @Test
    public void j11ForgottenPasswordIsSentByTheServer() {
        LoginFragmentActivity activity = openLoginForm();
        // Final so the polling callback below can read it.
        final View form = activity.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG).getView();
        ((EditText) form.findViewById(R.id.username)).setText("alice");
        // The link works once the form knows the country (GET /country).
        waitFor("the forgotten-password link works", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return form.findViewById(R.id.forgottenPassword).hasOnClickListeners();
            }
        });
        form.findViewById(R.id.forgottenPassword).performClick();

        android.app.Dialog dialog = waitForDialog(activity.getString(R.string.forgot_password));
        // The dialog echoes the username typed into the form, confirming which account the reset
        // is for.
        assertTrue(AppRun.texts(dialog.getWindow().getDecorView()).contains("alice"));
        tap(dialog.getWindow().getDecorView(), activity.getString(R.string.ok));

        waitFor("a toast tells where the password went", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        // The toast text is passed as the assertion message, so a failure shows what the app said
        // instead.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("A new password has been sent by"));
    }

    @Test
    public void j12ALoginWithoutASubscriptionIsRefusedAndOffersTheOfferingsPage() {
        LoginFragmentActivity activity = openLoginForm();
        // This user's login is refused because the account has no valid subscription.
        submitLogin(activity, "dave", "dave-password");
        String appName = activity.getString(R.string.app_name);
        // The message is a format resource filled with the app's name, so the expected dialog text
        // is built the same way.
        waitForDialog(activity.getString(R.string.login_response_no_valid_subscription_web_start_message_format, appName));
        assertTrue(activeSessions("dave").isEmpty());
        // A refused login leaves no session on either side: none on the server and no user in the
        // app.
        assertNull(UserSession.getInstance().getUser());
    }

    @Test
    public void j12AWebLoginWhoseSubscriptionEndedIsOfferedTheOfferingsPage() throws IOException {
        run.server.store().setWebLogin(true);
        LoginFragmentActivity activity = (LoginFragmentActivity) run.start();
        activity.findViewById(R.id.loginButton).performClick();
        WebLoginFragment login = waitForFragment(activity, WebLoginFragment.TAG);
        playPage((WebView) login.getView().findViewById(R.id.webView), "username=alice&password=alice-password");
        run.finishOnboarding(run.followTo(OnboardingFragmentActivity.class));

        // The subscription ends and the session with it: the next start logs in again with the
        // stored web token, which the server refuses with 5002.
        user("alice").validUntil = 0;
        // The session is deactivated on the server only; the app still holds its id and learns of
        // the expiry at the next start.
        run.server.store().session(UserSession.getInstance().getLogin().getSessionId()).active = false;
        run.restart();
        run.start();
        HomeFragmentActivity home = run.followTo(HomeFragmentActivity.class);
        // Dismissing the session-expired dialog sends the app back to the login activity, where
        // the stored web token is tried again.
        tap(waitForDialog(home.getString(R.string.session_expired_title)).getWindow().getDecorView(), home.getString(R.string.ok));
        activity = run.followTo(LoginFragmentActivity.class);
        String appName = activity.getString(R.string.app_name);
        android.app.Dialog prompt = waitForDialog(activity.getString(R.string.login_response_no_valid_subscription_update_prompt_format, appName));
        // Answering yes opens the offerings page in the signup fragment rather than logging in.
        tap(prompt.getWindow().getDecorView(), activity.getString(R.string.yes));

        WebSignupFragment offerings = waitForFragment(activity, WebSignupFragment.TAG);
        WebView webView = (WebView) offerings.getView().findViewById(R.id.webView);
        String page = shadowOf(webView).getLastLoadedUrl();
        // The offerings page is opened with an authentication token in its query, so the server
        // knows which account is paying.
        assertTrue(page.startsWith(run.server.url() + "/web/offerings?authenticationToken="));
        // The page's form carries the token it was opened with.
        playPage(webView, "offering=2&" + Uri.parse(page).getQuery());
        run.followTo(HomeFragmentActivity.class);
        // Choosing an offering renewed the subscription, and the app went on to Home with a new
        // session.
        assertTrue(user("alice").validUntil > System.currentTimeMillis());
        assertEquals(1, activeSessions("alice").size());
    }

    @Test
    public void j13LogInAsAnotherUserWipesThePreviousUsersData() {
        HomeFragmentActivity home = logInToHome("alice", "alice-password");
        openFromDrawer(home, home.getString(R.string.settings));
        SettingsFragmentActivity settings = run.followTo(SettingsFragmentActivity.class);
        tap(settings.getWindow().getDecorView(), settings.getString(R.string.shuffle));
        // The shuffle tap stored a preference, which is the user data the switch must wipe.
        assertTrue(SecurePreferences.getInstance().contains("shuffle_mode"));

        tap(settings.getWindow().getDecorView(), settings.getString(R.string.logged_in_as, "alice"));
        android.app.Dialog dialog = waitForDialog(settings.getString(R.string.log_out_prompt));
        // Logging out returns to the welcome screen, from which the next user logs in.
        tap(dialog.getWindow().getDecorView(), settings.getString(R.string.log_out));
        LoginFragmentActivity login = run.followTo(LoginFragmentActivity.class);
        login.findViewById(R.id.loginButton).performClick();
        waitForFragment(login, LoginFragment.TAG);
        submitLogin(login, "bob", "bob-password");

        // The app still remembers the previous user, so it asks before letting another one in.
        dialog = waitForDialog(login.getString(R.string.change_user_title));
        tap(dialog.getWindow().getDecorView(), login.getString(R.string.yes));
        run.followTo(HomeFragmentActivity.class);

        // The earlier user's preference is gone after the switch, and the stored credentials now
        // belong to the new user.
        assertFalse(SecurePreferences.getInstance().contains("shuffle_mode"));
        assertEquals("bob", UserSession.getInstance().getUser().getUsername());
        assertEquals("bob", CredentialsUtil.get("username"));
        assertEquals(1, activeSessions("bob").size());
        // The logout also ended the earlier session on the server.
        assertTrue(activeSessions("alice").isEmpty());
    }

    @Test
    public void j14TheAppLogsInAgainWhenTheSessionExpires() {
        logInToHome("alice", "alice-password");
        String expired = UserSession.getInstance().getLogin().getSessionId();
        run.server.store().session(expired).active = false;

        // The next start: Home asks the server, which answers 6001.
        run.restart();
        run.start();
        // Home is reached first; the expired session shows up only when Home's request is refused.
        HomeFragmentActivity home = run.followTo(HomeFragmentActivity.class);
        android.app.Dialog dialog = waitForDialog(home.getString(R.string.session_expired_title));
        tap(dialog.getWindow().getDecorView(), home.getString(R.string.ok));

        // After the dialog the app passes through login on its own and comes back to Home without
        // any tap.
        run.followTo(LoginFragmentActivity.class);
        run.followTo(HomeFragmentActivity.class);
        List<Store.Session> sessions = activeSessions("alice");
        assertEquals(1, sessions.size());
        // The new session differs from the expired one, and the app now holds its id.
        assertFalse(expired.equals(sessions.get(0).id));
        assertEquals(sessions.get(0).id, UserSession.getInstance().getLogin().getSessionId());
    }

    @Test
    public void j15LogOut() {
        HomeFragmentActivity home = logInToHome("alice", "alice-password");
        openFromDrawer(home, home.getString(R.string.settings));
        SettingsFragmentActivity settings = run.followTo(SettingsFragmentActivity.class);
        tap(settings.getWindow().getDecorView(), settings.getString(R.string.logged_in_as, "alice"));
        android.app.Dialog dialog = waitForDialog(settings.getString(R.string.log_out_prompt));
        tap(dialog.getWindow().getDecorView(), settings.getString(R.string.log_out));

        LoginFragmentActivity login = run.followTo(LoginFragmentActivity.class);
        // Waits for the sign-up text, which only the welcome screen shows, not the login form.
        waitFor("the welcome screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppRun.screenTexts(login).contains(login.getString(R.string.sign_up));
            }
        });
        assertTrue(UserSession.getInstance().isLoggedOut());
        // Logging out removes the stored password, so no later start can log in again by itself.
        assertNull(CredentialsUtil.get("password"));
        assertTrue(activeSessions("alice").isEmpty());
    }

    @Test
    public void j16FirstTimeOnboardingLeadsHomeAndIsShownOnce() {
        submitLogin(openLoginForm(), "alice", "alice-password");
        OnboardingFragmentActivity onboarding = run.followTo(OnboardingFragmentActivity.class);
        ViewPager pager = (ViewPager) onboarding.findViewById(R.id.viewPager);
        // Onboarding has six pages in its pager.
        assertEquals(6, pager.getAdapter().getCount());
        HomeFragmentActivity home = run.finishOnboarding(onboarding);
        assertEquals(home.getString(R.string.whats_new), title(home));

        // Shown once: the next start goes Home.
        run.restart();
        run.start();
        run.followTo(HomeFragmentActivity.class);
        // The stored flag is what keeps onboarding from being shown again on the next start.
        assertTrue(SecurePreferences.getInstance().getBoolean("onboarding_shown_key", false));
    }
}
