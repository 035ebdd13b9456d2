/*
 * Drives the settings and profile jobs end to end under Robolectric on a fixed 360 by 640 dp xhdpi
 * screen. Each test logs in through SettingsProfileSteps.logInToHome against the replacement
 * server held by the AppRun rule, then works the screens as a person would. Afterwards it checks
 * both what the screens show and what the server's Store, SecurePreferences and UserSession hold.
 * The small helpers here cover waits the tests repeat: opening Settings from the drawer, waiting
 * for a toast's text, and reading which screen was started next.
 */
package com.sellenia.wamp.settings;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.sellenia.wamp.AlbumFragmentActivity;
import com.sellenia.wamp.AppRun;
import com.sellenia.wamp.BrowserFragmentActivity;
import com.sellenia.wamp.ChangePasswordFragmentActivity;
import com.sellenia.wamp.DebugOptionsActivity;
import com.sellenia.wamp.EditProfileFragmentActivity;
import com.sellenia.wamp.HomeFragmentActivity;
import com.sellenia.wamp.MyProfileFragmentActivity;
import com.sellenia.wamp.OfflineContentFragmentActivity;
import com.sellenia.wamp.R;
import com.sellenia.wamp.SettingsFragmentActivity;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.factory.StorageFactory;
import com.sellenia.wamp.fragment.upgrade.UpgradeFullscreenDialog;
import com.sellenia.wamp.fragment.upgrade.UpgradeOverlayFragment;
import com.sellenia.wamp.util.SecurePreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import replacement.Store;

