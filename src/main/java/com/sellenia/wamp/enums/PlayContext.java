package com.sellenia.wamp.enums;

/**
 * Indicates the 'play request' context.
 */
public enum PlayContext {
    /**
     * Names the source of the play request; it carries no id itself.
     */
    ALBUM,
    ARTIST,
    PLAYLIST;
}
