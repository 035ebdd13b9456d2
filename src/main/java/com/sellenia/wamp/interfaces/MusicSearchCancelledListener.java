/*
 * Notified when a running music search is cancelled.
 */
package com.sellenia.wamp.interfaces;

public interface MusicSearchCancelledListener {
    void onMusicSearchCancelled();
}
