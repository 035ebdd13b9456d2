/*
 * Controls a pair of media players, a current one and a next one. It declares operations to
 * create, release and switch them, to crossfade between them over a given duration, and to prepare
 * the next source ahead of time. Playback calls mirror android.media.MediaPlayer, and
 * setDataSource and setNextDataSourceAndPrepare may throw IOException.
 */
package com.sellenia.wamp.interfaces;

import android.media.MediaPlayer;

import com.sellenia.wamp.model.StreamUrl;

import java.io.IOException;

public interface IMediaPlayerController {
    public void createPlayersIfNeeded();

    public void releaseAndCreatePlayers();

    public void releasePlayers();

    public void softPause();

    public void softStart();

    public void startCrossfade(long duration);

    public void cancelCrossfade();

    public void switchPlayers();

    public boolean isPrepared(int state);

    public void setDataSource(StreamUrl streamUrl) throws IOException;

    public void setNextDataSourceAndPrepare(StreamUrl streamUrl, boolean doNotCreateIfNull) throws IOException;

    public void prepareAsync();

    public void seekTo(int time);

    public void start();

    public void pause();

    public boolean isPlaying();

    public int getCurrentPosition();

    public int getCurrentDuration();

    public void setAudioStreamType(int streamType);

    public void setVolume(float leftVolume, float rightVolume);

    public IExtendedMediaPlayer getCurrentMediaPlayer();

    public IExtendedMediaPlayer getNextMediaPlayer();

    /**
     * These setters take the standard MediaPlayer callback types for prepared, completion, info
     * and error events.
     */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener);

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener);

    public void setOnErrorListener(MediaPlayer.OnErrorListener listener);
}
