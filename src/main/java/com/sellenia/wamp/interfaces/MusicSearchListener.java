/*
 * Combines the cancel, fingerprint and microphone-recording callbacks with one that delivers a
 * MusicSearchResult.
 */
package com.sellenia.wamp.interfaces;

import com.sellenia.wamp.model.MusicSearchResult;

public interface MusicSearchListener extends MusicSearchCancelledListener, FingerprintResultReadyListener,
        RecordFromMicFinishedListener {
    void onMusicSearchResultRetrieved(MusicSearchResult musicSearchResult);
}
