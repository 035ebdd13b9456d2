/*
 * Reports a newly created playlist, or that creating one was cancelled.
 */
package com.sellenia.wamp.interfaces;

import com.sellenia.wamp.model.Playlist;

public interface CreateNewPlaylistListener {
    void onNewPlaylistCreated(Playlist playlist);

    void onNewPlaylistCanceled();
}
