/*
 * Notified when offline content has been deleted.
 */
package com.sellenia.wamp.interfaces;

public interface OfflineContentDeletedListener {
    void onDeleteOfflineContent();
}
