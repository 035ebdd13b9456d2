/*
 * Callback interface with one method, called once a Facebook logout has finished.
 */
package com.sellenia.wamp.facebook;

public interface FacebookLogoutListener
{
    void onLoggedOut();
}
