/*
 * Holds one autocomplete result, which may carry an album, an artist, or plain id, name, title and
 * uuid strings; Jackson creates it from JSON and skips unknown keys.
 */
package com.sellenia.wamp.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AutocompleteItem {

    private Album album;
    private Artist artist;
    private String id;
    private String name;
    private String title;
    private String uuid;

    /**
     * Private, so instances come only from reflection-based creation such as Jackson's.
     */
    private AutocompleteItem() {
    }

    public Album getAlbum() {
        return album;
    }

    public Artist getArtist() {
        return artist;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getUuid() {
        return uuid;
    }
}
