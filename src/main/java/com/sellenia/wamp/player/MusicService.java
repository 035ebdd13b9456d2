/*
 * Runs the app's music playback as a started Android service, driving a MusicServiceState machine
 * from intents received in onStartCommand. For the current play-queue track it resolves a stream
 * URL on an IO thread, prepares a player through the shared controller, and starts it once audio
 * focus allows. While playing, a task polls the position every 250 ms and uses it for scrobbling,
 * for prefetching the next track's stream in the last 20 s, for starting a crossfade, and for
 * dropping to low quality after too much buffering. Callbacks from the players, from audio focus
 * and from broadcasts return into the same play, pause and stop paths. setState is the only place
 * that assigns the state, and it also pushes the state to the notification, the audio-player model
 * and the lock-screen controls.
 */
package com.sellenia.wamp.player;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Pair;
import android.widget.Toast;

import com.sellenia.wamp.App;
import com.sellenia.wamp.NowPlayingFragmentActivity;
import com.sellenia.wamp.R;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.cache.ArtworkCache;
import com.sellenia.wamp.core.EventBusImpl;
import com.sellenia.wamp.enums.AudioFocus;
import com.sellenia.wamp.enums.MusicServiceState;
import com.sellenia.wamp.enums.SoundQuality;
import com.sellenia.wamp.enums.StreamResponseType;
import com.sellenia.wamp.enums.StreamSource;
import com.sellenia.wamp.event.MusicStreamUpdatedEvent;
import com.sellenia.wamp.event.OptimizedPlaybackUpdatedEvent;
import com.sellenia.wamp.event.PlayQueueUpdatedEvent;
import com.sellenia.wamp.facebook.MusicListensController;
import com.sellenia.wamp.factory.AuthorizationFactory;
import com.sellenia.wamp.factory.GoogleAnalyticsFactory;
import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.factory.MusicFactory;
import com.sellenia.wamp.factory.NotificationFactory;
import com.sellenia.wamp.factory.PlayQueueFactory;
import com.sellenia.wamp.factory.StorageFactory;
import com.sellenia.wamp.factory.TrackFactory;
import com.sellenia.wamp.interfaces.IExtendedMediaPlayer;
import com.sellenia.wamp.interfaces.IMediaPlayerController;
import com.sellenia.wamp.lastfm.ScrobbleController;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.StreamUrl;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.module.TrackModule;
import com.sellenia.wamp.rest.InvalidSessionHandler;
import com.sellenia.wamp.security.EncryptionManager;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.ImageUtils;
import com.sellenia.wamp.util.SecurePreferences;
import com.sellenia.wamp.util.ToastUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Registers itself as the completion, prepared, error and info listener on every player the
 * controller hands out, and as the audio-focus callback target through AudioFocusHelper.
 */
@SuppressWarnings("ResourceType")
public class MusicService extends Service implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MusicFocusable
{
    public static final int FADE_OUT_TIME = 150;
    public static final int FADE_IN_TIME = 200;
    /**
     * Period, in milliseconds, of the progress task scheduled in startUpdateProgress.
     */
    public static final int PROGRESS_UPDATE_DELAY = 250;
    public static final int PENDING_INTENT_REQUEST_CODE_NOTIFICATION_BIG = 0;
    public static final int PENDING_INTENT_REQUEST_CODE_NOTIFICATION_SMALL = 1;
    public static final int PENDING_INTENT_REQUEST_CODE_WIDGET = 2;
    /**
     * Player volumes passed to setVolume. Full volume is used while focused; the duck volume is
     * used while another app holds focus but allows ducking.
     */
    public static final float FULL_VOLUME = 1.0f;
    public static final float DUCK_VOLUME = 0.1f;
    public static final int MAX_CROSSFADE_DURATION_IN_SECONDS = 12;
    /**
     * Two separate ids, so a warning posted by showNotification never replaces the foreground
     * now-playing notification.
     */
    public static final int WARNING_NOTIFICATION_ID = 101;
    public static final int NOTIFICATION_ID = 100;

    /**
     * Commands handled by onStartCommand; any other action string is ignored there.
     */
    public static final String ACTION_PLAY = "com.sellenia.wamp.player.action.PLAY";
    public static final String ACTION_PLAY_POSITION = "com.sellenia.wamp.player.action.PLAY_POSITION";
    public static final String ACTION_PAUSE = "com.sellenia.wamp.player.action.PAUSE";
    public static final String ACTION_TOGGLE_PLAYBACK = "com.sellenia.wamp.player.action.TOGGLE_PLAYBACK";
    public static final String ACTION_STOP = "com.sellenia.wamp.player.action.STOP";
    public static final String ACTION_SEEK_TO = "com.sellenia.wamp.player.action.SEEK_TO";
    public static final String ACTION_NEXT = "com.sellenia.wamp.player.action.NEXT";
    public static final String ACTION_PREVIOUS = "com.sellenia.wamp.player.action.PREVIOUS";
    public static final String ACTION_SET_CROSSFADE_DURATION = "com.sellenia.wamp.player.action.SET_CROSSFADE_DURATION";

    /**
     * Results broadcast by the service. Three of them (offline expired, no network, privileges
     * lost) are also received by the service's own receiver, which turns them into warning
     * notifications.
     */
    public static final String ACTION_NO_PLAYTIME_LEFT = "com.sellenia.wamp.player.action.NO_PLAYTIME_LEFT";
    public static final String ACTION_OFFLINE_TRACK_NOT_AVAILABLE = "com.sellenia.wamp.player.action.OFFLINE_TRACK_NOT_AVAILABLE";
    public static final String ACTION_OFFLINE_EXPIRED = "com.sellenia.wamp.player.action.OFFLINE_EXPIRED";
    public static final String ACTION_STREAMING_TRACK_NOT_READY = "com.sellenia.wamp.player.action.STREAMING_TRACK_NOT_READY";
    public static final String ACTION_STREAMING_PRIVILEGES_LOST = "com.sellenia.wamp.player.action.STREAMING_PRIVILEGES_LOST";
    public static final String ACTION_STREAMING_NOT_ALLOWED = "com.sellenia.wamp.player.action.STREAMING_NOT_ALLOWED";
    public static final String ACTION_STREAMING_NO_NETWORK = "com.sellenia.wamp.player.action.STREAMING_NO_NETWORK";
    public static final String ACTION_STREAM_UPDATED = "com.sellenia.wamp.player.action.STREAM_UPDATED";

    /**
     * Intent extras read by onStartCommand. The crossfade extra is read with getLongExtra and
     * stored as milliseconds, so senders must put a long value in milliseconds.
     */
    public static final String EXTRA_PLAY_POSITION = "com.sellenia.wamp.extra.PLAY_POSITION";
    public static final String EXTRA_SEEK_TO = "com.sellenia.wamp.extra.SEEK_TO";
    public static final String EXTRA_CROSSFADE_DURATION = "com.sellenia.wamp.extra.CROSSFADE_DURATION";

    /**
     * Window before the end of a track, in milliseconds, in which prefetchStream requests the next
     * track's stream; with a 200000 ms track, the request starts once the position passes 180000.
     */
    private static final int PREFETCH_TIME = 20 * 1000;
    /**
     * Accumulated buffering, in milliseconds, that isBufferUnderrun treats as an underrun; 2500 ms
     * of stalls on a high-quality stream triggers the switch to low quality.
     */
    private static final int BUFFER_UNDERRUN_THRESHOLD = 2000;
    /**
     * Retry limits. A bad or missing network allows 5 retries before the no-network broadcast; a
     * player error or broken track allows 1 retry before stopping.
     */
    private static final int MAX_BAD_NETWORK_RETRY_COUNT = 5;
    private static final int MAX_ERROR_RETRY_COUNT = 1;
    /**
     * The only message type handled by startCrossfadeHandler.
     */
    private static final int START_CROSSFADE_MESSAGE = 1;
    /**
     * Position in milliseconds past which a "previous" command restarts the current track instead
     * of moving back in the queue.
     */
    private static final int REWIND_THRESHOLD = 5000;

