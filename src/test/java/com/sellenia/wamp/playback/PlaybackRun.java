package com.sellenia.wamp.playback;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import android.support.v4.app.FragmentActivity;

import com.sellenia.wamp.AlbumFragmentActivity;
import com.sellenia.wamp.AppRun;
import com.sellenia.wamp.appwidget.AppWidgetProvider4x1;
import com.sellenia.wamp.enums.MusicServiceState;
import com.sellenia.wamp.factory.MusicFactory;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.factory.PlayQueueFactory;
import com.sellenia.wamp.model.PlayQueueTrack;
import com.sellenia.wamp.HomeFragmentActivity;
import com.sellenia.wamp.LoginFragmentActivity;
import com.sellenia.wamp.OnboardingFragmentActivity;
import com.sellenia.wamp.R;
import com.sellenia.wamp.fragment.login.LoginFragment;
import com.sellenia.wamp.database.DatabaseHelper;
import com.sellenia.wamp.interfaces.IMediaPlayerController;
import com.sellenia.wamp.util.ImageUtils;
import com.sellenia.wamp.player.MusicIntentReceiver;
import com.sellenia.wamp.player.MusicService;
import com.squareup.picasso.Picasso;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the device does for the playback jobs on top of AppRun: the system runs the services the
 * app starts (create once, then one onStartCommand per intent, destroy after stopSelf), and the
 * decoder reads the bytes MediaPlayer is given (from the server through the app's MediaProxy, or
 * an offline file) and tells MediaPlayer the length of the sound (a WAV header's byte rate and
 * data size).
 */
public class PlaybackRun extends ExternalResource {

    private final AppRun run;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    /** A stall of the network that the next stream meets: its start and length in ms of the sound. */
    private static int[] stall;

    public PlaybackRun(AppRun run) {
        this.run = run;
    }

    @Override
    protected void before() {
        // A device has an id of its own; the app keys its encryption on it.
        Settings.Secure.putString(AppRun.app().getContentResolver(), Settings.Secure.ANDROID_ID, "5e11e0a1d0000006");
        newProcess(MusicService.class);
        newProcess(AppWidgetProvider4x1.class);
        stall = null;
        // The image loader of a new process works for this process's application; a database
        // helper that a thread of the previous run made while no application existed is dropped.
        dropStaleDatabaseHelper();
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            singleton.set(null, null);
            Field loader = ImageUtils.class.getDeclaredField("picasso");
            loader.setAccessible(true);
            loader.set(null, Picasso.with(AppRun.app()));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShadowMediaPlayer.setMediaInfoProvider(DECODER);
    }

