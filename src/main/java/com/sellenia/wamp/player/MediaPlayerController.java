/*
 * Drives playback with two ExtendedMediaPlayers: currentPlayer is the one heard, and nextPlayer is
 * loaded and prepared in the background for the following track. Once the next player is prepared,
 * preparedTrackId records its track id, with -1 meaning nothing is ready. The handover happens
 * either gaplessly, by chaining current to next with setNextMediaPlayer, or through
 * startCrossfade, which animates both volumes. switchPlayers then swaps the roles. Most forwarding
 * methods dereference the players directly, so the players must exist before those methods are
 * called.
 */
package com.sellenia.wamp.player;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.sellenia.wamp.factory.GoogleAnalyticsFactory;
import com.sellenia.wamp.interfaces.IExtendedMediaPlayer;
import com.sellenia.wamp.interfaces.IMediaPlayerController;
import com.sellenia.wamp.model.StreamUrl;

import java.io.IOException;

public class MediaPlayerController implements IMediaPlayerController {
    /**
     * At 0.8 the curves are gentler than the default factor of 1. Halfway through, the fade-out is
     * at 1 - 0.5^1.6 ≈ 0.67 and the fade-in is at 1 - 0.5^1.6 ≈ 0.67.
     */
    private static final float INTERPOLATION_FACTOR = 0.8f;
    private static final int MAX_ANIMATION_STEPS = 20;
    /**
     * Attached only to fades that use the default listener. Cancelling any one of them marks the
     * next player as not prepared.
     */
    private AnimatorListener crossfadeListener = new AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // must set here as we don't know which animator has been canceled
            preparedTrackId = -1;
        }
    };
    private AnimatorSet crossFade;
    private ExtendedMediaPlayer currentPlayer;
    private Context context;
    private boolean gapless;
    private ObjectAnimator fadeIn;
    private ObjectAnimator fadeOut;
    private ExtendedMediaPlayer nextPlayer;
    /**
     * Track id of the track loaded in nextPlayer once its prepare has finished. Release, switch, a
     * new prepare, an error, cancelCrossfade and cancelled crossfade fades all set it back to -1.
     */
    private int preparedTrackId;
    private OnPreparedListener nextMediaPlayerPreparedListener;
    private OnErrorListener nextMediaPlayerErrorListener;

    public MediaPlayerController(Context context) {
        this.context = context.getApplicationContext();

        nextMediaPlayerPreparedListener = new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // From here on, isPrepared returns true for this id. If gapless playback was
                // requested, current is chained to next immediately.
                preparedTrackId = nextPlayer.getTrack().getTrackId();

                if (gapless) {
                    gapless();
                }
            }
        };

        nextMediaPlayerErrorListener = new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // force state to not prepared to prevent any further action
                preparedTrackId = -1;

                // return true so the listener won't be called again to show an error message
                return true;
            }
        };

        releaseAndCreatePlayers();
    }

    private void fadeIn(IExtendedMediaPlayer player, long duration, boolean autoStart) {
        // The latest animator is kept in a field so cancelCrossfade can stop it.
        fadeIn = interpolateVolume(player, 0, 1, duration, autoStart, crossfadeListener);
    }

    private void fadeOut(IExtendedMediaPlayer player, long duration, boolean autoStart) {
        fadeOut = interpolateVolume(player, 1, 0, duration, autoStart, crossfadeListener);
    }

    private void fadeOut(IExtendedMediaPlayer player, long duration, boolean autoStart, AnimatorListener animatorListener) {
        fadeOut = interpolateVolume(player, 1, 0, duration, autoStart, animatorListener);
    }

    private ObjectAnimator interpolateVolume(IExtendedMediaPlayer player, float startVolume, float endVolume, long duration, boolean autoStart, AnimatorListener animatorListener) {
        // On each frame, ObjectAnimator passes the interpolated value to ExtendedMediaPlayer's
        // single-float setVolume.
        ObjectAnimator animator = ObjectAnimator.ofFloat(player, "Volume", new float[]{startVolume, endVolume});
        animator.setDuration(duration);

        // A rising volume slows as it nears full; a falling volume speeds up as it nears silence.
        if (endVolume > startVolume) {
            animator.setInterpolator(new DecelerateInterpolator(INTERPOLATION_FACTOR));
        } else {
            animator.setInterpolator(new AccelerateInterpolator(INTERPOLATION_FACTOR));
        }

        if (animatorListener != null) {
            animator.addListener(animatorListener);
        }

        // Without autoStart, the caller starts the animator itself, as startCrossfade does through
        // an AnimatorSet.
        if (autoStart) {
            animator.start();
        }
        return animator;
    }

    /**
     * Retries once: if the first reset or setDataSource throws IllegalStateException, both steps
     * run again. A second failure reaches the caller, and so does any IOException.
     */
    private void setDataSourceWithReset(ExtendedMediaPlayer player, StreamUrl streamUrl) throws IOException {
        // make sure the state is not left to preparing (reset required if state is prepared)
        // it's better to always reset, but it can crash (sometimes)
        try {
            player.reset(); // required to set new data source on the same media player
            player.setDataSource(streamUrl);
        } catch (IllegalStateException e) {
            player.reset(); // required to set new data source on the same media player
            player.setDataSource(streamUrl);
        }
    }

    @Override
    public void cancelCrossfade() {
        // Once a prepared next player is chained gaplessly, nothing is cancelled and the chain
        // stays intact.
        if (gapless && preparedTrackId != -1) {
            return;
        }

        try {
            // there might be some last second tap of the next/prev button
            preparedTrackId = -1;

            // Animations are stopped first, then the next player is paused, then both volumes are
            // restored to 1 so a later start is neither silent nor half-faded. An
            // IllegalStateException skips whatever steps remain.
            if (crossFade != null) {
                crossFade.cancel();
            }

            if (fadeOut != null && fadeOut.isRunning()) {
                fadeOut.cancel();
            }

            if (fadeIn != null && fadeIn.isRunning()) {
                fadeIn.cancel();
            }

            if (nextPlayer != null) {
                if (nextPlayer.isPlaying()) {
                    nextPlayer.pause();
                }

                // reset volume level
                nextPlayer.setVolume(1.0f);
            }

            if (currentPlayer != null) {
                // reset volume level
                currentPlayer.setVolume(1.0f);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void createPlayersIfNeeded() {
        // Creates only the missing players; an existing player keeps its state and listeners.
        if (currentPlayer == null) {
            currentPlayer = new ExtendedMediaPlayer(context);
        }

        if (nextPlayer == null) {
            nextPlayer = new ExtendedMediaPlayer(context);
        }
    }

    /**
     * Any chain starting from next is cleared before current is linked to next, so the chain
     * points only one step ahead.
     */
    private void gapless() {
        try {
            if (nextPlayer != null) {
                nextPlayer.setNextMediaPlayer(null);
            }

            if (currentPlayer != null) {
                currentPlayer.setNextMediaPlayer(nextPlayer);
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private void removeGapless() {
        // The flag is cleared so a prepare that completes later does not chain the players again.
        gapless = false;
        try {
            if (currentPlayer != null) {
                currentPlayer.setNextMediaPlayer(null);
            }

            if (nextPlayer != null) {
                nextPlayer.setNextMediaPlayer(null);
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getCurrentDuration() {
        return currentPlayer != null ? currentPlayer.getDuration() : 0;
    }

    @Override
    public IExtendedMediaPlayer getCurrentMediaPlayer() {
        return currentPlayer;
    }

    @Override
    public int getCurrentPosition() {
        int position = 0;

        if (currentPlayer != null) {
            position = currentPlayer.getCurrentPosition();

            // ignore implausibly large positions reported by the player
            if (position >= 720000000) {
                position = 0;
            }
        }
        return position;
    }

    @Override
    public IExtendedMediaPlayer getNextMediaPlayer() {
        return nextPlayer;
    }

    @Override
    public boolean isPrepared(int trackId) {
        // Example: after nextPlayer finishes preparing track 42, isPrepared(42) is true and
        // isPrepared(43) is false.
        return preparedTrackId == trackId;
    }

    @Override
    public boolean isPlaying() {
        return currentPlayer != null && currentPlayer.isPlaying();
    }

    @Override
    public void pause() {
        // Both players are paused because both are playing during a crossfade.
        if (currentPlayer.isPlaying()) {
            currentPlayer.pause();
        }

        if (nextPlayer.isPlaying()) {
            try {
                nextPlayer.pause();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void prepareAsync() {
        try {
            // Prepares only the current player, whose callback is whatever setOnPreparedListener
            // set. The next player is prepared separately in setNextDataSourceAndPrepare.
            currentPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void releaseAndCreatePlayers() {
        // The players are unlinked before release so neither stays chained to a released player.
        // releasePlayers also resets preparedTrackId.
        removeGapless();

        // release the players
        releasePlayers();

        // create players
        createPlayersIfNeeded();

        // Only nextPlayer gets the internal prepared listener back. The new currentPlayer has no
        // listeners until the setters below are called again.
        nextPlayer.setOnPreparedListener(nextMediaPlayerPreparedListener);
    }

    @Override
    public void releasePlayers() {
        preparedTrackId = -1;

        if (currentPlayer != null) {
            currentPlayer.release();
            currentPlayer = null;
        }

        if (nextPlayer != null) {
            nextPlayer.release();
            nextPlayer = null;
        }
    }

    @Override
    public void seekTo(int msec) {
        currentPlayer.seekTo(msec);
    }

    @Override
    public void setAudioStreamType(int streamtype) {
        currentPlayer.setAudioStreamType(streamtype);
    }

    @Override
    public void setDataSource(StreamUrl streamUrl) throws IOException {
        setDataSourceWithReset(currentPlayer, streamUrl);
    }

    @Override
    public void setNextDataSourceAndPrepare(StreamUrl streamUrl, boolean gapless) throws IOException {
        // Cleared before loading, so isPrepared is false for the old track while the new source
        // prepares.
        preparedTrackId = -1;

        setDataSourceWithReset(nextPlayer, streamUrl);

        // prepare the next player
        nextPlayer.setOnErrorListener(nextMediaPlayerErrorListener);
        // Both listeners are reattached each time because the instance in nextPlayer changes with
        // each switchPlayers.
        nextPlayer.setOnPreparedListener(nextMediaPlayerPreparedListener);
        nextPlayer.prepareAsync();

        this.gapless = gapless;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        // These listeners attach to whichever player is current at call time. After switchPlayers
        // they stay on that player, which is now nextPlayer.
        currentPlayer.setOnCompletionListener(listener);
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
        // set the listener on the current only
        currentPlayer.setOnErrorListener(listener);
    }

    @Override
    public void setOnInfoListener(OnInfoListener listener) {
        // set the listener on the current only
        currentPlayer.setOnInfoListener(listener);
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        // set the listener on the current only
        currentPlayer.setOnPreparedListener(listener);
    }

    @Override
    public void setVolume(float left, float right) {
        if (currentPlayer != null) {
            currentPlayer.setVolume(left, right);
        }
    }

    @Override
    public void softPause() {
        // setFrameDelay applies to every animator in the process, so each fade path sets its own
        // delay before starting.
        ObjectAnimator.setFrameDelay(7);
        AnimatorListener animatorListener = new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            // The player is paused both on end and on cancel, so it pauses even when
            // cancelCrossfade stops the fade early.
            @Override
            public void onAnimationEnd(Animator animation) {
                try {
                    if (currentPlayer != null) {
                        currentPlayer.pause();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                try {
                    if (currentPlayer != null) {
                        currentPlayer.pause();
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        };

        // Fades out, then pauses.
        fadeOut(currentPlayer, MusicService.FADE_OUT_TIME, true, animatorListener);
    }

    @Override
    public void softStart() {
        ObjectAnimator.setFrameDelay(10);
        start(true);
    }

    @Override
    public void start() {
        start(false);

        // Only a hard start records play timing; softStart does not.
        GoogleAnalyticsFactory.trackPlayTiming();
    }

    private void start(boolean soft) {
        // If the player is already playing, nothing happens, not even a fade.
        if (!currentPlayer.isPlaying()) {
            if (soft) {
                // Zeroed before start so playback does not begin at full level. It then fades to 1.
                setVolume(0f, 0f);
                // Zeroing the volume goes through the controller's setVolume, which applies it to
                // currentPlayer.
                currentPlayer.start();
                fadeIn(currentPlayer, MusicService.FADE_IN_TIME, true);
            } else {
                currentPlayer.start();
            }
        }
    }

    @Override
    public void startCrossfade(long duration) {
        // The chain is removed first so the current player's completion does not hand over to the
        // next player while the volumes are still fading.
        removeGapless();

        // Gives about 20 volume steps: a 6000 ms crossfade yields 300 ms between frames.
        ObjectAnimator.setFrameDelay(duration / MAX_ANIMATION_STEPS);

        fadeIn(nextPlayer, duration, false);
        fadeOut(currentPlayer, duration, false);

        crossFade = new AnimatorSet();
        crossFade.playTogether(fadeIn, fadeOut);

        // The next player starts at volume 0 from the animator's first frame while the current
        // player keeps playing and fades out.
        nextPlayer.start();
        crossFade.start();
    }

    @Override
    public void switchPlayers() {
        // new player is not considered prepared (not ready for gapless)
        preparedTrackId = -1;

        // switch current with next
        ExtendedMediaPlayer temp = currentPlayer;
        currentPlayer = nextPlayer;
        nextPlayer = temp;

        // reinit next player
        nextPlayer.setOnPreparedListener(nextMediaPlayerPreparedListener);
    }
}
