/*
 * Callbacks for losing audio focus, with whether ducking is allowed, and for regaining it.
 */
package com.sellenia.wamp.player;

public interface MusicFocusable {
    void onLostAudioFocus(boolean canDuck);

    void onGainedAudioFocus();
}
