/*
 * Shared state and notification logic for players. Subclasses supply the control commands, while
 * this class keeps the last known position and MusicServiceState and announces changes in three
 * ways: events on the app event bus, an app-specific broadcast, and external broadcasts carrying
 * track metadata built by notifyChange. The current track is never stored here; it is read from
 * the PlayQueueFactory singleton each time, so notifications describe whatever the queue marks as
 * current when they are sent.
 */
package com.sellenia.wamp.player;

import android.content.Intent;

import com.sellenia.wamp.App;
import com.sellenia.wamp.core.EventBusImpl;
import com.sellenia.wamp.enums.MusicServiceState;
import com.sellenia.wamp.event.MusicProgressUpdatedEvent;
import com.sellenia.wamp.event.MusicStateUpdatedEvent;
import com.sellenia.wamp.event.MusicTrackUpdatedEvent;
import com.sellenia.wamp.factory.PlayQueueFactory;
import com.sellenia.wamp.model.Track;

public abstract class BaseAudioPlayer {
    /**
     * The first three actions are external broadcast names. The EXTRA_ keys below name the extras
     * notifyChange attaches to them.
     */
    public static final String ACTION_ANDROID_META_CHANGED = "com.android.music.metachanged";
    public static final String ACTION_ANDROID_PLAYSTATE_CHANGED = "com.android.music.playstatechanged";
    public static final String ACTION_PEBBLE_NOW_PLAYING = "com.getpebble.action.NOW_PLAYING";
    public static final String ACTION_STATE_UPDATED = "com.sellenia.wamp.player.action.STATE_UPDATED";
    public static final String ACTION_TRACK_UPDATED = "com.sellenia.wamp.player.action.TRACK_UPDATED";
    public static final String EXTRA_ALBUM = "album";
    public static final String EXTRA_ALBUM_ID = "albumId";
    public static final String EXTRA_ARTIST = "artist";
    public static final String EXTRA_ARTIST_ID = "artistId";
    public static final String EXTRA_DURATION = "duration";
    public static final String EXTRA_PLAYING = "playing";
    public static final String EXTRA_POSITION = "position";
    public static final String EXTRA_STATE = "state";
    public static final String EXTRA_TRACK = "track";
    public static final String EXTRA_TRACK_ID = "trackId";
    protected int mPosition;
    protected MusicServiceState mState = MusicServiceState.INIT;

    public abstract void pause();

    public abstract void play();

    public abstract void play(int position);

    public abstract void playNext();

    public abstract void playPrevious();

    public abstract void seekTo(int position);

    public abstract void setCrossfadeDuration(long crossfadeDuration);

    public abstract void stop();

    public abstract void togglePlayback();

    public int getCurrentPosition() {
        return mPosition;
    }

    public Track getCurrentTrack() {
        return PlayQueueFactory.getInstance().getCurrent();
    }

    public MusicServiceState getState() {
        return mState;
    }

    public void notifyTrackUpdated() {
        // The position is reset first, so the progress event and both metadata broadcasts report 0
        // for the new track instead of the previous track's position.
        setCurrentPosition(0);

        // post
        EventBusImpl.post(new MusicTrackUpdatedEvent(getCurrentTrack()));
        App.getInstance().sendBroadcast(new Intent(BaseAudioPlayer.ACTION_TRACK_UPDATED));

        // scrobbling
        notifyChange(BaseAudioPlayer.ACTION_ANDROID_META_CHANGED);

        // Pebble
        notifyChange(ACTION_PEBBLE_NOW_PLAYING);
    }

    public void setCurrentPosition(int position) {
        mPosition = position;

        // A position change only posts a bus event; it sends no broadcast.
        EventBusImpl.post(new MusicProgressUpdatedEvent(position));
    }

    public void setState(MusicServiceState state) {
        // The state is assigned before notifying, so the extras built by notifyChange carry the
        // new state.
        mState = state;

        EventBusImpl.post(new MusicStateUpdatedEvent(state));
        App.getInstance().sendBroadcast(new Intent(BaseAudioPlayer.ACTION_STATE_UPDATED));

        // update play state
        notifyChange(ACTION_ANDROID_PLAYSTATE_CHANGED);

        // Pebble
        notifyChange(ACTION_PEBBLE_NOW_PLAYING);
    }

    private void notifyChange(String what) {
        Track track = getCurrentTrack();

        // With no current track, no metadata broadcast goes out, although the callers have already
        // posted the bus event and the app broadcast.
        if (track == null)
            return;

        Intent intent = new Intent(what);
        intent.putExtra(EXTRA_POSITION, getCurrentPosition());
        intent.putExtra(EXTRA_ALBUM_ID, track.getAlbumId());
        intent.putExtra(EXTRA_ARTIST_ID, track.getArtistId());
        intent.putExtra(EXTRA_TRACK_ID, track.getTrackId());
        intent.putExtra(EXTRA_ALBUM, track.getAlbum());
        intent.putExtra(EXTRA_ARTIST, track.getArtist());
        intent.putExtra(EXTRA_TRACK, track.getTitle());
        intent.putExtra(EXTRA_DURATION, track.getDuration());
        // This is true only in PLAYING. For example, the initial INIT state gives false here and
        // the name "INIT" in EXTRA_STATE.
        intent.putExtra(EXTRA_PLAYING, mState == MusicServiceState.PLAYING);
        intent.putExtra(EXTRA_STATE, mState.name());

        App.getInstance().sendBroadcast(intent);
    }
}
