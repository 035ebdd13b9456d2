package com.sellenia.wamp.model;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * A play kept for a later scrobble while offline: what was played, its duration in seconds and
 * when it was played in Unix seconds. id is the row id once stored.
 */
public class ScrobbleTrack {

    private long id;
    private String album;
    private String artist;
    private long duration;
    private String title;
    private long timestamp;

    public ScrobbleTrack(Track track, int timestamp) {
        album = track.getAlbum();
        artist = track.getArtist();
        duration = track.getDuration();
        title = track.getTitle();
        this.timestamp = timestamp;
    }

    public ScrobbleTrack(Cursor c) {
        id = c.getLong(c.getColumnIndex("_id"));
        album = c.getString(c.getColumnIndex("album"));
        artist = c.getString(c.getColumnIndex("artist"));
        duration = c.getLong(c.getColumnIndex("duration"));
        title = c.getString(c.getColumnIndex("title"));
        timestamp = c.getLong(c.getColumnIndex("timestamp"));
    }

    public long getId() {
        return id;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public long getDuration() {
        return duration;
    }

    public String getTitle() {
        return title;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * The row id is left out; the table assigns it.
     */
    public ContentValues writeToContentValues() {
        ContentValues values = new ContentValues();

        values.put("album", album);
        values.put("artist", artist);
        values.put("duration", duration);
        values.put("title", title);
        values.put("timestamp", timestamp);

        return values;
    }

    @Override
    public String toString() {
        return "ScrobbleTrack: { "
                + "id: [" + id + "], "
                + "album: [" + album + "], "
                + "artist: [" + artist + "], "
                + "duration: [" + duration + "], "
                + "title: [" + title + "], "
                + "timestamp: [" + timestamp + "] }";
    }
}
