/*
 * Receives offline tracks, either those retrieved from the queue or those just added.
 */
package com.sellenia.wamp.interfaces;

import com.sellenia.wamp.model.OfflineTrack;

import java.util.List;

public interface OfflineTracksRetrievedListener {
    void onQueuedOfflineTracksRetrieved(List<OfflineTrack> offlineTracks);

    void onOfflineTracksAdded(List<OfflineTrack> offlineTracks);
}
