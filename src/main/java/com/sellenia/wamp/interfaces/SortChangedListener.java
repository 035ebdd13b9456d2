/*
 * Notified when the sort order changes; the new order is not passed.
 */
package com.sellenia.wamp.interfaces;

public interface SortChangedListener {
    void onSortChanged();
}
