package com.sellenia.wamp.model.popyoular;

import java.io.Serializable;
import java.util.List;

/**
 * The album a review feed entry is about, as the feed names it, with its ids at partners.
 */
public class Subject implements Serializable {

    private String title;
    private String artist;
    private List<Mapping> mappings;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public List<Mapping> getMappings() {
        return mappings;
    }

    public void setMappings(List<Mapping> mappings) {
        this.mappings = mappings;
    }
}
