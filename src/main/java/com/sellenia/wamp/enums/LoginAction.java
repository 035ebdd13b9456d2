/*
 * Seven ways a login can be started, plus a string constant KEY_LOGIN_ACTION for use as a key.
 */
package com.sellenia.wamp.enums;

public enum LoginAction {

    STANDARD,
    WIDGET,
    DATA_SCHEME,
    INVALID_SESSION,
    OFFLINE_EXPIRED,
    LOGIN_FROM_INTENT,
    LOGIN_FROM_INTENT_WITH_TOKEN;

    public static final String KEY_LOGIN_ACTION = "login_action";

}
