/*
 * JSON entry for a playlist saved for offline use: the playlist, read from the "item" key, and the
 * date the entry was created.
 */
package com.sellenia.wamp.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OfflinePlaylist implements Serializable
{
    private Date created;
    @JsonProperty("item")
    private Playlist playlist;

    public Date getCreated()
    {
        return created;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    @Override
    public String toString()
    {
        return "OfflinePlaylist: { " +
                "created: [" + created + "], " +
                "playlist: (" + playlist + ") }";
    }
}
