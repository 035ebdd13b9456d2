/*
 * Three repeat settings for playback: none, all, or a single item.
 */
package com.sellenia.wamp.enums;

public enum RepeatMode {
    NONE,
    ALL,
    SINGLE;
}
