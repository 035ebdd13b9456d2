package com.sellenia.wamp.model.popyoular;

import java.io.Serializable;

/**
 * The publication a review comes from: uri is its host, such as "vg.no", and name the name shown.
 * Serializable because a Serializable Review holds it.
 */
public class ReviewSource implements Serializable {

    private String uri;
    private String name;

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
