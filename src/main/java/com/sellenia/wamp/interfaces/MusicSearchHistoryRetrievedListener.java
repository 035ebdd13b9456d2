/*
 * Receives the stored history of music search results as a list.
 */
package com.sellenia.wamp.interfaces;

import com.sellenia.wamp.model.MusicSearchResult;

import java.util.List;

public interface MusicSearchHistoryRetrievedListener {
    void onMusicSearchHistoryRetrieved(List<MusicSearchResult> musicSearchHistory);
}
