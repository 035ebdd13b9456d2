/*
 * Site names resolved from strings, with UNKNOWN as the fallback for anything that does not
 * exactly match a constant name.
 */
package com.sellenia.wamp.enums;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public enum SiteName {
    STORE,
    TWITTER,
    UNKNOWN;

    private static final Map<String, SiteName> LOOKUP = new HashMap<>();

    static {
        for (SiteName siteName : EnumSet.allOf(SiteName.class)) {
            LOOKUP.put(siteName.name(), siteName);
        }
    }

    /**
     * Case-sensitive on constant names: "TWITTER" gives TWITTER, while "twitter" or null give
     * UNKNOWN, so this never returns null.
     */
    public static SiteName get(String name) {
        SiteName value = LOOKUP.get(name);
        if (value == null) {
            value = SiteName.UNKNOWN;
        }
        return value;
    }
}
