/*
 * Playlist marked as a favourite, carrying the epoch-millisecond time it was added. It can be made
 * from a Playlist, from a database row, or by the JSON mapper from a favourite entry whose
 * playlist sits under "item" and whose time sits under "created". writeToContentValues adds the
 * favourite flag and the time to the playlist's row values.
 */
package com.sellenia.wamp.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FavoritePlaylist extends Playlist {

    private long dateAdded;

    public FavoritePlaylist() {
        super();
    }

    /**
     * The add time is the moment this copy is made.
     */
    public FavoritePlaylist(Playlist playlist) {

        super(playlist);

        dateAdded = System.currentTimeMillis();
    }

    /**
     * The superclass reads the playlist columns first; this adds dateAdded from the same row.
     */
    public FavoritePlaylist(Cursor c) {

        super(c);

        dateAdded = c.getLong(c.getColumnIndex("dateAdded"));
    }

    /**
     * Mapper setter for "created", converted to epoch milliseconds; null leaves dateAdded as it
     * was.
     */
    @JsonProperty("created")
    private void setCreated(Date created) {

        if (created != null) {

            dateAdded = created.getTime();
        }
    }

    /**
     * Copies the nested playlist's fields onto this object; a null item changes nothing.
     */
    @JsonProperty("item")
    private void setPlaylist(Playlist playlist) {

        if (playlist != null) {

            count = playlist.count;
            createdByNickName = playlist.createdByNickName;
            desc = playlist.desc;
            duration = playlist.duration;
            id = playlist.id;
            image = playlist.image;
            lastUpdated = playlist.lastUpdated;
            offlineDateAdded = playlist.offlineDateAdded;
            playlistName = playlist.playlistName;
            profileId = playlist.profileId;
            registeredDate = playlist.registeredDate;
            type = playlist.type;
            uuid = playlist.uuid;
        }
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public ContentValues writeToContentValues() {

        ContentValues values = super.writeToContentValues();

        values.put("isFavorite", true);
        values.put("dateAdded", dateAdded);

        return values;
    }
}
