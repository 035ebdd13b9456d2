/*
 * Player front end with no playback of its own. Each control method builds an explicit Intent for
 * MusicService with an action string, adds an extra when the method takes a value, and delivers it
 * with startService on the application context. These methods never change the position or state
 * inherited from BaseAudioPlayer.
 */
package com.sellenia.wamp.player;

import android.content.Intent;

import com.sellenia.wamp.App;
import com.sellenia.wamp.util.SecurePreferences;

public class AudioPlayer extends BaseAudioPlayer {
    private long crossfadeDuration;

    public AudioPlayer() {
        // The preference holds seconds and the field holds milliseconds: a stored 5 becomes 5000,
        // and a missing key gives 0. The 1000L makes the product a long.
        crossfadeDuration = SecurePreferences.getInstance().getInt("crossfade_duration_seconds", 0) * 1000L;
    }

    @Override
    public void pause() {
        final Intent service = new Intent(App.getInstance(), MusicService.class);
        service.setAction("com.sellenia.wamp.player.action.PAUSE");
        // Even pause goes through startService, so every command can start the service if it is
        // not already running.
        App.getInstance().startService(service);
    }

    @Override
    public void play() {
        final Intent service = new Intent(App.getInstance(), MusicService.class);
        service.setAction("com.sellenia.wamp.player.action.PLAY");
        App.getInstance().startService(service);
    }

    @Override
    public void play(int position) {
        final Intent service = new Intent(App.getInstance(), MusicService.class);
        service.setAction("com.sellenia.wamp.player.action.PLAY_POSITION");
        service.putExtra("com.sellenia.wamp.extra.PLAY_POSITION", position);
        App.getInstance().startService(service);
    }

    @Override
    public void playNext() {
        final Intent service = new Intent(App.getInstance(), MusicService.class);
        service.setAction("com.sellenia.wamp.player.action.NEXT");
        App.getInstance().startService(service);
    }

    @Override
    public void playPrevious() {
        final Intent service = new Intent(App.getInstance(), MusicService.class);
        service.setAction("com.sellenia.wamp.player.action.PREVIOUS");
        App.getInstance().startService(service);
    }

    @Override
    public void seekTo(int position) {
        final Intent service = new Intent(App.getInstance(), MusicService.class);
        service.setAction("com.sellenia.wamp.player.action.SEEK_TO");
        service.putExtra("com.sellenia.wamp.extra.SEEK_TO", position);
        App.getInstance().startService(service);
    }

    @Override
    public void setCrossfadeDuration(long duration) {
        // No seconds-to-milliseconds conversion happens here, unlike in the constructor, so the
        // value should already be in milliseconds to match the field. The field keeps the last
        // value sent.
        crossfadeDuration = duration;
        final Intent service = new Intent(App.getInstance(), MusicService.class);
        service.setAction("com.sellenia.wamp.player.action.SET_CROSSFADE_DURATION");
        service.putExtra("com.sellenia.wamp.extra.CROSSFADE_DURATION", crossfadeDuration);
        App.getInstance().startService(service);
    }

    @Override
    public void stop() {
        final Intent service = new Intent(App.getInstance(), MusicService.class);
        service.setAction("com.sellenia.wamp.player.action.STOP");
        App.getInstance().startService(service);
    }

    @Override
    public void togglePlayback() {
        // The choice between playing and pausing is left to the service, since this method never
        // reads mState.
        final Intent service = new Intent(App.getInstance(), MusicService.class);
        service.setAction("com.sellenia.wamp.player.action.TOGGLE_PLAYBACK");
        App.getInstance().startService(service);
    }
}
