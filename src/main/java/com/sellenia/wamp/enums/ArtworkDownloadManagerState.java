/*
 * Three states, INIT, DOWNLOADING and STOPPED, for tracking the artwork download manager.
 */
package com.sellenia.wamp.enums;

public enum ArtworkDownloadManagerState {
    INIT,
    DOWNLOADING,
    STOPPED;
}
