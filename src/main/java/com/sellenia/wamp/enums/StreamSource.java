/*
 * Names where a played stream comes from: online, offline storage or cache.
 */
package com.sellenia.wamp.enums;

public enum StreamSource
{
    ONLINE,
    OFFLINE,
    CACHE,
}
