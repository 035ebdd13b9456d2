/*
 * Receives a PlayQueue once it has been retrieved.
 */
package com.sellenia.wamp.interfaces;

import com.sellenia.wamp.model.PlayQueue;

public interface PlayQueueRetrievedListener {
    void onPlayQueueRetrieved(PlayQueue playQueue);
}
