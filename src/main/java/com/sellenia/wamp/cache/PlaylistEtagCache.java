/*
 * Process-wide static map of string keys to string values; get returns null for keys never put.
 */
package com.sellenia.wamp.cache;

import java.util.HashMap;

public class PlaylistEtagCache {
    private static HashMap<String, String> sCache = new HashMap<>();

    public static String get(String key) {
        return sCache.get(key);
    }

    public static void put(String key, String value) {
        sCache.put(key, value);
    }
}
