/*
 * Drives the app with Robolectric from login through PlaybackRun against the replacement server,
 * then works the player from outside its screens: media-button and noisy-audio intents,
 * audio-focus callbacks, a shadow home-screen widget, the settings list and changes made directly
 * in the server's store. Helpers render RemoteViews and walk view trees to collect the visible
 * texts, find a settings row by its title, act out a spinner pick, and count the stream URLs the
 * store handed out per track. Each test then waits on PlaybackRun until the service reaches a
 * given state or track, or ends, and checks the queue, the stream or the dialog shown.
 */
package com.sellenia.wamp.playback;

import android.app.Activity;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.sellenia.wamp.AlbumFragmentActivity;
import com.sellenia.wamp.AppRun;
import com.sellenia.wamp.HomeFragmentActivity;
import com.sellenia.wamp.NowPlayingFragmentActivity;
import com.sellenia.wamp.R;
import com.sellenia.wamp.SettingsFragmentActivity;
import com.sellenia.wamp.appwidget.AppWidgetProvider4x1;
import com.sellenia.wamp.enums.MusicServiceState;
import com.sellenia.wamp.enums.SoundQuality;
import com.sellenia.wamp.factory.MusicFactory;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.factory.PlayQueueFactory;
import com.sellenia.wamp.player.MusicService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import replacement.Store;