    @Override
    protected void after() {
        // Images still loading for a widget or a notification would land on the next test's
        // widgets: they are cancelled, as the end of the process ends them.
        try {
            Field singleton = Picasso.class.getDeclaredField("singleton");
            singleton.setAccessible(true);
            Picasso picasso = (Picasso) singleton.get(null);
            if (picasso != null) {
                Field targets = Picasso.class.getDeclaredField("targetToAction");
                targets.setAccessible(true);
                java.lang.reflect.Method cancel = Picasso.class.getDeclaredMethod("cancelExistingRequest", Object.class);
                cancel.setAccessible(true);
                for (Object target : new ArrayList<>(((Map<?, ?>) targets.get(picasso)).keySet())) {
                    if (target.getClass().getName().contains("RemoteViews")) {
                        cancel.invoke(picasso, target);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // The process ends with the test: what its services kept in static fields goes with it.
        endServices();
        newProcess(MusicService.class);
        newProcess(AppWidgetProvider4x1.class);
    }

    private static void dropStaleDatabaseHelper() {
        try {
            Field helper = DatabaseHelper.class.getDeclaredField("instance");
            helper.setAccessible(true);
            Field context = android.database.sqlite.SQLiteOpenHelper.class.getDeclaredField("mContext");
            context.setAccessible(true);
            if (helper.get(null) != null && context.get(helper.get(null)) == null) {
                helper.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A new process has the class's static fields at their defaults. */
    private static void newProcess(Class<?> type) {
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                field.setAccessible(true);
                try {
                    if (!field.getType().isPrimitive()) {
                        field.set(null, null);
                    } else if (field.getType() == boolean.class) {
                        field.setBoolean(null, false);
                    } else {
                        field.set(null, field.getType() == double.class ? (Object) 0d
                                : field.getType() == long.class ? (Object) 0L : (Object) 0);
                    }
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    private static String source(DataSource dataSource) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(dataSource);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The device's decoder: reads the whole stream or file and takes its duration from the WAV header. */
    public static final ShadowMediaPlayer.MediaInfoProvider DECODER = new ShadowMediaPlayer.MediaInfoProvider() {
        @Override
        public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
            ShadowMediaPlayer.MediaInfo info = decode(source(dataSource));
            if (stall != null) {
                info.scheduleBufferUnderrunAtOffset(stall[0], stall[1]);
                stall = null;
            }
            return info;
        }
    };

    private static ShadowMediaPlayer.MediaInfo decode(String source) {
        try {
            InputStream in = source.startsWith("/") ? new java.io.FileInputStream(source)
                    : ((HttpURLConnection) new URL(source).openConnection()).getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            in.close();
            ByteBuffer wav = ByteBuffer.wrap(bytes.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            if (wav.capacity() < 44 || wav.getInt(0) != 0x46464952) { // "RIFF"
                throw new IOException("not a WAV stream: " + source);
            }
            int byteRate = wav.getInt(28);
            int dataSize = wav.getInt(40);
            return new ShadowMediaPlayer.MediaInfo((int) (dataSize * 1000L / byteRate), 0);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The system starts the services the app asked for; a service that stopped itself ends. */
    @SuppressWarnings("unchecked")
    public void serve() {
        Intent intent;
        while ((intent = shadowOf(AppRun.app()).getNextStartedService()) != null) {
            Class<? extends Service> type;
            try {
                type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        for (Class<?> type : services.keySet().toArray(new Class<?>[0])) {
            ServiceController<? extends Service> controller = services.get(type);
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                services.remove(type);
            }
        }
    }

    /**
     * The system hands a broadcast to a receiver the manifest declares: a new instance of it for
     * each broadcast.
     */
    public static void deliver(Intent broadcast) {
        new MusicIntentReceiver().onReceive(AppRun.app(), broadcast);
        AppRun.settle();
    }

    /** Waits until the music service has stopped itself and ended. */
    public void waitUntilServiceEnds() {
        waitFor("the music service ends", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return musicService() == null;
            }
        });
    }

    public MusicService musicService() {
        ServiceController<? extends Service> controller = services.get(MusicService.class);
        return controller == null ? null : (MusicService) controller.get();
    }

    /** Runs the app and its services until the condition holds (bounded). */
    public void waitFor(String what, final Callable<Boolean> condition) {
        AppRun.waitFor(what, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                serve();
                AppRun.settle();
                return condition.call();
            }
        });
    }

    /** Let the player play on for the given time. */
    public void playFor(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
        serve();
    }

    /** Let the player play on until the given time is left of the playing track. */
    public void playUntilLeft(int millis) {
        playFor(timeLeft() - millis);
    }

    /** What is left of the playing track (ms), as the player has it. */
    public static int timeLeft() {
        IMediaPlayerController controller = controller();
        return controller.getCurrentDuration() - controller.getCurrentPosition();
    }

    /** Let the player play the track to its end. */
    public void playToTheEnd() {
        playUntilLeft(-100);
    }

    /** The network stalls once, in the next stream the player is given: at the time, for the length (ms). */
    public static void stallNextStream(int at, int length) {
        stall = new int[]{at, length};
    }

    /** Start, Log in with the form, through the onboarding: Home. */
    public HomeFragmentActivity logIn(String username) {
        final LoginFragmentActivity activity = (LoginFragmentActivity) run.start();
        activity.findViewById(R.id.loginButton).performClick();
        AppRun.waitFor("the login form shows", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                android.support.v4.app.Fragment form = activity.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG);
                return form != null && form.isResumed() && form.getView() != null;
            }
        });
        View form = activity.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG).getView();
        ((EditText) form.findViewById(R.id.username)).setText(username);
        ((EditText) form.findViewById(R.id.password)).setText(username + "-password");
        form.findViewById(R.id.loginButton).performClick();

        return run.finishOnboarding(run.followTo(OnboardingFragmentActivity.class));
    }

    /** The process ends (its services with it) and the app starts again as AppRun.restart does. */
    public void restart() {
        endServices();
        newProcess(MusicService.class);
        newProcess(AppWidgetProvider4x1.class);
        run.restart();
        dropStaleDatabaseHelper();
    }

    private void endServices() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
    }

    public <T extends Activity> T followTo(Class<T> type) {
        serve();
        return run.followTo(type);
    }

    // ---- what a person sees and does -------------------------------------------------------

    public static Callable<Boolean> playing(final int trackId) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MusicFactory.getAudioPlayer().getState() == MusicServiceState.PLAYING
                        && MusicService.getCurrentStream() != null
                        && MusicService.getCurrentStream().getTrackId() == trackId;
            }
        };
    }