    /**
     * Shared across service instances and read by the static getters below; created lazily by
     * createMediaPlayerIfNeeded and null until the first creation.
     */
    private static IMediaPlayerController mediaPlayerController = null;
    /**
     * Track whose stream is being fetched or played. Observers compare incoming results against it
     * by identity to drop stale ones.
     */
    private static Track currentTrack;
    /**
     * Stream accepted by retrieveStreamObserver for the current track; isOfflineSource and the
     * play reports read it.
     */
    private static StreamUrl streamUrl;

    /**
     * Crossfade length in milliseconds. At 0 no crossfade is started, and a prefetched next player
     * is prepared for gapless playback instead.
     */
    private static long crossfadeDuration;
    private static boolean optimizedPlayback;

    /**
     * Furthest position, in milliseconds, reached in the current track. handleTrackDone reports it
     * as the played length and resets it to 0; completion and crossfade set it to the full track
     * length.
     */
    private static double highestDuration;
    /**
     * Wall-clock milliseconds at which the current buffering spell started, or 0 when the player
     * is not buffering.
     */
    private static long bufferStartTime;
    /**
     * Buffering time accumulated for the current track. It is reset by handleTrackDone and by both
     * seek paths, so seeking does not count toward an underrun.
     */
    private static int totalBufferTime;
    /**
     * Guards prefetchStream so the next track's stream is requested at most once per track;
     * cleared whenever the track or queue changes.
     */
    private static boolean hasPrefetched;
    /**
     * Set when the crossfade handler has already advanced to the next track, so the outgoing
     * player's onCompletion does not advance a second time.
     */
    private static boolean hasCrossfaded;
    /**
     * Position to restore after switchQuality reloads the track; 0 means no restore is pending.
     */
    private static int switchedQualitySeekPosition;
    private static int lockScreenArtworkSize;

    /**
     * Retry counters. They are reset when a stream passes checkStream and when stop runs, so the
     * limits apply to consecutive failures only.
     */
    private static int badNetworkRetryCount = 0;
    private static int errorRetryCount = 0;

    /**
     * Started in onCreate and stopped in onDestroy; its role is not visible here beyond that
     * lifecycle.
     */
    private MediaProxy mediaProxy = new MediaProxy();

    /**
     * Current audio-focus standing, updated by tryToGetAudioFocus, giveUpAudioFocus and the focus
     * callbacks; configAndStartMediaPlayer uses it to choose play, duck or pause.
     */
    private AudioFocus audioFocus = AudioFocus.NO_FOCUS_NO_DUCK;
    private AudioFocusHelper audioFocusHelper = null;
    private RemoteControlClient remoteControlClient;

    private MusicListensController musicListensController;
    private WifiManager.WifiLock wifiLock;
    private Notification playingNotification = null;
    private NotificationManager notificationManager;
    /**
     * Single worker thread, so progress ticks never overlap one another; the tick still runs off
     * the main thread.
     */
    private ScheduledThreadPoolExecutor progressUpdateExecutor = new ScheduledThreadPoolExecutor(1);
    private ScheduledFuture<?> progressUpdateTask;

    /**
     * Written only through setState. Starts at INIT; DESTROYED is set last in onDestroy so that
     * late stream results are ignored.
     */
    private MusicServiceState state = MusicServiceState.INIT;
    /**
     * True from the moment a crossfade is scheduled until a new next player is prepared or a
     * command cancels the crossfade. It stops the fade from being scheduled again and keeps
     * configAndStartMediaPlayer from forcing full volume during a fade.
     */
    private boolean crossfadeHasStarted;
    /**
     * Stream results cached by track id. prefetchStreamObserver fills it; play(Track) takes an
     * entry out when that track starts. It is cleared whenever a fresh fetch starts, when the
     * queue changes, or when a player is prepared.
     */
    private Map<Integer, StreamUrl> prefetchedTrackDataSource = Collections.synchronizedMap(new HashMap<>());

    /**
     * Progress tick, run on the executor thread every PROGRESS_UPDATE_DELAY ms from
     * startUpdateProgress until stopUpdateProgress or shutdown. It does nothing unless the state
     * is PLAYING.
     */
    private Runnable progressUpdateRunnable = new Runnable() {
        private int currentPosition;
        private int currentDuration;

        @Override
        public void run() {
            if (state == MusicServiceState.PLAYING) {
                currentPosition = mediaPlayerController.getCurrentPosition();
                currentDuration = mediaPlayerController.getCurrentDuration();

                // The quality switch cannot run on this worker thread. It is posted to the
                // handler, and the state is checked again there because a pause or a skip may have
                // happened in between.
                if (optimizedPlayback && isBufferUnderrun()) {
                    if (streamUrl != null) {
                        GoogleAnalyticsFactory.trackBufferUnderrun(streamUrl.getSoundQuality());
                    }
                    startCrossfadeHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (state == MusicServiceState.PLAYING) {
                                switchQuality(SoundQuality.LOW);
                            }
                        }
                    });
                }

                // Publishes the position to the shared audio-player model. The model's position is
                // what updateHighestDuration and the resume check in play(Track) read.
                getAudioPlayer().setCurrentPosition(currentPosition);
                ScrobbleController.getInstance().scrobbleTrack(currentTrack, currentPosition);
                ScrobbleController.getInstance().updateNowPlaying(currentTrack);
                prefetchStream(currentPosition, currentDuration);

