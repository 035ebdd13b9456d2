/*
 * Connects system audio focus to a MusicFocusable. requestFocus and abandonFocus register or drop
 * this object as the focus listener for the music stream, and each reports whether the system
 * granted the request. Later focus changes arrive in onAudioFocusChange, which turns them into
 * gain or loss calls.
 */
package com.sellenia.wamp.player;

import android.content.Context;
import android.media.AudioManager;

public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    private AudioManager audioManager;
    private MusicFocusable musicFocusable;

    public AudioFocusHelper(Context context, MusicFocusable music) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.musicFocusable = music;
    }

    public boolean requestFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED ==
                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
    }

    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Without a MusicFocusable, every focus change is ignored.
        if (musicFocusable == null) {
            return;
        }

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                musicFocusable.onGainedAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            // Full and transient loss both pass false, so playback may not simply lower its
            // volume; only a loss that allows ducking passes true. Any other code matches no case
            // and does nothing.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                musicFocusable.onLostAudioFocus(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                musicFocusable.onLostAudioFocus(true);
                break;
        }
    }
}
