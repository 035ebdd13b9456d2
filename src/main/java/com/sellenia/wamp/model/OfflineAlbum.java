/*
 * JSON entry for an album saved for offline use: the album, read from the "item" key, and the date
 * the entry was created.
 */
package com.sellenia.wamp.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OfflineAlbum implements Serializable
{
    private Date created;
    @JsonProperty("item")
    private Album album;

    public Date getCreated()
    {
        return created;
    }

    public Album getAlbum()
    {
        return album;
    }

    @Override
    public String toString()
    {
        return "OfflineAlbum: { " +
                "created: [" + created + "], " +
                "album: (" + album + ") }";
    }
}
