/*
 * Four kinds of searchable item: artist, album, track and playlist.
 */
package com.sellenia.wamp.enums;

public enum SearchKind {
    ARTIST,
    ALBUM,
    TRACK,
    PLAYLIST;
}
