package com.sellenia.wamp.enums;

/**
 * Indicates download results
 */
public enum DownloadResponse {
    /**
     * PAUSED and STOPPED share names with DownloadServiceState but belong to a separate type.
     */
    PAUSED,
    STOPPED,
    OK,
    NO_AVAILABLE_SPACE;
}