                // A zero duration disables crossfading, so startCrossfade is not even evaluated.
                if (crossfadeDuration > 0) {
                    startCrossfade(currentPosition, currentDuration);
                }
            }
        }

        // An underrun means: not already on LOW quality, more than 20 s left, and more than 2 s of
        // buffering in total. Example: 60000 ms left and 2500 ms buffered on a HIGH stream gives
        // true; the same numbers with 15000 ms left give false, because the prefetch window is
        // near.
        private boolean isBufferUnderrun() {
            updateBufferTime();
            return streamUrl.getSoundQuality() != SoundQuality.LOW && currentDuration - currentPosition > PREFETCH_TIME && totalBufferTime > BUFFER_UNDERRUN_THRESHOLD;
        }

        // Counts an ongoing buffering spell before it ends. It adds the time since bufferStartTime
        // and moves the start to now, so the next call adds only the new slice. Example: buffering
        // starts at t=1000, a tick at t=1250 adds 250, and BUFFERING_END at t=1400 adds the
        // remaining 150 in onInfo.
        private void updateBufferTime() {
            if (bufferStartTime > 0) {
                long currentTime = System.currentTimeMillis();
                long bufferTime = currentTime - bufferStartTime;
                totalBufferTime += bufferTime;
                bufferStartTime = currentTime;
            }
        }
    };

    /**
     * Receives the service's own warning broadcasts. Registered in initBroadcastReceiver and
     * unregistered in onDestroy.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            switch (action) {
                case ACTION_STREAMING_NO_NETWORK:
                    showStreamingNoNetworkNotification();
                    // Forced stop, because checkStream sends this action only after the retry
                    // limit is used up and there is nothing left to play.
                    stop(true);
                    break;

                case ACTION_STREAMING_PRIVILEGES_LOST:
                    showStreamingPrivilegesLostNotification();
                    stop(true);
                    break;

                // Only notifies. play(Track) has not started anything for an expired offline
                // track, so there is nothing to stop.
                case ACTION_OFFLINE_EXPIRED:
                    showOfflineExpiredNotification();
                    break;
            }
        }
    };

    /**
     * Handler built with the service, so messages run on the thread that created it rather than on
     * the progress executor.
     */
    private Handler startCrossfadeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == START_CROSSFADE_MESSAGE) {
                // Starts the fade on the controller first, then marks hasCrossfaded so the
                // outgoing player's completion callback is swallowed in onCompletion.
                mediaPlayerController.startCrossfade(crossfadeDuration);
                hasCrossfaded = true;

                // Count the current track as played to its full duration
                highestDuration = currentTrack.getDuration() * 1000;
                // The next track is started while the previous one is still fading out.
                playNext();
            }
        }
    };

    /**
     * Kept in a field so the image loader's target stays reachable until the artwork arrives.
     */
    private final Target lockScreenImageTarget = new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            if (!bitmap.isRecycled()) {
                Bitmap bitmapCopy = bitmap.copy(bitmap.getConfig(), true); // Hand a copy of the loaded bitmap to the lock screen.
                // editMetadata(false) keeps the title, artist and duration set by
                // setRemoteControlClientTrack and adds only the artwork.
                remoteControlClient.editMetadata(false).putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmapCopy).apply();
            }
        }

        // Nothing is done on failure. Because setRemoteControlClientTrack clears the metadata for
        // each track, the lock screen then shows no artwork for that track.
        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
        }
    };

    /**
     * Receives the next track's stream on the main thread after prefetchStream requested it,
     * caches it, and, where the controller has a next player, prepares it ahead of time.
     */
    private BaseObserver<Pair<StreamUrl, Track>> prefetchStreamObserver = new BaseObserver<Pair<StreamUrl, Track>>() {
        @Override
        public void onNext(Pair<StreamUrl, Track> dataSourceTrackPair) {
            StreamUrl streamUrl = dataSourceTrackPair.first;
            Track track = dataSourceTrackPair.second;

            // Dropped once the service is destroyed or when either half of the pair is missing.
            if (state == MusicServiceState.DESTROYED || track == null || streamUrl == null) {
                return;
            }

            // Only usable streams and privilege-lost results are cached; any other failure is
            // dealt with later, when play(Track) fetches the track itself.
            if (streamUrl.getStreamResponseType() != StreamResponseType.OK && streamUrl.getStreamResponseType() != StreamResponseType.STREAMING_PRIVILEGES_LOST) {
                return;
            }

            if (streamUrl.getUrl() == null) {
                // A privilege-lost result is cached even without a URL. When the track starts,
                // play(Track) hands it to retrieveStreamObserver, whose checkStream broadcasts the
                // privileges-lost action.
                if (streamUrl.getStreamResponseType() == StreamResponseType.STREAMING_PRIVILEGES_LOST) {
                    prefetchedTrackDataSource.put(track.getTrackId(), streamUrl);
                }
            } else {
                prefetchedTrackDataSource.put(track.getTrackId(), streamUrl);
                try {
                    // The URL stays cached even when there is no next player or preparing fails,
                    // so play(Track) can still reuse it without fetching again.
                    if (mediaPlayerController.getNextMediaPlayer() != null) {
                        mediaPlayerController.getNextMediaPlayer().setTrack(track);
                        boolean useNextPlayerForGapless = (crossfadeDuration == 0);
                        mediaPlayerController.setNextDataSourceAndPrepare(streamUrl, useNextPlayerForGapless);
                        // A newly prepared next player allows startCrossfade to fire again for the
                        // coming track change.
                        crossfadeHasStarted = false;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Handles a resolved stream for the track that should play now. It is fed either
     * asynchronously by a fetch or synchronously by play(Track) from the prefetch cache.
     */
    private BaseObserver<Pair<StreamUrl, Track>> retrieveStreamObserver = new BaseObserver<Pair<StreamUrl, Track>>() {
        @Override
        public void onNext(Pair<StreamUrl, Track> dataSourceTrackPair) {
            StreamUrl streamUrl = dataSourceTrackPair.first;
            Track track = dataSourceTrackPair.second;

            // Identity check. A result for a track the user has already skipped away from is
            // ignored, and so is any result after destruction.
            if (track != currentTrack || state == MusicServiceState.DESTROYED) {
                return;
            } else if (track == null || streamUrl == null) {
                stop(true);
                return;
            }

            // checkStream reports every failure itself (retry, skip, toast or broadcast), so
            // nothing more is done here when it returns false.
            if (checkStream(streamUrl, track)) {
                badNetworkRetryCount = 0;
                errorRetryCount = 0;

                try {
                    // The parameter shadows the static field, so the class-qualified assignment is
                    // needed to store it.
                    MusicService.this.streamUrl = streamUrl;

                    tryToGetAudioFocus();
                    createMediaPlayerIfNeeded();

                    // The next player was already prepared by the prefetch. It is swapped in,
                    // listeners are attached to it, and onPrepared is called directly because the
                    // prepared callback has already fired.
                    if (mediaPlayerController.isPrepared(track.getTrackId())) {
                        mediaPlayerController.switchPlayers();
                        setupMediaPlayer();
                        onPrepared((MediaPlayer) mediaPlayerController.getCurrentMediaPlayer());
                    } else {
                        // The track is set on the player before preparing, so that onPrepared and
                        // onError can match the player against currentTrack.
                        mediaPlayerController.getCurrentMediaPlayer().setTrack(track);
                        mediaPlayerController.setDataSource(streamUrl);
                        setupMediaPlayer();

                        // PREPARING also blocks play() from starting a parallel request until
                        // onPrepared arrives.
                        setState(MusicServiceState.PREPARING);
                        mediaPlayerController.prepareAsync();
                    }

                    EventBusImpl.post(new MusicStreamUpdatedEvent());
                    sendBroadcast(new Intent(ACTION_STREAM_UPDATED));
                    updateHifiIndication();

                    // Keeps Wi-Fi awake while streaming. The lock is held until releaseLocks runs
                    // in onError or onDestroy.
                    if (!wifiLock.isHeld()) {
                        wifiLock.acquire();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    setState(MusicServiceState.STOPPED);
                    relaxResources(true);
                }
            }
        }
    };

    /**
     * Starts or adjusts playback according to focus. Without focus, a playing player is paused and
     * marked INTERRUPTED_PAUSED, and the method returns without entering PLAYING. With duckable
     * loss, it plays at 0.1 volume. With focus, it plays at full volume unless a crossfade is
     * running. softStart is used when resuming from a pause.
     */
    private void configAndStartMediaPlayer(boolean softStart) {
        if (audioFocus == AudioFocus.NO_FOCUS_NO_DUCK) {
            if (mediaPlayerController.isPlaying()) {
                pause();
                // This specific state lets onGainedAudioFocus resume on its own later; an ordinary
                // pause stays paused.
                setState(MusicServiceState.INTERRUPTED_PAUSED);
            }
        } else {
            if (audioFocus == AudioFocus.NO_FOCUS_CAN_DUCK) {
                mediaPlayerController.setVolume(DUCK_VOLUME, DUCK_VOLUME);
            } else if (audioFocus == AudioFocus.FOCUSED && !crossfadeHasStarted) {
                mediaPlayerController.setVolume(FULL_VOLUME, FULL_VOLUME);
            }

            // Listeners are attached again because switchPlayers may have made a different player
            // current.
            setupMediaPlayer();
            if (!mediaPlayerController.isPlaying()) {
                if (softStart) {
                    mediaPlayerController.softStart();
                } else {
                    // After a quality switch the reloaded stream starts at 0, so the saved
                    // position is restored before starting. The soft resume path skips this
                    // because it continues the same player.
                    if (switchedQualitySeekPosition > 0) {
                        seekToSwitchedQualitySeekPosition();
                    }
                    mediaPlayerController.start();
                }

                // Sent only when playback actually starts, not when an already playing player just
                // changes volume.
                sendBroadcast(new Intent(ACTION_TOGGLE_PLAYBACK));
            }

            // Also reached from onLostAudioFocus while playing; this restarts the progress task,
            // and startUpdateProgress first cancels any previous task.
            setState(MusicServiceState.PLAYING);
            startUpdateProgress();
        }
    }

    private void configAndStartMediaPlayer() {
        configAndStartMediaPlayer(false);
    }

    /**
     * Builds the controller on first use and afterwards asks it to recreate any players that were
     * released.
     */
    private void createMediaPlayerIfNeeded() {
        if (mediaPlayerController == null) {
            mediaPlayerController = new MediaPlayerController(this);
        } else {
            mediaPlayerController.createPlayersIfNeeded();
        }
    }

    /**
     * Sets the service as the listener for every player callback and routes output to the music
     * stream.
     */
    private void setupMediaPlayer() {
        mediaPlayerController.setOnPreparedListener(this);
        mediaPlayerController.setOnCompletionListener(this);
        mediaPlayerController.setOnErrorListener(this);
        mediaPlayerController.setOnInfoListener(this);
        mediaPlayerController.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    private BaseAudioPlayer getAudioPlayer() {
        return MusicFactory.getAudioPlayer();
    }

    /**
     * Reads the quality of the stream on the current player, which may differ from the static
     * streamUrl, for example after a player swap. LOSSLESS and LOSSLESS_HD both count.
     */
    public static boolean isCurrentStreamLossless() {
        return getCurrentStream() != null && getCurrentStream().getSoundQuality() != null && (getCurrentStream().getSoundQuality().equals(SoundQuality.LOSSLESS) || getCurrentStream().getSoundQuality().equals(SoundQuality.LOSSLESS_HD));
    }

    /**
     * Any URL not starting with "http" (so "https" counts as online too) is treated as a local
     * file.
     */
    public static boolean isOfflineSource() {
        return streamUrl != null && streamUrl.getUrl() != null && !streamUrl.getUrl().startsWith("http");
    }

    public static boolean isOfflineTrack() {
        return currentTrack != null && TrackFactory.getInstance().isOfflineTrack(currentTrack.getTrackId());
    }

    /**
     * Null until a controller and a current player exist.
     */
    public static StreamUrl getCurrentStream() {
        return mediaPlayerController != null && mediaPlayerController.getCurrentMediaPlayer() != null ? mediaPlayerController.getCurrentMediaPlayer().getStreamUrl() : null;
    }

    /**
     * The focus state is cleared only when abandoning focus succeeds, so a failed abandon leaves
     * it FOCUSED.
     */
    private void giveUpAudioFocus() {
        if (audioFocus == AudioFocus.FOCUSED && audioFocusHelper != null && audioFocusHelper.abandonFocus()) {
            audioFocus = AudioFocus.NO_FOCUS_NO_DUCK;
        }
    }

    private void initBroadcastReceiver() {
        IntentFilter innerReceiverIntentFilter = new IntentFilter();
        innerReceiverIntentFilter.addAction(ACTION_OFFLINE_EXPIRED);
        innerReceiverIntentFilter.addAction(ACTION_STREAMING_NO_NETWORK);
        innerReceiverIntentFilter.addAction(ACTION_STREAMING_PRIVILEGES_LOST);
        registerReceiver(receiver, innerReceiverIntentFilter);
    }

    /**
     * Started-only service; binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Count the current track as played to its full duration
        highestDuration = currentTrack.getDuration() * 1000;
        // A crossfade has already started the next track, so this completion only clears the flag.
        // Otherwise the queue decides between the next track and a forced stop.
        if (hasCrossfaded) {
            hasCrossfaded = false;
        } else {
            if (PlayQueueFactory.getInstance().hasNext()) {
                playNext();
            } else {
                stop(true);
            }
        }
    }

    /**
     * Sets up collaborators in the order playback needs them: receiver, controller, media-button
     * and lock-screen registration, locks and focus helper, then the saved crossfade and quality
     * settings.
     */
    @Override
    public void onCreate() {
        mediaProxy.start();
        EventBusImpl.register(this);

        initBroadcastReceiver();
        createMediaPlayerIfNeeded();
        App.getInstance().registerMediaButtonEventReceiver();
        initRemoteControlClient();

        wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "wimp_player_wifi_lock");
        notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        audioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        lockScreenArtworkSize = ArtworkCache.getInstance().getSize(R.dimen.size_album_lock_screen);

        // The setting is stored in seconds and kept in milliseconds; a saved 6 becomes 6000, and
        // the default 0 disables crossfading.
        crossfadeDuration = SecurePreferences.getInstance().getInt("crossfade_duration_seconds", 0) * 1000L;
        optimizedPlayback = SecurePreferences.getInstance().getBoolean("optimized_playback", true);

        musicListensController = new MusicListensController();
        musicListensController.start();
    }

    /**
     * Tears down in roughly the reverse order of onCreate, then stops playback if it is still
     * active.
     */
    @Override
    public void onDestroy() {
        mediaProxy.stop();
        EventBusImpl.unregister(this);

        unregisterReceiver(receiver);
        musicListensController.stop();
        App.getInstance().getAudioManager().unregisterRemoteControlClient(remoteControlClient);
        // Stops the progress tick before the players are released below, so no tick reads a
        // released player.
        progressUpdateExecutor.shutdownNow();

        if (state != MusicServiceState.STOPPED) {
            setState(MusicServiceState.STOPPED);
            giveUpAudioFocus();
            relaxResources(true);
        }

        releaseLocks();

        // Set last. Stream observers check for DESTROYED and drop any results that arrive after
        // this point.
        setState(MusicServiceState.DESTROYED);
    }

    /**
     * Always returns true, so the platform player does not go on to call onCompletion for the
     * failed track. Errors from a player holding another track, such as a prefetched next player,
     * are ignored. An error on the current track is retried once: a first error sets the counter
     * to 1 and retries, and a second error falls through to the full stop below.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer != null && mediaPlayer instanceof IExtendedMediaPlayer) {
            Track errorTrack = ((IExtendedMediaPlayer) mediaPlayer).getTrack();
            if (errorTrack != null && errorTrack == currentTrack) {
                // Offline tracks are not retried. The availability check runs, and the code then
                // falls through to the stop.
                if (TrackFactory.getInstance().isOfflineTrack(errorTrack.getTrackId())) {
                    handleOfflineTrackNotAvailable(errorTrack);
                } else if (errorRetryCount < MAX_ERROR_RETRY_COUNT) {
                    errorRetryCount++;
                    // With state PAUSED, play(Track) resumes the same player if it had already
                    // advanced past 0, and otherwise fetches the stream again.
                    setState(MusicServiceState.PAUSED);
                    play(errorTrack);
                    return true;
                }
            } else {
                return true;
            }
        }

        setState(MusicServiceState.STOPPED);
        giveUpAudioFocus();
        relaxResources(true);
        releaseLocks();
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        // Times buffering stalls. BUFFERING_START records the start; BUFFERING_END adds the
        // elapsed time and clears the start. The progress tick also folds in a stall that is still
        // ongoing.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            bufferStartTime = System.currentTimeMillis();
            GoogleAnalyticsFactory.trackPlaybackBufferUnderrun(currentTrack.getTrackId());
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && bufferStartTime > 0) {
            long currentTime = System.currentTimeMillis();
            long bufferTime = (currentTime - bufferStartTime);
            totalBufferTime += bufferTime;
            bufferStartTime = 0;
        }
        return true;
    }

    /**
     * Restores full volume, and resumes only playback that lost focus. A pause made by the user
     * stays paused.
     */
    @Override
    public void onGainedAudioFocus() {
        audioFocus = AudioFocus.FOCUSED;

        if (mediaPlayerController != null) {
            mediaPlayerController.setVolume(FULL_VOLUME, FULL_VOLUME);
        }

        if (state == MusicServiceState.INTERRUPTED_PAUSED) {
            createMediaPlayerIfNeeded();
            play();
        }
    }

    /**
     * configAndStartMediaPlayer applies the new focus state: it ducks the volume when ducking is
     * allowed, and otherwise pauses.
     */
    @Override
    public void onLostAudioFocus(boolean canDuck) {
        audioFocus = canDuck ? AudioFocus.NO_FOCUS_CAN_DUCK : AudioFocus.NO_FOCUS_NO_DUCK;

        if (mediaPlayerController != null && mediaPlayerController.isPlaying()) {
            configAndStartMediaPlayer();
        }
    }

    /**
     * Prepared events from a player holding another track, such as a prefetched next player, are
     * ignored. For the current track, the service enters the foreground, drops cached prefetches
     * and starts playback.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp instanceof IExtendedMediaPlayer) {
            IExtendedMediaPlayer emp = (IExtendedMediaPlayer) mp;
            if (emp.getTrack() != currentTrack) {
                return;
            }
        }

        setUpAsForeground();
        prefetchedTrackDataSource.clear();
        hasPrefetched = false;
        configAndStartMediaPlayer();
    }

    /**
     * Every command first cancels a running crossfade. Commands that change the track also reset
     * the prefetch guard, so the new track can prefetch its successor.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();

            if (mediaPlayerController != null && crossfadeHasStarted) {
                mediaPlayerController.cancelCrossfade();
                hasCrossfaded = false;
            }

            if (action.equals(ACTION_PLAY) || action.equals(ACTION_PLAY_POSITION) || action.equals(ACTION_NEXT) || action.equals(ACTION_PREVIOUS)) {
                hasPrefetched = false;
            }

            if (intent.hasExtra("Source")) {
                LocalyticsService.getInstance().addEventAttribute("Skip", "Source", intent.getStringExtra("Source"));
            }

            switch (action) {
                case ACTION_TOGGLE_PLAYBACK:
                    togglePlayback();
                    break;

                // The position reached is recorded before the players are released and recreated,
                // so the played length reported later is not lost.
                case ACTION_PLAY:
                    updateHighestDuration();
                    mediaPlayerController.releaseAndCreatePlayers();
                    play();
                    break;

                case ACTION_PLAY_POSITION:
                    // Without the extra, position 0 in the queue is played.
                    play(intent.getIntExtra(EXTRA_PLAY_POSITION, 0));
                    break;

                case ACTION_PAUSE:
                    pause(true);
                    break;

                case ACTION_STOP:
                    stop(true);
                    break;

                // Records the skip and the reached position, then recreates the players, so the
                // new track cannot reuse a player prepared for the old one.
                case ACTION_NEXT:
                    GoogleAnalyticsFactory.startPlayTiming("play_timing_next");
                    LocalyticsService.getInstance().sendEventSkip(currentTrack, "Next");
                    updateHighestDuration();
                    mediaPlayerController.releaseAndCreatePlayers();
                    playNext();
                    break;

                case ACTION_PREVIOUS:
                    GoogleAnalyticsFactory.startPlayTiming("play_timing_previous");
                    playPrevious();
                    break;

                case ACTION_SEEK_TO:
                    seekTo(intent.getIntExtra(EXTRA_SEEK_TO, 0));
                    break;

                case ACTION_SET_CROSSFADE_DURATION:
                    // Takes effect on the next progress tick; a value of 0 turns crossfading off.
                    crossfadeDuration = intent.getLongExtra(EXTRA_CROSSFADE_DURATION, 0);
                    break;
            }
        }

        // START_STICKY lets the system restart the service after it is killed. The restart
        // delivers a null intent, which the guard at the top skips.
        return START_STICKY;
    }

    /**
     * Updates the flag read by the progress tick on its next run.
     */
    public void onEventMainThread(OptimizedPlaybackUpdatedEvent event) {
        optimizedPlayback = event.optimizedPlayback;
    }

    /**
     * Cached prefetches may no longer match the next track after the queue changes, so they are
     * dropped and prefetching may run again.
     */
    public void onEventMainThread(PlayQueueUpdatedEvent event) {
        prefetchedTrackDataSource.clear();
        hasPrefetched = false;
    }

    /**
     * Returns true only for an OK response that carries a URL. Every other response is handled
     * here and returns false. Network failures retry by restarting play() from STOPPED, up to 5
     * times; the sixth failure sends the no-network broadcast, which the receiver turns into a
     * notification and a forced stop.
     */
    private boolean checkStream(StreamUrl streamUrl, Track track) {
        boolean checkOk = false;

        if (streamUrl != null) {
            switch (streamUrl.getStreamResponseType()) {
                case OK:
                    if (streamUrl.getUrl() == null) {
                        handleBrokenTrack();
                    } else {
                        checkOk = true;
                    }
                    break;
                case INVALID_SESSION:
                    // The session handler deals with the stored exception; playback is not retried
                    // here.
                    InvalidSessionHandler.getInstance().handleException(streamUrl.getException());
                    break;
                case BAD_NETWORK:
                case NO_NETWORK:
                    if (badNetworkRetryCount < MAX_BAD_NETWORK_RETRY_COUNT) {
                        badNetworkRetryCount++;
                        setState(MusicServiceState.STOPPED);
                        play();
                    } else {
                        sendOrderedBroadcast(new Intent(ACTION_STREAMING_NO_NETWORK), null);
                    }
                    break;
                case API_ERROR:
                    handleBrokenTrack();
                    break;
                // Offline lookup failed; whether anything is reported depends on the file check in
                // handleOfflineTrackNotAvailable.
                case OFFLINE_NOT_AVAILABLE:
                    handleOfflineTrackNotAvailable(track);
                    break;
                case STREAMING_NOT_ALLOWED:
                    sendOrderedBroadcast(new Intent(ACTION_STREAMING_NOT_ALLOWED), null);
                    break;
                case STREAMING_PRIVILEGES_LOST:
                    sendOrderedBroadcast(new Intent(ACTION_STREAMING_PRIVILEGES_LOST), null);
                    break;
                case STREAMING_TRACK_NOT_READY:
                    sendOrderedBroadcast(new Intent(ACTION_STREAMING_TRACK_NOT_READY), null);
                    break;
            }
        }
        return checkOk;
    }

    /**
     * Shows a toast naming the track and skips ahead once. The counter is shared with onError, so
     * a second consecutive failure of either kind stops playback.
     */
    private void handleBrokenTrack() {
        ToastUtils.show(String.format(getString(R.string.stream_error_broken_track_format), currentTrack.getTitle()), Toast.LENGTH_LONG);
        if (errorRetryCount < MAX_ERROR_RETRY_COUNT) {
            errorRetryCount++;
            setState(MusicServiceState.PAUSED);
            playNext();
        } else {
            stop(true);
        }
    }

    /**
     * The offline file is named by the MD5 of the track id and is searched for in both storage and
     * the cache. If the file is found, nothing is reported, and the caller's own outcome stands:
     * onError stops playback, and checkStream simply returns false.
     */
    private void handleOfflineTrackNotAvailable(Track track) {
        if (track != null) {
            String name = Utils.md5(track.getTrackId());
            boolean fileExists = StorageFactory.getInstance().getFile("/offline", name) != null || StorageFactory.getInstance().getCacheFile("/offline", name) != null;

            // Only report the track as unavailable when its offline file is missing
            if (!fileExists) {
                Intent offlineTrackNotAvailableIntent = new Intent(ACTION_OFFLINE_TRACK_NOT_AVAILABLE);
                offlineTrackNotAvailableIntent.putExtra("track", track);
                sendOrderedBroadcast(offlineTrackNotAvailableIntent, null);
                setState(MusicServiceState.STOPPED);
            }
        }
    }

    private void pause() {
        pause(false);
    }

    /**
     * Acts only while PLAYING. relaxResources(false) leaves the foreground but keeps the players,
     * so a later play() can resume. setState runs first so the notification buttons are updated
     * before the foreground is dropped.
     */
    private void pause(boolean softPause) {
        if (state == MusicServiceState.PLAYING) {
            setState(MusicServiceState.PAUSED);
            ScrobbleController.getInstance().removeNowPlaying(currentTrack);
            stopUpdateProgress();

            if (softPause) {
                mediaPlayerController.softPause();
            } else {
                mediaPlayerController.pause();
            }

            sendBroadcast(new Intent(ACTION_TOGGLE_PLAYBACK));
            relaxResources(false);
        }
    }

    /**
     * Ignored while a stream is being fetched or prepared, so repeated taps do not start parallel
     * requests. Only tracks with online or offline privilege play. From STOPPED or INIT the
     * current queue track is loaded; from either paused state the existing player is resumed
     * softly.
     */
    private void play() {
        if (PlayQueueFactory.getInstance().getCurrent() != null && state != MusicServiceState.RETRIEVING && state != MusicServiceState.PREPARING) {
            switch (Utils.getStreamingPrivilege(PlayQueueFactory.getInstance().getCurrent())) {
                case OK_ONLINE:
                case OK_OFFLINE:
                    tryToGetAudioFocus();

                    if (state == MusicServiceState.STOPPED || state == MusicServiceState.INIT) {
                        play(PlayQueueFactory.getInstance().getCurrent());
                    } else if (state == MusicServiceState.PAUSED || state == MusicServiceState.INTERRUPTED_PAUSED) {
                        setUpAsForeground();
                        configAndStartMediaPlayer(true);
                    }
                    break;
            }
        }
    }

    /**
     * Runs in every listed state and is ignored in any other, such as DESTROYED.
     */
    private void play(int position) {
        if (state == MusicServiceState.INIT ||
                state == MusicServiceState.PLAYING ||
                state == MusicServiceState.PAUSED ||
                state == MusicServiceState.INTERRUPTED_PAUSED ||
                state == MusicServiceState.STOPPED ||
                state == MusicServiceState.RETRIEVING ||
                state == MusicServiceState.PREPARING) {
            play(PlayQueueFactory.getInstance().get(position, true));
        }
    }

    /**
     * Loads and plays a track. A null track (for example, the end of the queue from getNext)
     * forces a stop. Otherwise the previous track is reported, and then the stream is taken from
     * the prefetch cache or fetched for the track's privilege.
     */
    private void play(Track track) {
        if (track == null) {
            stop(true);
            return;
        }

        // Must run before setCurrentTrack, so the report covers the track that is ending.
        handleTrackDone();
        createMediaPlayerIfNeeded();

        Track mpTrack = mediaPlayerController.getCurrentMediaPlayer().getTrack();
        // A resume needs the same track on the current player, a position past 0 and the PAUSED
        // state. In that case play() restarts the existing player instead of fetching again.
        boolean resume = mpTrack != null &&
                track.equals(mpTrack) &&
                getAudioPlayer().getCurrentPosition() > 0 &&
                state == MusicServiceState.PAUSED;

        relaxResources(false);

        // currentTrack must be replaced before any fetch starts, because retrieveStreamObserver
        // drops results for any other track.
        setCurrentTrack(track);
        ScrobbleController.getInstance().trackChanged();

        switch (Utils.getStreamingPrivilege(track)) {
            case OK_ONLINE: {
                if (resume) {
                    play();
                } else {
                    SoundQuality soundQuality = Utils.getSoundQualityForStreaming();
                    boolean success = false;

                    // Cache hit: the observer is called synchronously and the entry is removed
                    // afterwards, so the next play of the same track fetches a new URL.
                    if (prefetchedTrackDataSource.containsKey(track.getTrackId())) {
                        StreamUrl prefetchedTrackDataSource = MusicService.this.prefetchedTrackDataSource.get(track.getTrackId());

                        if (prefetchedTrackDataSource != null) {
                            setState(MusicServiceState.RETRIEVING);
                            retrieveStreamObserver.onNext(new Pair<>(prefetchedTrackDataSource, track));
                            MusicService.this.prefetchedTrackDataSource.remove(track.getTrackId());
                            success = true;
                        }
                    }

                    // Cache miss: any playing audio is paused, the state is set to RETRIEVING to
                    // block parallel play() calls, and older cached entries are cleared before the
                    // fetch.
                    if (!success) {
                        pause();
                        setState(MusicServiceState.RETRIEVING);
                        prefetchedTrackDataSource.clear();
                        TrackModule.getInstance()
                                .getOnlineStreamObservable(track, soundQuality)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(retrieveStreamObserver);
                    }
                }
                break;
            }
            case OK_OFFLINE: {
                // Refreshes the session used for offline playback in the background, without
                // waiting for the result before playing.
                AuthorizationFactory.getInstance().updateUserSessionForOfflineAsync();

                if (resume) {
                    play();
                } else {
                    boolean success = false;

                    if (prefetchedTrackDataSource.containsKey(track.getTrackId())) {
                        StreamUrl prefetchedTrackDataSource = MusicService.this.prefetchedTrackDataSource.get(track.getTrackId());

                        if (prefetchedTrackDataSource != null) {
                            setState(MusicServiceState.RETRIEVING);
                            retrieveStreamObserver.onNext(new Pair<>(prefetchedTrackDataSource, track));
                            MusicService.this.prefetchedTrackDataSource.remove(track.getTrackId());
                            success = true;
                        }
                    }

                    if (!success) {
                        pause();
                        setState(MusicServiceState.RETRIEVING);
                        prefetchedTrackDataSource.clear();
                        TrackModule.getInstance()
                                .getOfflineStreamObservable(track)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(retrieveStreamObserver);
                    }
                }
                break;
            }
            case OFFLINE_EXPIRED:
                // The service's own receiver turns this into the offline-expired notification;
                // nothing is played.
                sendOrderedBroadcast(new Intent(ACTION_OFFLINE_EXPIRED), null);
                break;
        }
    }

    /**
     * Advances the queue in every listed state. When there is no next track, play(Track) receives
     * null and stops.
     */
    private void playNext() {
        if (state == MusicServiceState.INIT ||
                state == MusicServiceState.PLAYING ||
                state == MusicServiceState.PAUSED ||
                state == MusicServiceState.INTERRUPTED_PAUSED ||
                state == MusicServiceState.STOPPED ||
                state == MusicServiceState.RETRIEVING ||
                state == MusicServiceState.PREPARING) {
            play(PlayQueueFactory.getInstance().getNext());
        }
    }

    private void playPrevious() {
        if (state == MusicServiceState.PLAYING ||
                state == MusicServiceState.PAUSED ||
                state == MusicServiceState.INTERRUPTED_PAUSED ||
                state == MusicServiceState.RETRIEVING ||
                state == MusicServiceState.PREPARING) {

            // If we are more than 5 seconds into the song, we want to restart it instead of playing the previous song
            // If there is no previous song, seek to 0 instead
            if (mediaPlayerController != null &&
                    mediaPlayerController.getCurrentMediaPlayer() != null &&
                    (mediaPlayerController.getCurrentPosition() > REWIND_THRESHOLD ||
                            !PlayQueueFactory.getInstance().hasPrevious())) {

                // In RETRIEVING or PREPARING there is no playing position to rewind, so the
                // restart branch does nothing in those states.
                if (state == MusicServiceState.PLAYING ||
                        state == MusicServiceState.PAUSED ||
                        state == MusicServiceState.INTERRUPTED_PAUSED) {

                    LocalyticsService.getInstance().sendEventSkip(currentTrack, "Back");

                    updateHighestDuration();
                    mediaPlayerController.seekTo(0);
                    // A rewind from a paused state also resumes playback.
                    if (state != MusicServiceState.PLAYING) {
                        play();
                    }
                }

            } else {
                LocalyticsService.getInstance().sendEventSkip(currentTrack, "Previous");
                play(PlayQueueFactory.getInstance().getPrevious());
            }
        } else if (state == MusicServiceState.INIT || state == MusicServiceState.STOPPED) {

            if (PlayQueueFactory.getInstance().hasPrevious()) {
                LocalyticsService.getInstance().sendEventSkip(currentTrack, "Previous");
                play(PlayQueueFactory.getInstance().getPrevious());
            } else {
                LocalyticsService.getInstance().sendEventSkip(currentTrack, "Back");
                play(PlayQueueFactory.getInstance().getCurrent());
            }
        }
    }

    /**
     * Requests the next track's stream once it is within 20 s of the end. Example: with a duration
     * of 200000 and a position of 185000, 15000 ms remain, which is at most 20000, so the request
     * goes out. A zero or negative remainder never triggers it.
     */
    private void prefetchStream(int currentPosition, int currentDuration) {
        if (!hasPrefetched && currentDuration - currentPosition > 0 && currentDuration - currentPosition <= PREFETCH_TIME && PlayQueueFactory.getInstance().hasNext()) {
            Track nextTrack = PlayQueueFactory.getInstance().peekNext();

            if (!prefetchedTrackDataSource.containsKey(nextTrack.getTrackId())) {
                // The guard is set before the asynchronous request, so later ticks do not request
                // again while the first request is pending.
                hasPrefetched = true;

                switch (Utils.getStreamingPrivilege(nextTrack)) {
                    case OK_ONLINE:
                        TrackModule.getInstance()
                                .getOnlineStreamObservable(nextTrack, Utils.getSoundQualityForStreaming())
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(prefetchStreamObserver);
                        break;

                    case OK_OFFLINE:
                        TrackModule.getInstance()
                                .getOfflineStreamObservable(nextTrack)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(prefetchStreamObserver);
                        break;
                }
            }
        }
    }

    /**
     * Schedules the crossfade when the time left fits within the fade and the next track's player
     * is prepared. Example: with a 6000 ms fade, a 200000 ms track at position 194500 leaves 5500,
     * so the fade starts. The flag is set before the message is sent, so ticks in the meantime do
     * not queue a second one.
     */
    private void startCrossfade(int currentPosition, int currentDuration) {
        if (currentDuration - currentPosition <= crossfadeDuration &&
                PlayQueueFactory.getInstance().hasNext() &&
                mediaPlayerController.isPrepared(PlayQueueFactory.getInstance().peekNext().getTrackId()) &&
                !crossfadeHasStarted) {

            crossfadeHasStarted = true;
            startCrossfadeHandler.sendEmptyMessage(START_CROSSFADE_MESSAGE);
        }
    }

    /**
     * Reloads the current track at another quality. The position is saved first; after onPrepared,
     * configAndStartMediaPlayer seeks back to it.
     */
    private void switchQuality(SoundQuality soundQuality) {
        switchedQualitySeekPosition = mediaPlayerController.getCurrentPosition();

        pause();
        setState(MusicServiceState.RETRIEVING);
        prefetchedTrackDataSource.clear();

        TrackModule.getInstance()
                .getOnlineStreamObservable(currentTrack, soundQuality)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(retrieveStreamObserver);
    }

    /**
     * stopForeground(false) keeps the notification on screen. Passing true also resets the
     * published position and releases the players, so the next play needs a new stream.
     */
    private void relaxResources(boolean removeMediaPlayer) {
        stopForeground(false);

        if (removeMediaPlayer && mediaPlayerController != null) {
            getAudioPlayer().setCurrentPosition(0);
            mediaPlayerController.releasePlayers();
        }
    }

    private void releaseLocks() {
        if (wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    /**
     * Reports the finished track's play time. For streams not sourced online, an offline play is
     * also stored in seconds; for example, 93500 ms is stored as 93.5. The report of pending
     * offline plays then runs after the store, or on its own, even when there was no track.
     */
    private void handleTrackDone() {
        Observable<Void> chainedObservables = null;

        if (currentTrack != null) {
            updateHighestDuration();
            LocalyticsService.getInstance().tagEventAudioPlayed(currentTrack, streamUrl, highestDuration);
            if (streamUrl != null && streamUrl.getStreamSource() != StreamSource.ONLINE) {
                chainedObservables = MiscFactory.getInstance().getStoreOfflinePlayObservable(highestDuration / 1000.0, currentTrack.getTrackId(), streamUrl.getSoundQuality());
            }
            highestDuration = 0;
        }

        Observable<Void> reportOfflinePlaysObservable = MiscFactory.getInstance().getReportOfflinePlaysObservable();
        if (chainedObservables != null) {
            chainedObservables = chainedObservables.concatWith(reportOfflinePlaysObservable);
        } else {
            chainedObservables = reportOfflinePlaysObservable;
        }

        // Fired on an IO thread without waiting and without result handling.
        chainedObservables.subscribeOn(Schedulers.io()).subscribe();
        totalBufferTime = 0;
    }

    /**
     * Resets the buffering total, records the furthest position, then jumps to the saved position.
     * It clears the saved value so the jump happens only once.
     */
    private void seekToSwitchedQualitySeekPosition() {
        totalBufferTime = 0;
        updateHighestDuration();
        mediaPlayerController.seekTo(switchedQualitySeekPosition);
        setRemoteControlClientState(state);
        switchedQualitySeekPosition = 0;
    }

    /**
     * The furthest position is recorded before the jump, so seeking backwards does not shorten the
     * reported play time. Ignored unless a player is playing or paused.
     */
    private void seekTo(int ms) {
        totalBufferTime = 0;

        if (state == MusicServiceState.PLAYING || state == MusicServiceState.PAUSED || state == MusicServiceState.INTERRUPTED_PAUSED) {
            updateHighestDuration();
            mediaPlayerController.seekTo(ms);
            setRemoteControlClientState(state);
        }
    }

    /**
     * When the track id changes, a re-encryption is requested for the previous track. The
     * lock-screen metadata and the audio-player model are then updated for the new track.
     */
    private void setCurrentTrack(Track track) {
        if (currentTrack != null && track != null && track.getTrackId() != currentTrack.getTrackId()) {
            EncryptionManager.getInstance().requestReEncryptionAsync(currentTrack.getTrackId());
        }

        currentTrack = track;
        setRemoteControlClientTrack(track);
        MusicFactory.getAudioPlayer().notifyTrackUpdated();
    }

    /**
     * Creates the lock-screen controller that sends media-button intents to the app's receiver,
     * with previous, play/pause and next buttons.
     */
    @TargetApi(14)
    private void initRemoteControlClient() {
        // create pending intent for the media button broadcast receiver
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(App.getInstance().getMediaButtonReceiverComponent());
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, mediaButtonIntent, 0);

        // create and register the remote control client
        remoteControlClient = new RemoteControlClient(mediaPendingIntent);

        // Setup actions
        int flags = RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS
                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_NEXT;

        // From API 18 the lock screen can show and change the position. The getter reports 0
        // before a controller exists.
        if (Build.VERSION.SDK_INT >= 18) {
            flags |= RemoteControlClient.FLAG_KEY_MEDIA_POSITION_UPDATE;
            remoteControlClient.setOnGetPlaybackPositionListener(new RemoteControlClient.OnGetPlaybackPositionListener() {
                @Override
                public long onGetPlaybackPosition() {
                    return mediaPlayerController != null ? mediaPlayerController.getCurrentPosition() : 0;
                }
            });

            remoteControlClient.setPlaybackPositionUpdateListener(new RemoteControlClient.OnPlaybackPositionUpdateListener() {
                @Override
                public void onPlaybackPositionUpdate(long newPositionMs) {
                    // Goes through seekTo, so a scrub only takes effect while playing or paused.
                    seekTo((int) newPositionMs);
                }
            });
        }

        remoteControlClient.setTransportControlFlags(flags);
        App.getInstance().getAudioManager().registerRemoteControlClient(remoteControlClient);
    }

    /**
     * editMetadata(true) clears the previous track's fields, artwork included. The duration is
     * stored in seconds and sent in milliseconds; for example, 215 becomes 215000. The artwork is
     * loaded afterwards and arrives through lockScreenImageTarget.
     */
    @TargetApi(14)
    private void setRemoteControlClientTrack(Track track) {
        remoteControlClient.editMetadata(true)
                .putString(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, track.getArtist())
                .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, track.getArtist())
                .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, track.getAlbum())
                .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, track.getTitle())
                .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, track.getDuration() * 1000)
                .apply();

        ImageUtils.loadTrackImage(track, lockScreenArtworkSize)
                .resize(lockScreenArtworkSize, lockScreenArtworkSize)
                .into(lockScreenImageTarget);
    }

    /**
     * Maps service states to lock-screen states. Both fetching and preparing show as buffering,
     * and any unlisted state shows as stopped.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void setRemoteControlClientState(MusicServiceState state) {
        if (remoteControlClient != null) {
            int playState;

            switch (state) {
                case PLAYING:
                    playState = RemoteControlClient.PLAYSTATE_PLAYING;
                    break;
                case PAUSED:
                case INTERRUPTED_PAUSED:
                    playState = RemoteControlClient.PLAYSTATE_PAUSED;
                    break;
                case PREPARING:
                case RETRIEVING:
                    playState = RemoteControlClient.PLAYSTATE_BUFFERING;
                    break;
                case STOPPED:
                default:
                    playState = RemoteControlClient.PLAYSTATE_STOPPED;
                    break;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // While buffering, the position is sent as -1 (unknown); the speed is always 1.
                int position = mediaPlayerController != null && playState != RemoteControlClient.PLAYSTATE_BUFFERING ? mediaPlayerController.getCurrentPosition() : -1;
                remoteControlClient.setPlaybackState(playState, position, 1);
            } else {
                remoteControlClient.setPlaybackState(playState);
            }
        }
    }

    /**
     * Every state change goes through here, so the notification buttons, the audio-player model
     * and the lock screen stay in step with the service.
     */
    private void setState(MusicServiceState state) {
        this.state = state;

        updatePlayingNotificationButtons(state);
        getAudioPlayer().setState(state);
        setRemoteControlClientState(state);
    }

    /**
     * Updates the play/pause icon and the next-button enablement on both notification layouts. The
     * notification is then re-posted through startForeground, which also puts the service back in
     * the foreground. Callers that then call relaxResources leave the foreground again.
     */
    private void updatePlayingNotificationButtons(MusicServiceState state) {
        if (playingNotification != null) {
            switch (state) {
                case PLAYING:
                    playingNotification.contentView.setImageViewResource(R.id.playPauseButton, R.drawable.button_miniplayer_pause);
                    playingNotification.bigContentView.setImageViewResource(R.id.playPauseButton, R.drawable.button_miniplayer_pause);
                    break;
                case INTERRUPTED_PAUSED:
                case PAUSED:
                case STOPPED:
                    playingNotification.contentView.setImageViewResource(R.id.playPauseButton, R.drawable.button_miniplayer_play);
                    playingNotification.bigContentView.setImageViewResource(R.id.playPauseButton, R.drawable.button_miniplayer_play);
                    break;
                default:
                    break;
            }

            playingNotification.contentView.setBoolean(R.id.nextButton, "setEnabled", PlayQueueFactory.getInstance().hasNext());
            playingNotification.bigContentView.setBoolean(R.id.nextButton, "setEnabled", PlayQueueFactory.getInstance().hasNext());

            startForeground(NOTIFICATION_ID, playingNotification);
        }
    }

    /**
     * Refreshes the quality indicator on both layouts and re-posts the notification.
     */
    private void updateHifiIndication() {
        if (playingNotification != null) {
            NotificationFactory.setHifiIndication(playingNotification.contentView);
            NotificationFactory.setHifiIndication(playingNotification.bigContentView);
            startForeground(NOTIFICATION_ID, playingNotification);
        }
    }

    /**
     * Builds a new notification for currentTrack, so it must run after setCurrentTrack has been
     * called for the track being played.
     */
    private void setUpAsForeground() {
        playingNotification = NotificationFactory.createNowPlayingNotification(this, currentTrack);
        startForeground(NOTIFICATION_ID, playingNotification);
    }

    private void showOfflineExpiredNotification() {
        showNotification("show_offline_expired_prompt", getString(R.string.offline_expired), getString(R.string.offline_expired_title));
    }

    private void showStreamingNoNetworkNotification() {
        showNotification("show_streaming_no_network_dialog", getString(R.string.network_error), getString(R.string.network_error_title));
    }

    private void showStreamingPrivilegesLostNotification() {
        showNotification("show_streaming_privileges_lost_dialog", getString(R.string.streaming_privileges_lost), getString(R.string.streaming_privileges_lost_title));
    }

    /**
     * The prompt key is put as a true extra that the activity can read. Request code 0 with
     * FLAG_UPDATE_CURRENT makes a later warning overwrite the extras of an earlier pending intent.
     * The fixed id means a later warning replaces an earlier one.
     */
    private void showNotification(String promptType, String contentText, String tickerText) {
        Intent intent = new Intent(this, NowPlayingFragmentActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(promptType, true);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder notification = new Notification.Builder(this)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setContentText(contentText)
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.notification_icon)
                .setTicker(tickerText);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notification.setColor(getResources().getColor(R.color.notification_color));
            notification.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        notificationManager.notify(WARNING_NOTIFICATION_ID, notification.build());
    }

    /**
     * Replaces any running task and starts ticking immediately. The old task is cancelled without
     * interruption, so a tick in progress can finish.
     */
    private void startUpdateProgress() {
        if (progressUpdateTask != null) {
            progressUpdateTask.cancel(false);
        }
        progressUpdateTask = progressUpdateExecutor.scheduleAtFixedRate(progressUpdateRunnable, 0, PROGRESS_UPDATE_DELAY, TimeUnit.MILLISECONDS);
    }

    /**
     * Cancels with interruption; startUpdateProgress schedules a new task when playback starts
     * again.
     */
    private void stopUpdateProgress() {
        progressUpdateTask.cancel(true);
    }

    /**
     * Stops from PLAYING or either paused state, or from any state when forced. It requests
     * re-encryption of the last track, resets the retry counters, reports the play, releases focus
     * and players, and ends the service.
     */
    private void stop(boolean forceStop) {
        if (state == MusicServiceState.PLAYING || state == MusicServiceState.PAUSED || state == MusicServiceState.INTERRUPTED_PAUSED || forceStop) {
            if (currentTrack != null) {
                // Re-encrypt the last played track
                EncryptionManager.getInstance().requestReEncryptionAsync(currentTrack.getTrackId());
            }

            badNetworkRetryCount = 0;
            errorRetryCount = 0;
            // The report must be made before the position and players are reset by relaxResources.
            handleTrackDone();
            setState(MusicServiceState.STOPPED);
            ScrobbleController.getInstance().removeNowPlaying(currentTrack);
            giveUpAudioFocus();
            relaxResources(true);
            stopSelf();
        }
    }

    /**
     * Plays from any idle state. PLAYING, RETRIEVING and PREPARING go to pause(true), which only
     * acts in PLAYING, so a toggle during a fetch does nothing.
     */
    private void togglePlayback() {
        if (state == MusicServiceState.PAUSED || state == MusicServiceState.INTERRUPTED_PAUSED || state == MusicServiceState.STOPPED || state == MusicServiceState.INIT) {
            play();
        } else {
            pause(true);
        }
    }

    /**
     * Asks for focus only when not already focused. A refused request leaves the state unchanged,
     * and configAndStartMediaPlayer then keeps the player paused.
     */
    private void tryToGetAudioFocus() {
        if (audioFocus != AudioFocus.FOCUSED && audioFocusHelper != null && audioFocusHelper.requestFocus()) {
            audioFocus = AudioFocus.FOCUSED;
        }
    }

    /**
     * Keeps the maximum of the positions seen. Example: at 120000 ms, a seek back to 30000 records
     * 120000 first, and later positions below 120000 leave it unchanged.
     */
    private void updateHighestDuration() {
        int currentPosition = getAudioPlayer().getCurrentPosition();
        if (currentPosition > highestDuration) {
            highestDuration = currentPosition;
        }
    }
}
