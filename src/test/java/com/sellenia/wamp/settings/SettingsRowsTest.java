/*
 * Drives the Settings screen under Robolectric after a login and checks two things: the row titles
 * in order, and that each row's control writes the preference, play-queue state, dialog or started
 * activity the test then reads back. Each test logs in as a user whose tier decides the quality
 * spinners' entries, opens Settings from the drawer and compares rowTitles(settingsList(...)) with
 * an expected list. The offline test first reaches the offline content screen and opens Settings
 * from there. The helpers find a row by its title through SettingsProfileSteps.row and reach into
 * its spinner, checkbox or seek bar by view id.
 */
package com.sellenia.wamp.settings;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.sellenia.wamp.AppRun;
import com.sellenia.wamp.AuthorizedDevicesFragmentActivity;
import com.sellenia.wamp.FacebookAuthorizationFragmentActivity;
import com.sellenia.wamp.HomeFragmentActivity;
import com.sellenia.wamp.LastFmAuthorizationFragmentActivity;
import com.sellenia.wamp.OfflineContentFragmentActivity;
import com.sellenia.wamp.R;
import com.sellenia.wamp.SettingsFragmentActivity;
import com.sellenia.wamp.SharingFavoritesFragmentActivity;
import com.sellenia.wamp.enums.RepeatMode;
import com.sellenia.wamp.factory.PlayQueueFactory;
import com.sellenia.wamp.util.SecurePreferences;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.sellenia.wamp.AppRun.texts;
import static com.sellenia.wamp.AppRun.waitForDialog;
import static com.sellenia.wamp.settings.SettingsProfileSteps.logInToHome;
import static com.sellenia.wamp.settings.SettingsProfileSteps.openFromDrawer;
import static com.sellenia.wamp.settings.SettingsProfileSteps.row;
import static com.sellenia.wamp.settings.SettingsProfileSteps.rowTitles;
import static com.sellenia.wamp.settings.SettingsProfileSteps.settingsList;
import static com.sellenia.wamp.settings.SettingsProfileSteps.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Settings screen's rows: each one opens or toggles what the code says, and which rows show
 * for basic, premium, HiFi and offline users.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsRowsTest {

    /**
     * JUnit applies the rule only to a public field. It also supplies run.server, whose store
     * alicesOfflineDevice reads.
     */
    @Rule
    public final AppRun run = new AppRun();

    /**
     * Opens Settings through the drawer entry titled by R.string.settings, so the activity passed
     * in must carry the drawer. Returns whatever run.followTo yields for SettingsFragmentActivity.
     */
    private SettingsFragmentActivity openSettings(Activity activity) {
        openFromDrawer(activity, activity.getString(R.string.settings));
        return run.followTo(SettingsFragmentActivity.class);
    }

    /**
     * Compares class names with the next activity the shadow application recorded as started.
     * Robolectric removes that intent from its queue, so each call checks only the start that
     * followed the latest tap.
     */
    private static void assertOpens(Class<?> screen) {
        assertEquals(screen.getName(), shadowOf(AppRun.app()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Selects by adapter position, not by text, then calls AppRun.settle before the caller reads
     * preferences back.
     */
    private static void choose(ListView list, String title, int position) {
        ((Spinner) row(list, title).findViewById(R.id.settingsSpinner)).setSelection(position);
        AppRun.settle();
    }

    /**
     * Collects the items' toString values in adapter order, so the result compares element by
     * element with a string-array resource. An empty adapter gives an empty list.
     */
    private static List<String> spinnerEntries(ListView list, String title) {
        Spinner spinner = (Spinner) row(list, title).findViewById(R.id.settingsSpinner);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            entries.add(spinner.getItemAtPosition(i).toString());
        }
        return entries;
    }

    /**
     * Takes the most recent dialog ShadowDialog recorded, so callers first wait for the expected
     * dialog to appear.
     */
    private static void dismissLatestDialog() {
        ShadowDialog.getLatestDialog().dismiss();
        AppRun.settle();
    }

    @Test
    public void everyRowOpensOrTogglesWhatItSays() {
        SettingsFragmentActivity settings = openSettings(logInToHome(run, "alice", "alice-password"));
        ListView list = settingsList(settings);
        // The comparison is exact and ordered, including the null entry and the two appended rows.
        assertEquals(expectedOnline(settings, "alice"), rowTitles(list));
        SecurePreferences prefs = SecurePreferences.getInstance();

        // Position 0 must be stored as the int 0. The -1 default makes a missing write fail the
        // assertion.
        choose(list, settings.getString(R.string.streaming_quality_wifi), 0);
        assertEquals(0, prefs.getInt("streaming_quality", -1));
        choose(list, settings.getString(R.string.download_quality), 0);
        assertEquals(0, prefs.getInt("offline_quality", -1));

        // The default of true means the assertion passes only if the tap stored false explicitly.
        tapRow(list, settings.getString(R.string.optimized_playback_title));
        assertFalse(prefs.getBoolean("optimized_playback", true));

        tapRow(list, settings.getString(R.string.shuffle));
        assertTrue(prefs.getBoolean("shuffle_mode", false));
        assertTrue(((CheckBox) row(list, settings.getString(R.string.shuffle)).findViewById(R.id.settingsCheckBox)).isChecked());

        // The Repeat spinner's positions follow RepeatMode ordinals, so selecting ALL.ordinal()
        // must leave RepeatMode.ALL in the play queue.
        choose(list, settings.getString(R.string.repeat), RepeatMode.ALL.ordinal());
        assertEquals(RepeatMode.ALL, PlayQueueFactory.getInstance().getRepeat());

        SeekBar crossfade = (SeekBar) row(list, settings.getString(R.string.crossfade)).findViewById(R.id.settingsSeekBar);
        crossfade.setProgress(6);
        // setProgress from code does not call onStopTrackingTouch, so the test calls it on the
        // listener the bar holds. Progress 6 must then be stored as 6.
        shadowOf(crossfade).getOnSeekBarChangeListener().onStopTrackingTouch(crossfade);
        assertEquals(6, prefs.getInt("crossfade_duration_seconds", 0));

        // One storage location here: the location spinner is shown but cannot change.
        assertFalse(row(list, settings.getString(R.string.download_location)).findViewById(R.id.settingsSpinner).isEnabled());

        // Enabled once the server lists a device with offline content (alice's 7001).
        final ListView rows = list;
        // Polls the adapter's SettingsItem objects rather than the row views. It returns false
        // while the restore row is missing or still disabled.
        AppRun.waitFor("Restore offline content is enabled", new java.util.concurrent.Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < rows.getCount(); i++) {
                    com.sellenia.wamp.model.SettingsItem item = (com.sellenia.wamp.model.SettingsItem) rows.getItemAtPosition(i);
                    if (item.getSettingsItemType() == com.sellenia.wamp.enums.SettingsItemType.RESTORE_OFFLINE_CONTENT) {
                        return item.isEnabled();
                    }
                }
                return false;
            }
        });
        tapRow(list, settings.getString(R.string.restore_offline_content));
        // The dialog must show the name that the server's store holds for alice's client 7001.
        waitForDialog(alicesOfflineDevice());
        dismissLatestDialog();

        tapRow(list, settings.getString(R.string.authorize));
        // The Authorize dialog must name this device as Utils.getDeviceName gives it.
        waitForDialog(com.sellenia.wamp.misc.Utils.getDeviceName());
        dismissLatestDialog();

        tapRow(list, settings.getString(R.string.authorized_devices));
        // assertOpens runs after each of these four taps, so every row is checked against its own
        // started activity.
        assertOpens(AuthorizedDevicesFragmentActivity.class);
        tapRow(list, settings.getString(R.string.facebook_connection));
        assertOpens(FacebookAuthorizationFragmentActivity.class);
        tapRow(list, settings.getString(R.string.lastfm_auth));
        assertOpens(LastFmAuthorizationFragmentActivity.class);
        tapRow(list, settings.getString(R.string.sharing_favorites));
        assertOpens(SharingFavoritesFragmentActivity.class);

        tapRow(list, settings.getString(R.string.push_notifications));
        // As with optimized playback, the default of true means only an explicit false passes.
        assertFalse(prefs.getBoolean("push_enabled", true));
    }

    private String alicesOfflineDevice() {
        // Reads the device name from the replacement server's store, so the dialog check follows
        // whatever the store holds for client 7001.
        return run.server.store().user("alice").client(7001).name;
    }

    // ---- which rows show --------------------------------------------------------------------

    private static final List<String> ONLINE_ROWS = Arrays.asList(
            "Sound quality", "Streaming quality on Wi-Fi", "Download quality", "Optimized playback",
            "Playback", "Shuffle", "Repeat", "Crossfade",
            "Offline", "Download location", "Restore offline content", "Authorize", "Authorized devices",
            "Social", "Private session", "Facebook connection", "Last.fm scrobbling", "Sharing favorites",
            "Notifications", "Push notifications", null);

    /**
     * Arrays.asList is fixed-size and add on it would throw, so the titles are copied into an
     * ArrayList first. The logged-in row is formatted with the username, then the version row is
     * appended.
     */
    private List<String> expectedOnline(Activity activity, String username) {
        List<String> rows = new ArrayList<>(ONLINE_ROWS);
        rows.add(activity.getString(R.string.logged_in_as, username));
        rows.add(activity.getString(R.string.version));
        return rows;
    }

    @Test
    public void basicUsersSeeThePremiumRowsWithoutLossless() {
        SettingsFragmentActivity settings = openSettings(logInToHome(run, "bob", "bob-password"));
        ListView list = settingsList(settings);
        // Bob gets the same rows as alice, formatted with his own name.
        assertEquals(expectedOnline(settings, "bob"), rowTitles(list));
        List<String> high = Arrays.asList(settings.getResources().getStringArray(R.array.audio_encoding_items_high));
        // Both spinners must list exactly the high array's entries, so any lossless entry would
        // make the lists differ.
        assertEquals(high, spinnerEntries(list, settings.getString(R.string.streaming_quality_wifi)));
        assertEquals(high, spinnerEntries(list, settings.getString(R.string.download_quality)));
    }

    @Test
    public void hiFiUsersAreOfferedLosslessQuality() {
        SettingsFragmentActivity settings = openSettings(logInToHome(run, "carol", "carol-password"));
        ListView list = settingsList(settings);
        assertEquals(expectedOnline(settings, "carol"), rowTitles(list));
        List<String> lossless = Arrays.asList(settings.getResources().getStringArray(R.array.audio_encoding_items_lossless));
        // Carol's spinners must list exactly the lossless array instead.
        assertEquals(lossless, spinnerEntries(list, settings.getString(R.string.streaming_quality_wifi)));
        assertEquals(lossless, spinnerEntries(list, settings.getString(R.string.download_quality)));
    }

    @Test
    public void offlineUsersSeePlaybackNotificationsAndWhoIsOffline() {
        HomeFragmentActivity home = logInToHome(run, "alice", "alice-password");
        // Goes offline through the home screen's offline view and opens Settings from the offline
        // content screen.
        home.findViewById(R.id.offlineView).performClick();
        OfflineContentFragmentActivity offline = run.followTo(OfflineContentFragmentActivity.class);

        SettingsFragmentActivity settings = openSettings(offline);
        ListView list = settingsList(settings);
        // Offline, only the playback and notification groups remain, followed by the null entry,
        // the offline_as row and the version row.
        assertEquals(Arrays.asList("Playback", "Shuffle", "Repeat", "Crossfade", "Notifications", "Push notifications",
                null, settings.getString(R.string.offline_as, "alice"), settings.getString(R.string.version)),
                rowTitles(list));
        // The offline_as row's texts must not include the tap-to-log-out hint.
        assertFalse(texts(row(list, settings.getString(R.string.offline_as, "alice"))).contains(settings.getString(R.string.tap_to_log_out)));
    }
}
