/*
 * Notified after the search history has been cleared.
 */
package com.sellenia.wamp.interfaces;

public interface SearchHistoryClearedListener {
    void onSearchHistoryCleared();
}
