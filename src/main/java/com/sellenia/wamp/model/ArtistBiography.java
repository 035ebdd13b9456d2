/*
 * Deserialized by Jackson from the JSON keys "text" and "source", ignoring any others; there are
 * no setters, so Jackson writes the private fields directly.
 */
package com.sellenia.wamp.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ArtistBiography implements Serializable {

    @JsonProperty("text")
    private String biography;

    @JsonProperty("source")
    private String sourceName;

    public String getBiography() {
        return biography;
    }

    public String getSourceName() {
        return sourceName;
    }
}
