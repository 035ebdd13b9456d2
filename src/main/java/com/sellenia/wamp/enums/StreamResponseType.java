/*
 * Lists the outcomes that an attempt to get a playback stream can report, from OK to several
 * failure reasons.
 */
package com.sellenia.wamp.enums;

public enum StreamResponseType
{
    OK,
    INVALID_SESSION,
    BAD_NETWORK,
    NO_NETWORK,
    OFFLINE_NOT_AVAILABLE,
    STREAMING_NOT_ALLOWED,
    STREAMING_PRIVILEGES_LOST,
    STREAMING_TRACK_NOT_READY,
    API_ERROR
}
