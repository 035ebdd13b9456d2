/*
 * Record of one offline play, holding the sound quality, play date, delivered duration and track
 * id; it is stored in a local table and serialized to JSON. Field names differ from column names:
 * soundQuality maps to audioEncoding, playDate to datePlayed and deliveredDuration to duration.
 */
package com.sellenia.wamp.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OfflinePlay implements Serializable {

    /**
     * Private fields are annotated so the JSON mapper includes them; only trackId has a getter.
     */
    @JsonProperty
    private String soundQuality;
    @JsonProperty
    private Date playDate;
    @JsonProperty
    private double deliveredDuration;
    @JsonProperty
    private int trackId;

    public int getTrackId() {
        return trackId;
    }

    public OfflinePlay(String soundQuality, Date playDate, double deliveredDuration, int trackId) {

        this.soundQuality = soundQuality;
        this.playDate = playDate;
        this.deliveredDuration = deliveredDuration;
        this.trackId = trackId;
    }

    public OfflinePlay(Cursor c) {

        soundQuality = c.getString(c.getColumnIndex("audioEncoding"));
        // datePlayed holds epoch milliseconds.
        playDate = new Date(c.getLong(c.getColumnIndex("datePlayed")));
        deliveredDuration = c.getDouble(c.getColumnIndex("duration"));
        trackId = c.getInt(c.getColumnIndex("trackId"));
    }

    /**
     * playDate must be non-null; it is stored as epoch milliseconds.
     */
    public ContentValues writeToContentValues() {

        ContentValues values = new ContentValues();

        values.put("audioEncoding", soundQuality);
        values.put("datePlayed", playDate.getTime());
        values.put("duration", deliveredDuration);
        values.put("trackId", trackId);

        return values;
    }
}
