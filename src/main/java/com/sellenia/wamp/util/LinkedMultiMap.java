package com.sellenia.wamp.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Maps each key to a list of values. Keys keep the order in which they were first added, and
 * each list keeps the order of its values.
 */
public class LinkedMultiMap<K, V> {
    private final Map<K, List<V>> map = new LinkedHashMap<K, List<V>>();

    /**
     * Returns null for a key that was never added.
     */
    public List<V> get(K key) {
        return map.get(key);
    }

    public Set<K> keySet() {
        return map.keySet();
    }

    /**
     * Appends value to the key's list, creating the list on first use.
     */
    public void putSingle(K key, V value) {
        List<V> values = map.get(key);
        if (values == null) {
            values = new ArrayList<V>();
            map.put(key, values);
        }
        values.add(value);
    }

    /**
     * The number of keys, not of values.
     */
    public int size() {
        return map.size();
    }
}
