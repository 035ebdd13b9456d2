/*
 * Callbacks from adding tracks to a playlist: tracks added with a status, or a request for a new
 * playlist with a title.
 */
package com.sellenia.wamp.interfaces;

import com.sellenia.wamp.model.Playlist;

public interface AddToPlaylistListener {
    void onTracksAdded(boolean status, Playlist playlist);

    void onCreateNewPlaylist(String title);
}
