/*
 * Receives the query text when the user runs a search.
 */
package com.sellenia.wamp.interfaces;

public interface OnSearchListener {
    void onSearch(String query);
}