import static com.sellenia.wamp.AppRun.screenTexts;
import static com.sellenia.wamp.AppRun.tap;
import static com.sellenia.wamp.AppRun.texts;
import static com.sellenia.wamp.AppRun.waitFor;
import static com.sellenia.wamp.AppRun.waitForDialog;
import static com.sellenia.wamp.settings.SettingsProfileSteps.logInToHome;
import static com.sellenia.wamp.settings.SettingsProfileSteps.openFromDrawer;
import static com.sellenia.wamp.settings.SettingsProfileSteps.row;
import static com.sellenia.wamp.settings.SettingsProfileSteps.settingsList;
import static com.sellenia.wamp.settings.SettingsProfileSteps.tapRow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings and profile jobs (jobs.md J70, J71, J76, J78-J80, J82, J83), each from the app's
 * start, logged in, against the replacement server: what the screen shows and what the server and
 * the preferences then hold; and every Settings row doing what the code says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsAndProfileJobsTest {

    /**
     * JUnit makes a new instance of this class for every test method, so each test gets its own
     * AppRun and its own server store.
     */
    @Rule
    public final AppRun run = new AppRun();

    /**
     * Asks the store on every call rather than keeping a Store.User, so a check made after an
     * action reads whatever record the store returns for that name at that moment.
     */
    private Store.User user(String name) {
        return run.server.store().user(name);
    }

    /**
     * Goes through the drawer's Settings item as a person does, then waits in followTo for the
     * Settings screen; the label comes from resources, so it matches the app's own text.
     */
    private SettingsFragmentActivity openSettings(Activity activity) {
        openFromDrawer(activity, activity.getString(R.string.settings));
        return run.followTo(SettingsFragmentActivity.class);
    }

    /**
     * Polls until the latest toast's text equals the expected one; only the newest toast is
     * compared, so a matching toast that another has already replaced does not count.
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
     * Takes the next intent the application recorded as started, so a second call sees the one
     * after it; with none it fails with a message instead of a NullPointerException, and otherwise
     * it gives the target's class name, as j78 compares.
     */
    private static String nextStartedScreen() {
        Intent next = shadowOf(AppRun.app()).getNextStartedActivity();
        assertNotNull("no screen was started", next);
        return next.getComponent().getClassName();
    }

    @Test
    public void j70ViewAndEditMyProfile() throws Exception {
        HomeFragmentActivity home = logInToHome(run, "alice", "alice-password");
        // The drawer's header is the way into My Profile.
        home.findViewById(R.id.navigationDrawer).findViewById(R.id.header).performClick();
        final MyProfileFragmentActivity profile = run.followTo(MyProfileFragmentActivity.class);
        // The profile fills in asynchronously, so the owner's name is waited for first; PREMIUM is
        // checked only once the name shows.
        waitFor("the profile shows its owner", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screenTexts(profile).contains("Alice Andersen");
            }
        });
        assertTrue(screenTexts(profile).contains("PREMIUM"));

        profile.findViewById(R.id.editProfile).performClick();
        final EditProfileFragmentActivity edit = run.followTo(EditProfileFragmentActivity.class);
        // The form shows the stored profile first, then the server's: edits wait for the second.
        waitFor("the form holds the server's profile", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Reads the fragment's private mSubscription by reflection: the server's profile
                // has been applied only when that subscription exists and is unsubscribed. The
                // email on screen alone cannot tell this, because the stored profile shows it
                // first.
                java.lang.reflect.Field loading = com.sellenia.wamp.fragment.EditProfileFragment.class.getDeclaredField("mSubscription");
                loading.setAccessible(true);
                rx.Subscription subscription = null;
                // The last EditProfileFragment found wins; while none is attached, subscription
                // stays null and the wait goes on.
                for (android.support.v4.app.Fragment fragment : edit.getSupportFragmentManager().getFragments()) {
                    if (fragment instanceof com.sellenia.wamp.fragment.EditProfileFragment) {
                        subscription = (rx.Subscription) loading.get(fragment);
                    }
                }
                return screenTexts(edit).contains("alice@mail.example")
                        && subscription != null && subscription.isUnsubscribed();
            }
        });
        Spinner gender = (Spinner) edit.findViewById(R.id.genderSpinner);
        // Alice's stored gender shows as entry 1 of gender_items, and the spinner holds exactly
        // two entries.
        assertEquals(edit.getResources().getStringArray(R.array.gender_items)[1], gender.getSelectedItem().toString());
        assertEquals(2, gender.getCount());

        ((EditText) edit.findViewById(R.id.firstName)).setText("Alicia");
        ((EditText) edit.findViewById(R.id.lastName)).setText("Berg");
        ((EditText) edit.findViewById(R.id.email)).setText("alicia@mail.example");
        ((SwitchCompat) edit.findViewById(R.id.newsletterSwitch)).setChecked(true);
        // Entry 0 is what the server later stores as "m".
        gender.setSelection(0);

        edit.findViewById(R.id.dateOfBirth).performClick();
        AppRun.settle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 10 is November: the server ends up with
        // 1985-11-23.
        picker.updateDate(1985, 10, 23);
        picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppRun.settle();

        // A picture: the chooser offers the gallery and the camera, and returns a picked file.
        SettingsProfileSteps.installMediaStore();
        edit.findViewById(R.id.profileImageContainer).performClick();
        // The chooser is started for a result; the test answers it itself at the receiveResult
        // call with a file URI, as if the gallery had returned one.
        Intent chooser = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        File picked = new File(edit.getCacheDir(), "picked.png");
        // A 40 by 40 bitmap filled with one colour and written as PNG gives the app a real image
        // file to decode.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        FileOutputStream out = new FileOutputStream(picked);
        bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(edit).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The success toast alone does not show that the picture upload has reached the server, so
        // the store's picture field is also polled until it holds an id starting with "up".
        edit.findViewById(R.id.save).performClick();
        waitForToast(edit.getString(R.string.update_profile_info_success));
        waitFor("the picture is uploaded", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return user("alice").picture != null && user("alice").picture.startsWith("up");
            }
        });
        // After a successful save, the edit screen closes itself.
        assertTrue(edit.isFinishing());

        Store.User alice = user("alice");
        assertEquals("Alicia", alice.firstName);
        assertEquals("Berg", alice.lastName);
        assertEquals("alicia@mail.example", alice.email);
        assertTrue(alice.newsletter);
        assertEquals("m", alice.gender);
        assertEquals("1985-11-23", alice.dateOfBirth);
        // The upload reaches the server as image/jpeg even though the picked file is a PNG.
        assertEquals("image/jpeg", run.server.store().uploads.get(alice.picture).contentType);
        // The local session's user is updated as well as the server's record.
        assertEquals("Alicia", UserSession.getInstance().getUser().getFirstName());
    }

    @Test
    public void j71ChangePasswordAWrongOldPasswordFails() {
        HomeFragmentActivity home = logInToHome(run, "alice", "alice-password");
        home.findViewById(R.id.navigationDrawer).findViewById(R.id.header).performClick();
        run.followTo(MyProfileFragmentActivity.class).findViewById(R.id.editProfile).performClick();
        run.followTo(EditProfileFragmentActivity.class).findViewById(R.id.changePassword).performClick();
        ChangePasswordFragmentActivity screen = run.followTo(ChangePasswordFragmentActivity.class);

        ((EditText) screen.findViewById(R.id.oldPassword)).setText("not-my-password");
        ((EditText) screen.findViewById(R.id.newPassword)).setText("new-secret");
        ((EditText) screen.findViewById(R.id.newPasswordAgain)).setText("new-secret");
        // With a wrong old password the screen stays open, shows the failure toast, and the server
        // keeps the old password.
        screen.findViewById(R.id.savePassword).performClick();
        waitForToast(screen.getString(R.string.change_password_failed));
        assertFalse(screen.isFinishing());
        assertEquals("alice-password", user("alice").password);

        ((EditText) screen.findViewById(R.id.oldPassword)).setText("alice-password");
        screen.findViewById(R.id.savePassword).performClick();
        waitForToast(screen.getString(R.string.change_password_success));
        assertTrue(screen.isFinishing());
        assertEquals("new-secret", user("alice").password);
    }

    @Test
    public void j76PrivateSession() {
        SettingsFragmentActivity settings = openSettings(logInToHome(run, "alice", "alice-password"));
        ListView list = settingsList(settings);
        String title = settings.getString(R.string.private_session);

        tapRow(list, title);
        // The default of false means this passes only if the key is stored as true.
        assertTrue(SecurePreferences.getInstance().getBoolean("profile_private_session", false));
        assertTrue(UserSession.getInstance().isPrivateSession());
        // row() scrolls again and looks the row up anew, since the list may have rebuilt its row
        // views after the tap.
        assertTrue(((android.widget.CheckBox) row(list, title).findViewById(R.id.settingsCheckBox)).isChecked());

        tapRow(list, title);
        // The default of true makes this pass only if the key is present and false, not merely
        // missing.
        assertFalse(SecurePreferences.getInstance().getBoolean("profile_private_session", true));
        assertFalse(((android.widget.CheckBox) row(list, title).findViewById(R.id.settingsCheckBox)).isChecked());
    }

    @Test
    public void j78TheHiFiUpgradeNoticeReachesTheScreenInFront() {
        HomeFragmentActivity home = logInToHome(run, "alice", "alice-password");
        // The offlineView control switches the app to offline mode; the same control on the
        // offline screen switches it back online.
        home.findViewById(R.id.offlineView).performClick();
        OfflineContentFragmentActivity offline = run.followTo(OfflineContentFragmentActivity.class);

        // While offline, alice's subscription becomes HiFi on the server.
        user("alice").highestSoundQuality = "LOSSLESS";

        // The session refresh that going online starts is held until Home is in front, as on a
        // phone, where the screen is up long before the server answers.
        final List<Runnable> held = new ArrayList<>();
        // Every AsyncTask submitted from here on is collected in held instead of running, so the
        // session refresh cannot finish before Home is in front.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                held.add(task);
            }
        });
        try {
            offline.findViewById(R.id.offlineView).performClick();
            home = run.followTo(HomeFragmentActivity.class);
            assertFalse(screenTexts(home).contains(home.getString(R.string.hifi_upgraded_prompt)));
        } finally {
            // Cleared in finally so that a failing assertion leaves later AsyncTasks unaffected by
            // the override.
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // The held tasks run only now, on the real pool, so the HiFi notice has to reach the Home
        // screen that is already in front.
        for (Runnable task : held) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        }

        Dialog notice = waitForDialog(home.getString(R.string.hifi_upgraded_prompt));
        // The flag that asks for the notice is removed once the notice has shown.
        assertFalse(SecurePreferences.getInstance().contains("show_hifi_upgraded_dialog"));
        assertTrue(UserSession.getInstance().getUserSubscription().isHifiAvailable());

        tap(notice.getWindow().getDecorView(), home.getString(R.string.ok));
        // OK on the notice leads to the Settings screen.
        assertEquals(SettingsFragmentActivity.class.getName(), nextStartedScreen());
    }

    @Test
    public void j79ThePartnerPromptOpensALinkWithTheServersToken() throws Exception {
        HomeFragmentActivity home = logInToHome(run, "alice", "alice-password");
        // The partner prompt shows by itself after login, and its shown counter is then 1.
        Dialog prompt = waitForDialog(home.getString(R.string.conversion_button_positive));
        assertEquals(1, SecurePreferences.getInstance().getInt("conversion_nr_of_times_shown", 0));

        tap(prompt.getWindow().getDecorView(), home.getString(R.string.conversion_button_positive));
        waitFor("a link is opened", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Intent next = shadowOf(AppRun.app()).peekNextStartedActivity();
                return next != null && Intent.ACTION_VIEW.equals(next.getAction());
            }
        });
        Uri link = shadowOf(AppRun.app()).getNextStartedActivity().getData();
        assertEquals("https", link.getScheme());
        assertEquals("go.onelink.me", link.getHost());
        // The af_dp parameter holds the URL-encoded deep link; its last path segment is the token.
        Uri deepLink = Uri.parse(URLDecoder.decode(link.getQueryParameter("af_dp"), "UTF-8"));
        String token = deepLink.getLastPathSegment();
        // The token must be one the server issued for alice, so the link carries a login token
        // taken from the server.
        assertEquals(Integer.valueOf(user("alice").id), run.server.store().loginTokens.get(token));
        // The deep link also carries the player settings: shuffle off and a crossfade of 0
        // seconds.
        assertEquals("false", deepLink.getQueryParameter("shuffle_mode"));
        assertEquals("0", deepLink.getQueryParameter("crossfade_duration_seconds"));
    }

    @Test
    public void j80VersionAndAccountRows() throws Exception {
        SettingsFragmentActivity settings = openSettings(logInToHome(run, "alice", "alice-password"));
        ListView list = settingsList(settings);
        PackageInfo info = settings.getPackageManager().getPackageInfo(settings.getPackageName(), 0);
        // Builds the expected text from the installed package's versionName and versionCode
        // through the same format string, so the check holds for any version.
        String versionAndBuild = settings.getString(R.string.version_and_build_format, info.versionName, info.versionCode);

        View version = row(list, settings.getString(R.string.version));
        assertTrue(texts(version).contains(versionAndBuild));
        View account = row(list, settings.getString(R.string.logged_in_as, "alice"));
        assertTrue(texts(account).contains(settings.getString(R.string.tap_to_log_out)));

        // Tapping the account row only asks for confirmation; the user stays logged in until the
        // prompt is answered.
        tapRow(list, settings.getString(R.string.logged_in_as, "alice"));
        waitForDialog(settings.getString(R.string.log_out_prompt));
        assertTrue(UserSession.getInstance().isLoggedIn());
    }

    @Test
    public void j82TheDebugOptionsScreenOpens() {
        HomeFragmentActivity home = logInToHome(run, "alice", "alice-password");
        // No drawer list holds DEBUG_OPTIONS: the navigation call is the only way in.
        NavigationFactory.getInstance().showDebugOptions(home);
        // The started screen is cast directly, so any other screen fails the test here.
        DebugOptionsActivity debug = (DebugOptionsActivity) run.follow();

        assertEquals(debug.getString(R.string.debug_options), debug.getTitle().toString());
        // Debug options use a framework PreferenceFragment placed in android.R.id.content, hence
        // the framework fragment manager rather than the support one.
        PreferenceFragment options = (PreferenceFragment) debug.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(debug.getString(R.string.debug_options), options.getPreferenceScreen().getTitle().toString());
    }

    @Test
    public void j83BasicSubscribersGetUpgradePromptsInsteadOfPremiumFeatures() {
        // Bob is the basic subscriber in these tests.
        HomeFragmentActivity home = logInToHome(run, "bob", "bob-password");

        // The offline switch: it stays off and the full-screen prompt shows.
        home.findViewById(R.id.offlineView).performClick();
        AppRun.settle();
        // The offline switch stays off and bob stays logged in; the full-screen prompt is found by
        // its tag.
        assertFalse(((SwitchCompat) home.findViewById(R.id.toggleSwitch)).isChecked());
        assertTrue(UserSession.getInstance().isLoggedIn());
        UpgradeFullscreenDialog prompt = (UpgradeFullscreenDialog) home.getSupportFragmentManager()
                .findFragmentByTag(UpgradeFullscreenDialog.TAG);
        assertTrue(texts(prompt.getView()).contains(home.getString(R.string.upgrade)));
        // The prompt is closed so the drawer can be reached in the next step.
        prompt.getView().findViewById(R.id.closeButton).performClick();
        AppRun.settle();

        // My friends: the prompt again; Upgrade opens the offerings page for bob.
        openFromDrawer(home, home.getString(R.string.my_friends));
        AppRun.settle();
        // A new prompt instance is looked up by the same tag after My friends is opened.
        prompt = (UpgradeFullscreenDialog) home.getSupportFragmentManager().findFragmentByTag(UpgradeFullscreenDialog.TAG);
        prompt.getView().findViewById(R.id.upgradeButton).performClick();
        BrowserFragmentActivity browser = run.followTo(BrowserFragmentActivity.class);
        // The browser gets the offerings URL through the browser_url extra; its
        // authenticationToken must map to bob's id in the server's login tokens.
        Uri offerings = Uri.parse(browser.getIntent().getStringExtra("browser_url"));
        assertEquals("/web/offerings", offerings.getPath());
        assertEquals(Integer.valueOf(user("bob").id),
                run.server.store().loginTokens.get(offerings.getQueryParameter("authenticationToken")));

        // An album's reviews page: the overlay in its place.
        NavigationFactory.getInstance().showAlbum(201, browser);
        AlbumFragmentActivity album = run.followTo(AlbumFragmentActivity.class);
        // The pager is found by walking the view tree rather than by an id.
        ViewPager pager = findPager(album.getWindow().getDecorView());
        // Page 2 is the reviews page; false jumps there without a scroll animation.
        pager.setCurrentItem(2, false);
        AppRun.settle();
        UpgradeOverlayFragment overlay = null;
        // The last UpgradeOverlayFragment found wins; if none is attached, overlay stays null and
        // the next assertion fails.
        for (android.support.v4.app.Fragment fragment : album.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof UpgradeOverlayFragment) {
                overlay = (UpgradeOverlayFragment) fragment;
            }
        }
        assertNotNull("the reviews page is an upgrade overlay", overlay);
        assertTrue(texts(overlay.getView()).contains(album.getString(R.string.upgrade_overlay_message)));
        overlay.getView().findViewById(R.id.upgradeButton).performClick();
        // The overlay's Upgrade button opens the browser as well.
        run.followTo(BrowserFragmentActivity.class);
    }

    /**
     * Searches the tree depth first in child order: it returns the view itself if it is a
     * ViewPager, else the first one found among the children, or null when the tree holds none.
     */
    private static ViewPager findPager(View view) {
        if (view instanceof ViewPager) {
            return (ViewPager) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ViewPager pager = findPager(((ViewGroup) view).getChildAt(i));
                if (pager != null) {
                    return pager;
                }
            }
        }
        return null;
    }
}
