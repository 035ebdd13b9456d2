package com.sellenia.wamp.enums;

/**
 * Indicates whether the media should be added next or at the end of the play queue
 */
public enum PlayQueuePosition {
    /**
     * Only two positions; inserting anywhere else in the queue cannot be expressed.
     */
    NEXT,
    LAST;
}
