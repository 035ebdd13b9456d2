/*
 * One row of a table of found tracks, holding the track, album and artist details and the time the
 * track was found. It is built either from a Track, which stamps dateFound with the current time,
 * or from a Cursor row. writeToContentValues turns it back into column values under the same names
 * the cursor constructor reads.
 */
package com.sellenia.wamp.model;

import android.content.ContentValues;
import android.database.Cursor;

public class MusicSearchResult
{
    private int albumId;
    private String albumTitle;
    private boolean allowStreaming;
    private int artistId;
    private String artistName;
    private long dateFound;
    private int duration;
    /**
     * Row _id; only the cursor constructor sets it, so a result made from a Track has id 0.
     */
    private int id;
    private boolean streamReady;
    private long streamStartDate;
    private int trackId;
    private String trackTitle;

    public MusicSearchResult(Track track)
    {
        // A null track yields an object with default values: ids 0, strings null, dateFound 0.
        if (track != null)
        {
            albumId = track.getAlbumId();
            albumTitle = track.getAlbum();
            allowStreaming = track.isAllowStreaming();
            artistId = track.getArtistId();
            artistName = track.getArtist();
            // dateFound is the time this object was created, not a value taken from the track.
            dateFound = System.currentTimeMillis();
            duration = track.getDuration();
            streamReady = track.isStreamReady();
            streamStartDate = track.getStreamStartDate();
            trackId = track.getTrackId();
            trackTitle = track.getTitle();
        }
    }

    public MusicSearchResult(Cursor cursor)
    {
        id = cursor.getInt(cursor.getColumnIndex("_id"));
        albumId = cursor.getInt(cursor.getColumnIndex("albumId"));
        albumTitle = cursor.getString(cursor.getColumnIndex("albumTitle"));
        // Booleans are stored as integers, and only 1 counts as true.
        allowStreaming = cursor.getInt(cursor.getColumnIndex("allowStreaming")) == 1;
        artistId = cursor.getInt(cursor.getColumnIndex("artistId"));
        artistName = cursor.getString(cursor.getColumnIndex("artistName"));
        dateFound = cursor.getLong(cursor.getColumnIndex("dateFound"));
        duration = cursor.getInt(cursor.getColumnIndex("duration"));
        streamReady = cursor.getInt(cursor.getColumnIndex("streamReady")) == 1;
        streamStartDate = cursor.getLong(cursor.getColumnIndex("streamStartDate"));
        trackId = cursor.getInt(cursor.getColumnIndex("trackId"));
        trackTitle = cursor.getString(cursor.getColumnIndex("trackTitle"));
    }

    public int getAlbumId()
    {
        return albumId;
    }

    public int getArtistId()
    {
        return artistId;
    }

    public long getDateFound()
    {
        return dateFound;
    }

    public int getDuration()
    {
        return duration;
    }

    public int getId()
    {
        return id;
    }

    public boolean isAllowStreaming()
    {
        return allowStreaming;
    }

    public boolean isStreamReady()
    {
        return streamReady;
    }

    public long getStreamStartDate()
    {
        return streamStartDate;
    }

    public int getTrackId()
    {
        return trackId;
    }

    public String getTrackTitle()
    {
        return trackTitle;
    }

    public String getAlbumTitle()
    {
        return albumTitle;
    }

    public String getArtistName()
    {
        return artistName;
    }

    /**
     * Joins artist and album with " - ", giving for example "Artist - Album"; a null part prints
     * as "null".
     */
    public String getArtistAndAlbum()
    {
        return artistName + " - " + albumTitle;
    }

    /**
     * Every field except id is written, so the row's _id is not set from this object.
     */
    public ContentValues writeToContentValues()
    {
        ContentValues values = new ContentValues();

        values.put("albumId", albumId);
        values.put("albumTitle", albumTitle);
        values.put("allowStreaming", allowStreaming);
        values.put("artistId", artistId);
        values.put("artistName", artistName);
        values.put("dateFound", dateFound);
        values.put("duration", duration);
        values.put("streamReady", streamReady);
        values.put("streamStartDate", streamStartDate);
        values.put("trackId", trackId);
        values.put("trackTitle", trackTitle);

        return values;
    }
}
