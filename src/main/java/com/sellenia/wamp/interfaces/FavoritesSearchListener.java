/*
 * Receives the SearchResult of a search within favorites when it finishes.
 */
package com.sellenia.wamp.interfaces;

import com.sellenia.wamp.model.SearchResult;

public interface FavoritesSearchListener {
    void onFavoritesSearchFinished(SearchResult searchResult);
}
