/*
 * Four states, INIT, DOWNLOADING, PAUSED and STOPPED, for the download service.
 */
package com.sellenia.wamp.enums;

public enum DownloadServiceState {
    INIT,
    DOWNLOADING,
    PAUSED,
    STOPPED;
}
