/*
 * Offline status of a track: downloaded, downloading, paused or queued.
 */
package com.sellenia.wamp.enums;

public enum OfflineTrackState {
    DOWNLOADED,
    DOWNLOADING,
    PAUSED,
    QUEUED;
}
