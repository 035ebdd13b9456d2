/*
 * Lists the streaming rights states, including online or offline permission, not ready, expired
 * and logged out.
 */
package com.sellenia.wamp.enums;

public enum StreamingPrivilege
{
    OK_ONLINE,
    OK_OFFLINE,
    NOT_READY,
    NOT_ALLOWED,
    NOT_AVAILABLE_OFFLINE,
    OFFLINE_EXPIRED,
    LOGGED_OUT
}
