/*
 * Receives a Facebook user id, as a long, once it has been retrieved.
 */
package com.sellenia.wamp.interfaces;

public interface FacebookUidRetrievedListener {
    void onFacebookUidRetrieved(long uid);
}
