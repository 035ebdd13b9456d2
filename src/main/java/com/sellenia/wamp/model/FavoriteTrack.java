/*
 * Track marked as a favourite together with the epoch-millisecond time it was added. A favourite
 * made locally stamps the current time, and one read from the database takes dateAdded from its
 * row. One from JSON takes the time from "created", while a private setter copies in the track
 * fields found under "item".
 */
package com.sellenia.wamp.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FavoriteTrack extends Track {

    private long dateAdded;

    public FavoriteTrack() {
        super();
    }

    /**
     * Copies the track and stamps the current time as the add time.
     */
    public FavoriteTrack(Track track) {

        super(track);

        dateAdded = System.currentTimeMillis();
    }

    /**
     * Expects the row to include a dateAdded column alongside the track columns.
     */
    public FavoriteTrack(Cursor c) {

        super(c);

        dateAdded = c.getLong(c.getColumnIndex("dateAdded"));
    }

    /**
     * A null "created" leaves dateAdded unchanged.
     */
    @JsonProperty("created")
    private void setCreated(Date created) {

        if (created != null) {

            dateAdded = created.getTime();
        }
    }

    /**
     * Flattens the nested "item" track into this object field by field; null is ignored.
     */
    @JsonProperty("item")
    private void setTrack(Track track) {

        if (track != null) {

            album = track.album;
            albumCover = track.albumCover;
            albumId = track.albumId;
            allowStreaming = track.allowStreaming;
            artist = track.artist;
            artistId = track.artistId;
            duration = track.duration;
            streamReady = track.streamReady;
            streamStartDate = track.streamStartDate;
            title = track.title;
            trackId = track.trackId;
            trackNumber = track.trackNumber;
            version = track.version;
            volumeNumber = track.volumeNumber;
        }
    }

    public long getDateAdded() {
        return dateAdded;
    }

    /**
     * Superclass row values plus isFavorite set to true and dateAdded.
     */
    public ContentValues writeToContentValues() {

        ContentValues values = super.writeToContentValues();

        values.put("isFavorite", true);
        values.put("dateAdded", dateAdded);

        return values;
    }
}
