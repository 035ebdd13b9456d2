/*
 * Lists the states a track can show, covering download progress, queue and playback, with NONE as
 * the absence of any.
 */
package com.sellenia.wamp.enums;

public enum TrackStatus
{
    DOWNLOADING,
    DOWNLOADED_HQ,
    DOWNLOADED_SQ,

    QUEUED,
    PLAYING,
    PAUSED,
    
    NONE
}
