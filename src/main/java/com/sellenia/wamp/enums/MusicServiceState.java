/*
 * Eight lifecycle and playback states for the music service, from INIT to INTERRUPTED_PAUSED.
 */
package com.sellenia.wamp.enums;

public enum MusicServiceState {
    INIT,
    DESTROYED,
    RETRIEVING,
    STOPPED,
    PREPARING,
    PLAYING,
    PAUSED,
    INTERRUPTED_PAUSED;
}
