/*
 * Receives the search history as a list of SearchHistoryItem entries.
 */
package com.sellenia.wamp.interfaces;

import com.sellenia.wamp.model.SearchHistoryItem;

import java.util.List;

public interface SearchHistoryRetrievedListener {
    void onSearchHistoryRetrieved(List<SearchHistoryItem> searchHistory);
}
