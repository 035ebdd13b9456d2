/*
 * Notified after the user session has been updated.
 */
package com.sellenia.wamp.interfaces;

public interface UpdateUserSessionListener {
    public void onUserSessionUpdated();
}
