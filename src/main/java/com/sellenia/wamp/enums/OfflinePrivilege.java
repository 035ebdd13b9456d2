package com.sellenia.wamp.enums;

/**
 * Indicates whether the access to download is allowed
 */
public enum OfflinePrivilege {
    /**
     * OK alone permits a download; each other value names a reason it is refused.
     */
    OK,
    NOT_READY,
    NOT_ALLOWED,
    NOT_ALLOWED_ON_3G,
    NOT_AUTHORIZED,
    NO_SD_CARD;
}
