package com.sellenia.wamp.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One search suggestion: type is "ARTIST", "ALBUM", "PLAYLIST" or "TRACK" and item the suggested
 * item. Filled by Jackson through its getters; unknown properties are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Autocomplete {

    private AutocompleteItem item;
    private String type;

    public AutocompleteItem getItem() {
        return item;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "Autocomplete: { type: [" + type + "], item: (" + item + ") }";
    }
}
