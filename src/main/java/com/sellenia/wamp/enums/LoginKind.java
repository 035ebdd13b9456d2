package com.sellenia.wamp.enums;

/**
 * Indicates how the login is performed
 */
public enum LoginKind {

    /**
     * Every constant except SHOW_LOGIN names an automatic login path.
     */
    SHOW_LOGIN,
    AUTO_LOGIN_FACEBOOK,
    AUTO_LOGIN_SPID,
    AUTO_LOGIN_TOKEN,
    AUTO_LOGIN_TWITTER,
    AUTO_LOGIN_USERNAME,
    AUTO_LOGIN_INTENT,
    AUTO_LOGIN_INTENT_TOKEN;
}
