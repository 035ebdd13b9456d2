/*
 * Receives a Facebook user's name once it has been retrieved.
 */
package com.sellenia.wamp.interfaces;

public interface FacebookNameRetrievedListener {
    void onFacebookNameRetrieved(String name);
}
