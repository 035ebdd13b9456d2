/*
 * Reports whether a music search finished successfully.
 */
package com.sellenia.wamp.interfaces;

public interface MusicSearchFinishedListener {
    void onMusicSearchFinished(boolean success);
}