    public void waitUntilPlaying(int trackId) {
        waitFor("track " + trackId + " plays", playing(trackId));
    }

    public void waitUntilState(final MusicServiceState state) {
        waitFor("the player is " + state, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return MusicFactory.getAudioPlayer().getState() == state;
            }
        });
    }

    public void waitUntilShown(final Activity activity, final String text) {
        waitFor("the screen shows \"" + text + "\"", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppRun.screenTexts(activity).contains(text);
            }
        });
    }

    public void waitUntilShown(final Activity activity, final int viewId) {
        waitFor("the screen shows view " + viewId, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View view = activity.findViewById(viewId);
                return view != null && view.isShown();
            }
        });
    }

    public static List<Integer> queue() {
        List<Integer> ids = new ArrayList<>();
        for (PlayQueueTrack track : PlayQueueFactory.getInstance().getAll()) {
            ids.add(track.getTrackId());
        }
        return ids;
    }

    public AlbumFragmentActivity openAlbum(Activity from, int albumId, String shows) {
        NavigationFactory.getInstance().showAlbum(albumId, from);
        AlbumFragmentActivity album = followTo(AlbumFragmentActivity.class);
        waitUntilShown(album, shows);
        return album;
    }

    /** Album 201's page, its play button: the first track plays. */
    public AlbumFragmentActivity playAlbum201(Activity from) {
        AlbumFragmentActivity album = openAlbum(from, 201, "Polar Night");
        waitUntilShown(album, R.id.playButton);
        album.findViewById(R.id.playButton).performClick();
        waitUntilPlaying(301);
        return album;
    }

    /**
     * The player plays on until less than 20 s are left of the track: the next one is fetched
     * ahead and prepared on the second player.
     */
    public void playUntilPrepared(int nextTrackId) {
        playUntilLeft(19000);
        waitUntilPrepared(nextTrackId);
    }

    /** Waits until the player's second MediaPlayer has the track prepared. */
    public void waitUntilPrepared(final int trackId) {
        waitFor("track " + trackId + " is prepared ahead", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                IMediaPlayerController controller = controller();
                return controller != null && controller.isPrepared(trackId);
            }
        });
    }

    public static IMediaPlayerController controller() {
        try {
            Field field = MusicService.class.getDeclaredField("mediaPlayerController");
            field.setAccessible(true);
            return (IMediaPlayerController) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static View miniPlayer(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("miniPlayer").getView();
    }
}
