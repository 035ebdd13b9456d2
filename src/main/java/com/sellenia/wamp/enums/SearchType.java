/*
 * Search categories with fixed integer ids, resolvable from an id through a map built when the
 * class loads.
 */
package com.sellenia.wamp.enums;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum SearchType {
    ARTIST(0),
    ALBUM(1),
    TRACK(2),
    PLAYLIST(3),
    QUERY(4);

    private int id;

    private static final Map<Integer, SearchType> lookup = new HashMap<>();

    static {
        for (SearchType searchType : EnumSet.allOf(SearchType.class)) {
            lookup.put(searchType.getId(), searchType);
        }
    }

    SearchType(int id) {
        this.id = id;
    }

    /**
     * The int is boxed to an Integer key, so lookup is by value; any id other than 0 to 4 returns
     * null.
     */
    public static SearchType get(int id) {
        return lookup.get(id);
    }

    public int getId() {
        return id;
    }
}
