/*
 * Holds one album's metadata, filled in one of three ways: by Jackson from JSON, from a database
 * Cursor row, or copied from another album. Jackson fills the fields directly, except for the
 * nested artist object and the two dates, which go through the private setters.
 * writeToContentValues writes the same column names that the Cursor constructor reads, so a stored
 * row reads back into matching field values. The static Bundle helpers pass single albums or lists
 * between components as Serializable values under KEY_ALBUM and KEY_ALBUM_LIST.
 */
package com.sellenia.wamp.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * JSON keys with no matching property are skipped instead of making deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Album implements Serializable {

    // Bundle keys
    public final static String KEY_ALBUM = "album";
    /**
     * Single albums and album lists use separate keys, so one Bundle can carry both without either
     * overwriting the other.
     */
    public final static String KEY_ALBUM_FILTER = "album_filter";
    public final static String KEY_ALBUM_LIST = "album_list";

    // Filter strings
    public final static String FILTER_ALBUMS = "ALBUMS";
    public final static String FILTER_COMPILATIONS = "COMPILATIONS";
    public final static String FILTER_EPS_AND_SINGLES = "EPSANDSINGLES";

    /**
     * The JSON key is "id", while the database column read by the Cursor constructor and written
     * by writeToContentValues is "albumId".
     */
    @JsonProperty("id")
    protected int albumId;
    protected boolean allowStreaming;
    protected String artist;
    protected int artistId;
    protected String cover;
    protected int duration;
    protected int numberOfTracks;
    protected int numberOfVolumes;
    /**
     * No JSON mapping sets this value directly; it comes from a database row or from
     * setOfflineDateAdded.
     */
    protected long offlineDateAdded;
    protected long releaseDate;
    @JsonProperty("copyright")
    protected String revisedCopyright;
    protected boolean streamReady;
    protected long streamStartDate;
    protected String title;

    public Album() {
    }

    // Copy constructor
    public Album(Album album) {
        // A null source leaves every field at its default: 0, false or null.
        if (album != null) {
            this.albumId = album.albumId;
            this.allowStreaming = album.allowStreaming;
            this.artist = album.artist;
            this.artistId = album.artistId;
            this.cover = album.cover;
            this.duration = album.duration;
            this.numberOfTracks = album.numberOfTracks;
            this.numberOfVolumes = album.numberOfVolumes;
            this.offlineDateAdded = album.offlineDateAdded;
            this.releaseDate = album.releaseDate;
            this.revisedCopyright = album.revisedCopyright;
            this.streamReady = album.streamReady;
            this.streamStartDate = album.streamStartDate;
            this.title = album.title;
        }
    }

    // Cursor constructor
    public Album(Cursor c) {
        // A null cursor gives an all-default album; otherwise the cursor must sit on a row that
        // has every column named below, because getColumnIndex returns -1 for a missing column.
        if (c != null) {

            albumId = c.getInt(c.getColumnIndex("albumId"));
            // Booleans are stored as integers, and only the value 1 reads as true; 0 or any other
            // number reads as false.
            allowStreaming = c.getInt(c.getColumnIndex("allowStreaming")) == 1;
            artist = c.getString(c.getColumnIndex("artist"));
            artistId = c.getInt(c.getColumnIndex("artistId"));
            cover = c.getString(c.getColumnIndex("cover"));
            duration = c.getInt(c.getColumnIndex("duration"));
            numberOfTracks = c.getInt(c.getColumnIndex("numberOfTracks"));
            numberOfVolumes = c.getInt(c.getColumnIndex("numberOfVolumes"));
            offlineDateAdded = c.getLong(c.getColumnIndex("offlineDateAdded"));
            releaseDate = c.getLong(c.getColumnIndex("releaseDate"));
            revisedCopyright = c.getString(c.getColumnIndex("revisedCopyright"));
            streamReady = c.getInt(c.getColumnIndex("streamReady")) == 1;
            streamStartDate = c.getLong(c.getColumnIndex("streamStartDate"));
            title = c.getString(c.getColumnIndex("title"));
        }
    }

    /**
     * Jackson routes the nested "artist" object here, and only its id and name are kept. A null
     * artist leaves both artistId and artist unchanged.
     */
    @JsonProperty("artist")
    private void setArtist(Artist artist) {
        if (artist != null) {
            this.artistId = artist.getArtistId();
            this.artist = artist.getArtistName();
        }
    }

    /**
     * Stores the parsed Date as epoch milliseconds; a Date one second after the epoch becomes
     * 1000. A null date leaves the field at its previous value, 0 on a fresh object.
     */
    @JsonProperty("releaseDate")
    private void setReleaseDate(Date date) {
        if (date != null) {
            this.releaseDate = date.getTime();
        }
    }

    /**
     * Same conversion as setReleaseDate: a Date becomes epoch milliseconds, and null changes
     * nothing.
     */
    @JsonProperty("streamStartDate")
    private void setStreamStartDate(Date date) {
        if (date != null) {
            this.streamStartDate = date.getTime();
        }
    }

    public int getAlbumId() {
        return albumId;
    }

    public boolean isAllowStreaming() {
        return allowStreaming;
    }

    public String getArtist() {
        return artist;
    }

    public int getArtistId() {
        return artistId;
    }

    public String getCover() {
        return cover;
    }

    public int getDuration() {
        return duration;
    }

    public int getNumberOfTracks() {
        return numberOfTracks;
    }

    public int getNumberOfVolumes() {
        return numberOfVolumes;
    }

    public long getOfflineDateAdded() {
        return offlineDateAdded;
    }

    /**
     * This is the only public setter, so offlineDateAdded is the only field callers can change
     * after construction.
     */
    public void setOfflineDateAdded(long offlineDateAdded) {
        this.offlineDateAdded = offlineDateAdded;
    }

    public long getReleaseDate() {
        return releaseDate;
    }

    public String getRevisedCopyright() {
        return revisedCopyright;
    }

    public boolean isStreamReady() {
        return streamReady;
    }

    public long getStreamStartDate() {
        return streamStartDate;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns null when the bundle is null or holds nothing under KEY_ALBUM.
     */
    public static Album fromBundle(Bundle bundle) {
        return bundle == null ? null : (Album) bundle.getSerializable(KEY_ALBUM);
    }

    /**
     * A null bundle or a null album is ignored without any error.
     */
    public static void toBundle(Bundle bundle, Album album) {
        if (bundle != null && album != null) {
            bundle.putSerializable(KEY_ALBUM, album);
        }
    }

    public static List<Album> listFromBundle(Bundle bundle) {
        return bundle == null ? null : (List<Album>) bundle.getSerializable(KEY_ALBUM_LIST);
    }

    /**
     * The cast requires the list object itself to be Serializable, as ArrayList is; any other list
     * throws ClassCastException here.
     */
    public static void listToBundle(Bundle bundle, List<Album> albums) {
        if (bundle != null && albums != null) {
            bundle.putSerializable(KEY_ALBUM_LIST, (Serializable) albums);
        }
    }

    /**
     * Each key matches a column the Cursor constructor reads, and the booleans go in as Boolean
     * values, which SQLite stores as 1 or 0, matching the == 1 checks on reading.
     */
    public ContentValues writeToContentValues() {
        ContentValues values = new ContentValues();

        values.put("albumId", albumId);
        values.put("allowStreaming", allowStreaming);
        values.put("artist", artist);
        values.put("artistId", artistId);
        values.put("cover", cover);
        values.put("duration", duration);
        values.put("numberOfTracks", numberOfTracks);
        values.put("numberOfVolumes", numberOfVolumes);
        values.put("offlineDateAdded", offlineDateAdded);
        values.put("releaseDate", releaseDate);
        values.put("revisedCopyright", revisedCopyright);
        values.put("streamReady", streamReady);
        values.put("streamStartDate", streamStartDate);
        values.put("title", title);

        return values;
    }

    @Override
    public String toString() {
        return "Album: { "
                + "albumId: [" + albumId + "], "
                + "allowStreaming: [" + allowStreaming + "], "
                + "artist: [" + artist + "], "
                + "artistId: [" + artistId + "], "
                + "cover: [" + cover + "], "
                + "duration: [" + duration + "], "
                + "numberOfTracks: [" + numberOfTracks + "], "
                + "numberOfVolumes: [" + numberOfVolumes + "], "
                + "offlineDateAdded: [" + offlineDateAdded + "], "
                + "releaseDate: [" + releaseDate + "], "
                + "revisedCopyright: [" + revisedCopyright + "], "
                + "streamReady: [" + streamReady + "], "
                + "streamStartDate: [" + streamStartDate + "], "
                + "title: [" + title + "] }";
    }


}
