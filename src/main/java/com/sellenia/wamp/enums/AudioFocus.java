package com.sellenia.wamp.enums;

/**
 * Indicates whether the audio focus is currently held by the application.
 */
public enum AudioFocus {
    /**
     * Only FOCUSED holds focus; the other two differ in whether ducking is allowed.
     */
    NO_FOCUS_NO_DUCK,
    NO_FOCUS_CAN_DUCK,
    FOCUSED
}
