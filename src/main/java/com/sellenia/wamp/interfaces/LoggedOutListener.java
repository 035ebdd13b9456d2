/*
 * Notified after the user has been logged out.
 */
package com.sellenia.wamp.interfaces;

public interface LoggedOutListener {
    public void onLoggedOut();
}
