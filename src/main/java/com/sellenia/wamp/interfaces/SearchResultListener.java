/*
 * Receives the SearchResult of a search once it has been retrieved.
 */
package com.sellenia.wamp.interfaces;

import com.sellenia.wamp.model.SearchResult;

public interface SearchResultListener {
    void onSearchResultRetrieved(SearchResult searchResult);
}