import static com.sellenia.wamp.AppRun.screenTexts;
import static com.sellenia.wamp.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The playback jobs around the player (jobs.md J41-J46), each from the app's start, logged in,
 * against the replacement server: what the notification, the widget, the settings and the
 * dialogs show, and what MusicService then plays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlaybackOutsideAndSettingsTest {

    /**
     * The app run that owns the server and the application, shared with PlaybackRun below so both
     * work on the same server and store.
     */
    private final AppRun run = new AppRun();
    private final PlaybackRun playback = new PlaybackRun(run);

    /**
     * In a RuleChain the outer rule's set-up runs first and its tear-down last, so PlaybackRun
     * always works inside a fully set-up AppRun and is torn down before it.
     */
    @Rule
    public final RuleChain rules = RuleChain.outerRule(run).around(playback);

    private static android.app.Application app() {
        return AppRun.app();
    }

    /** The texts the remote views show, applied as the system would. */
    private static List<String> remoteTexts(android.widget.RemoteViews views) {
        // apply inflates the layout against the parent without attaching it; adding it afterwards
        // places it in a view tree the way a host would before its texts are read.
        FrameLayout parent = new FrameLayout(app());
        View view = views.apply(app(), parent);
        parent.addView(view);
        return allTexts(view);
    }

    private static List<String> allTexts(View view) {
        List<String> texts = new ArrayList<>();
        // An invisible or gone view returns nothing and is not descended into, so its children are
        // skipped as well and hidden labels can never satisfy a containsAll or contains check.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Texts are collected depth-first in layout order; empty TextViews are skipped, and
        // buttons count too because they are TextView subclasses.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(allTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private Notification playingNotification() {
        // Reads the notification the service last passed to startForeground, as recorded by its
        // shadow, so each call sees the notification for the current track.
        return shadowOf(playback.musicService()).getLastForegroundNotification();
    }

    /**
     * Only a key-down event is delivered, so each call counts as exactly one press; two calls in a
     * row are two presses.
     */
    private static void press(int keyCode) {
        PlaybackRun.deliver(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
    }

    /**
     * Waiting for the crossfade title confirms that the settings list has been filled in before
     * any row is looked up.
     */
    private SettingsFragmentActivity openSettings(Activity from) {
        NavigationFactory.getInstance().showSettings(from);
        SettingsFragmentActivity settings = playback.followTo(SettingsFragmentActivity.class);
        playback.waitUntilShown(settings, settings.getString(R.string.crossfade));
        return settings;
    }

    /** The settings row whose title is the given text, scrolled into view. */
    private static View row(Activity settings, String title) {
        // Takes the first shown ListView in the window; each adapter row is built with no
        // convertView only to read its title.
        ListView list = findList(settings.getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView rowTitle = (TextView) row.findViewById(R.id.settingsTitle);
            if (rowTitle != null && title.equals(rowTitle.getText().toString())) {
                // setSelection scrolls row i into view and settle lets layout run, so the visible
                // child can then be found by offset: for i = 7 with first visible position 5, the
                // child at index 2 is returned.
                list.setSelection(i);
                AppRun.settle();
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        // Fails the test when no adapter row carries the title, instead of returning null.
        throw new AssertionError("no settings row " + title);
    }

    /** The person picks an entry of the row's spinner. */
    private void pick(Spinner spinner, int position) {
        spinner.setSelection(position);
        // The listener is invoked directly with a null view and the position doubling as the id,
        // so the app's handler runs at once instead of waiting on the spinner's own notification.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, position, position);
        playback.serve();
    }

    private static ListView findList(View view) {
        // isShown also requires every ancestor to be visible and attached, so a list in a hidden
        // part of the window is passed over; the first match in depth-first order wins.
        if (view instanceof ListView && view.isShown()) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /**
     * Each value in the store's streamKeys map holds the track id in its first slot, so this
     * counts the stream URLs issued for one track: for values {302,…}, {302,…}, {303,…} it returns
     * 2 for 302.
     */
    private int streamRequests(int trackId) {
        int count = 0;
        for (int[] key : run.server.store().streamKeys.values()) {
            if (key[0] == trackId) {
                count++;
            }
        }
        return count;
    }

    // ---- the jobs -------------------------------------------------------------------------

    @Test
    public void j41NotificationMediaButtonsHeadsetNoisyAudioAndFocus() {
        // The track ids checked below follow from album 201 playing in queue order 301, 302, 303.
        HomeFragmentActivity home = playback.logIn("alice");
        playback.playAlbum201(home);

        // The notification shows the track; a tap opens Now Playing through the start.
        Notification notification = playingNotification();
        assertTrue(remoteTexts(notification.contentView).containsAll(Arrays.asList("Aurora", "Northern Lights Orchestra")));
        // contentView is the collapsed layout and bigContentView the expanded one; this text is
        // checked only in the expanded layout.
        assertTrue(remoteTexts(notification.bigContentView).contains("Polar Night"));

        // Media keys and the headset button.
        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        playback.waitUntilPlaying(302);
        assertTrue(remoteTexts(playingNotification().contentView).contains("Snowfall"));
        // Two hook presses in a row followed by 600 ms of play end on 303, so together they move
        // one track forward rather than pausing and resuming.
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        playback.playFor(600);
        playback.waitUntilPlaying(303);
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        playback.waitUntilState(MusicServiceState.PAUSED);
        // From PAUSED, a single hook press resumes the same track instead of skipping it.
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        playback.playFor(600);
        playback.waitUntilPlaying(303);

        // Headphones unplugged: pause.
        PlaybackRun.deliver(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        playback.waitUntilState(MusicServiceState.PAUSED);
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        playback.waitUntilPlaying(303);

        // A call takes the audio focus for a while: pause, then play on.
        ShadowAudioManager audio = shadowOf((AudioManager) app().getSystemService(Context.AUDIO_SERVICE));
        // The listener the service registered with its last focus request; calling it directly
        // acts as the system would during a call.
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // A transient loss leads to INTERRUPTED_PAUSED rather than PAUSED, and the later gain
        // resumes playback without any key press.
        playback.waitUntilState(MusicServiceState.INTERRUPTED_PAUSED);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        playback.waitUntilPlaying(303);

        // The stop key ends playback and the service.
        press(KeyEvent.KEYCODE_MEDIA_STOP);
        playback.waitUntilServiceEnds();
        // After the stop key ends the service, the queue still points at the track that was
        // playing.
        assertEquals(303, PlayQueueFactory.getInstance().getCurrent().getTrackId());
    }

    @Test
    @Config(shadows = {DevicePendingIntent.class, DeviceAppWidgetManager.class})
    public void j42TheWidgetShowsTheTrackAndControlsPlayback() throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app());
        // createWidget binds the provider and layout and returns the widget's id; the same view
        // from getViewFor is read repeatedly below, so later updates have to reach this view.
        int widgetId = shadowOf(manager).createWidget(AppWidgetProvider4x1.class, R.layout.appwidget_4x1);
        HomeFragmentActivity home = playback.logIn("alice");
        playback.playAlbum201(home);
        final View widget = shadowOf(manager).getViewFor(widgetId);
        // The track and its artwork: the artwork's loader shows the views it was given once the
        // image comes, so a next track is taken only after it.
        playback.waitFor("the widget shows the track and its artwork", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The artwork counts as loaded only once its drawable no longer comes from the
                // placeholder resource.
                return allTexts(widget).containsAll(Arrays.asList("Aurora", "Northern Lights Orchestra"))
                        && shadowOf(((android.widget.ImageView) widget.findViewById(R.id.artwork)).getDrawable())
                        .getCreatedFromResId() != R.drawable.album_placeholder_small;
            }
        });

        widget.findViewById(R.id.nextButton).performClick();
        playback.waitUntilPlaying(302);
        playback.waitFor("the widget shows the next track", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return allTexts(widget).contains("Snowfall");
            }
        });
        // Pause and play again, then back to the first track.
        widget.findViewById(R.id.playPauseButton).performClick();
        playback.waitUntilState(MusicServiceState.PAUSED);
        playback.waitFor("the widget shows the play button", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // While paused the play/pause button shows the play drawable; the second click
                // then resumes on 302.
                return shadowOf(((android.widget.ImageView) widget.findViewById(R.id.playPauseButton)).getDrawable())
                        .getCreatedFromResId() == R.drawable.button_player_play;
            }
        });
        widget.findViewById(R.id.playPauseButton).performClick();
        playback.waitUntilPlaying(302);
        widget.findViewById(R.id.previousButton).performClick();
        playback.waitUntilPlaying(301);

        // The artwork opens Now Playing through the start.
        widget.findViewById(R.id.artwork).performClick();
        // The artwork click starts an activity on the application; the test launches that intent
        // through the run and follows it to Now Playing.
        Intent started = shadowOf(AppRun.app()).getNextStartedActivity();
        run.launch(started);
        NowPlayingFragmentActivity nowPlaying = playback.followTo(NowPlayingFragmentActivity.class);
        playback.waitUntilShown(nowPlaying, "03:34");
    }

    @Test
    public void j43TheNextTrackIsPrefetchedAndCrossfaded() {
        HomeFragmentActivity home = playback.logIn("alice");
        AlbumFragmentActivity album = playback.playAlbum201(home);
        // While 301 starts, no stream URL has yet been issued for 302.
        assertEquals(0, streamRequests(302));

        // Less than 20 s are left of the track: the next stream was fetched and prepared.
        playback.playUntilPrepared(302);
        // Still one request after the switch, so the stream fetched ahead is the one played and is
        // not fetched again.
        assertEquals(1, streamRequests(302));
        playback.playToTheEnd();
        playback.waitUntilPlaying(302);
        assertEquals(1, streamRequests(302));

        // Crossfade of 2 s: the next track starts 2 s before the end of this one.
        SettingsFragmentActivity settings = openSettings(album);
        SeekBar slider = (SeekBar) row(settings, settings.getString(R.string.crossfade)).findViewById(R.id.settingsSeekBar);
        slider.setProgress(2);
        // setProgress does not call onStopTrackingTouch, so it is called directly to hand the new
        // value over as a finished drag.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        playback.serve();
        playback.playUntilPrepared(303);
        assertEquals(1, streamRequests(303));
        // With 1.5 s left, inside the 2 s crossfade, 303 must already be playing; its index in the
        // queue 301, 302, 303 is 2.
        playback.playUntilLeft(1500);
        playback.waitUntilPlaying(303);
        assertEquals(2, PlayQueueFactory.getInstance().getPosition());
    }

    @Test
    public void j44SoundQualityChoicesAndLosslessOnlyWithHiFi() {
        // Wi-Fi is made the active network so that the Wi-Fi quality row applies.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        HomeFragmentActivity home = playback.logIn("alice");
        SettingsFragmentActivity settings = openSettings(home);
        Spinner wifi = (Spinner) row(settings, settings.getString(R.string.streaming_quality_wifi)).findViewById(R.id.settingsSpinner);
        // Two quality entries are offered to alice; entry 0 leads to LOW streams.
        assertEquals(2, wifi.getAdapter().getCount());
        pick(wifi, 0);

        playback.playAlbum201(settings);
        assertEquals(SoundQuality.LOW, MusicService.getCurrentStream().getSoundQuality());
    }

    @Test
    public void j44LosslessForAHiFiSubscriber() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        HomeFragmentActivity home = playback.logIn("carol");
        SettingsFragmentActivity settings = openSettings(home);
        Spinner wifi = (Spinner) row(settings, settings.getString(R.string.streaming_quality_wifi)).findViewById(R.id.settingsSpinner);
        // Three entries are offered to carol, and picking the third (index 2) leads to LOSSLESS
        // streams.
        assertEquals(3, wifi.getAdapter().getCount());
        pick(wifi, 2);

        playback.playAlbum201(settings);
        assertEquals(SoundQuality.LOSSLESS, MusicService.getCurrentStream().getSoundQuality());
        assertTrue(MusicService.isCurrentStreamLossless());
        android.widget.RemoteViews views = playingNotification().contentView;
        FrameLayout parent = new FrameLayout(app());
        // The notification layout is inflated only to check that the hi-fi marker is visible for a
        // lossless stream.
        View view = views.apply(app(), parent);
        assertEquals(View.VISIBLE, view.findViewById(R.id.hifiImage).getVisibility());
    }

    @Test
    public void j44OptimizedPlaybackDropsToLowQualityWhenTheStreamStalls() {
        HomeFragmentActivity home = playback.logIn("alice");
        // 10 s into the track, the network stalls for longer than the player can wait.
        PlaybackRun.stallNextStream(10000, 60000);
        playback.playAlbum201(home);
        // Before the stall the stream is HIGH quality.
        assertEquals(SoundQuality.HIGH, MusicService.getCurrentStream().getSoundQuality());

        // Past 2 s of the stall (which the app times on the wall clock), the track goes on at LOW
        // quality from where it was.
        playback.playFor(10500);
        playback.waitFor("the track plays on at LOW quality", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MusicService.getCurrentStream().getSoundQuality() == SoundQuality.LOW
                        && MusicFactory.getAudioPlayer().getState() == MusicServiceState.PLAYING;
            }
        });
        assertEquals(301, MusicService.getCurrentStream().getTrackId());
        // A position of at least 10000 ms shows that the LOW stream goes on from where the stall
        // hit, not from the start of the track.
        assertTrue(PlaybackRun.controller().getCurrentPosition() >= 10000);
    }

    @Test
    public void j45TheAudioEffectsRowOpensTheDevicesPanel() {
        ResolveInfo equalizer = new ResolveInfo();
        equalizer.activityInfo = new ActivityInfo();
        equalizer.activityInfo.packageName = "com.example.equalizer";
        equalizer.activityInfo.name = "com.example.equalizer.Panel";
        // Registers an activity for the effect-panel intent so that the app can resolve it.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL), equalizer);

        HomeFragmentActivity home = playback.logIn("alice");
        SettingsFragmentActivity settings = openSettings(home);
        AppRun.tap(settings.getWindow().getDecorView(), settings.getString(R.string.audio_effects_title));
        // The panel is started for a result, so it shows up among the activities started for a
        // result.
        Intent panel = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL, panel.getAction());
    }

    @Test
    public void j46WhyATrackCannotPlayIsShownPerStreamAnswer() {
        HomeFragmentActivity home = playback.logIn("alice");
        AlbumFragmentActivity album = playback.playAlbum201(home);
        View mini = PlaybackRun.miniPlayer(album);
        playback.playUntilPrepared(302);

        // The next track was fetched ahead; the one after it meets the server's answers.
        // The server no longer has the album ready (4005).
        synchronized (run.server.store()) {
            run.server.store().album(201).streamReady = false;
        }
        // The first next plays 302 from the stream fetched before the change; the second needs a
        // fresh stream for 303, which is refused, and the queue stays at index 2.
        mini.findViewById(R.id.nextButton).performClick();
        playback.waitUntilPlaying(302);
        mini.findViewById(R.id.nextButton).performClick();
        playback.serve();
        android.app.Dialog dialog = AppRun.waitForDialog(album.getString(R.string.track_cannot_be_played));
        assertEquals(2, PlayQueueFactory.getInstance().getPosition());
        dialog.dismiss();

        // The plan no longer allows the quality asked for (5003).
        synchronized (run.server.store()) {
            run.server.store().album(201).streamReady = true;
            // With the album ready again, the user's highest allowed quality drops to LOW; the
            // next track (index 3) meets that refusal.
            run.server.store().user("alice").highestSoundQuality = "LOW";
        }
        mini.findViewById(R.id.nextButton).performClick();
        playback.serve();
        dialog = AppRun.waitForDialog(String.format(album.getString(R.string.streaming_not_allowed), album.getString(R.string.app_name)));
        assertEquals(3, PlayQueueFactory.getInstance().getPosition());
        dialog.dismiss();

        // No network: after the retries, a dialog, and playback stops.
        run.server.stop();
        mini.findViewById(R.id.previousButton).performClick();
        playback.serve();
        AppRun.waitForDialog(album.getString(R.string.network_error));
        playback.waitUntilServiceEnds();
    }

    @Test
    public void j46PlaybackStopsWhenAnotherSessionOfTheUserTakesTheStream() throws Exception {
        HomeFragmentActivity home = playback.logIn("alice");
        AlbumFragmentActivity album = playback.playAlbum201(home);
        View mini = PlaybackRun.miniPlayer(album);
        playback.playUntilPrepared(302);

        // Alice starts playing on another phone: the stream goes there.
        Store.Session phone = run.server.store().login(run.server.store().user("alice"), "alice-other-phone");
        HttpURLConnection other = (HttpURLConnection) new URL(run.server.url() + "/v1/tracks/305/streamUrl?sessionId="
                + phone.id + "&soundQuality=HIGH").openConnection();
        assertEquals(200, other.getResponseCode());

        // The track fetched ahead still plays here; the next one is refused (4006).
        mini.findViewById(R.id.nextButton).performClick();
        playback.waitUntilPlaying(302);
        mini.findViewById(R.id.nextButton).performClick();
        playback.serve();
        AppRun.waitForDialog(album.getString(R.string.streaming_privileges_lost));
        playback.waitUntilServiceEnds();
        // The queue stays on 303, yet no stream URL was ever issued for it: the request was
        // refused before any key was recorded.
        assertEquals(303, PlayQueueFactory.getInstance().getCurrent().getTrackId());
        assertEquals(0, streamRequests(303));
    }
}
