/*
 * Navigation and outcome callbacks that a login host activity implements.
 */
package com.sellenia.wamp.interfaces;

public interface ILoginFragmentActivity {
    void onShowSignup();

    void onShowLogin();

    void onLoggedIn();

    void onLoginWithToken(String token);

    void onInvalidSubscription();
}
