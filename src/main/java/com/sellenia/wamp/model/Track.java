/*
 * Holds one track's metadata and moves it between four forms: JSON read by Jackson, a database row
 * read from a Cursor or written as ContentValues, an Android Bundle entry through Java
 * serialization, and a copy of another Track. In the JSON, album and artist arrive as nested
 * objects, and the private annotated setters flatten them into plain fields. The JSON date is
 * turned into epoch milliseconds. The Cursor constructor and writeToContentValues use the same
 * column names, so a row written by one can be read back by the other. Unknown JSON properties are
 * ignored.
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

@JsonIgnoreProperties(ignoreUnknown = true)
public class Track implements Serializable {

    protected String album;
    protected String albumCover;
    protected int albumId;
    protected boolean allowStreaming;
    protected String artist;
    protected int artistId;
    protected int duration;
    protected boolean streamReady;
    /**
     * Epoch milliseconds, set from the JSON date by setStreamStartDate; stays 0 when the JSON has
     * no date.
     */
    protected long streamStartDate;
    protected String title;

    /**
     * The JSON key is "id", while the database column and ContentValues key is "trackId".
     */
    @JsonProperty("id")
    protected int trackId;

    protected int trackNumber;
    protected String version;
    protected int volumeNumber;

    public Track() {

    }

    /**
     * A null source leaves every field at its default of null, 0 or false; otherwise each field is
     * copied one by one.
     */
    public Track(Track track) {
        if (track == null) return;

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

    /**
     * The cursor must already be positioned on a row and must contain every column named below,
     * since getColumnIndex returns -1 for a missing one. Booleans are stored as integers, and only
     * the value 1 reads as true.
     */
    public Track(Cursor cursor) {
        if (cursor == null) return;

        album = cursor.getString(cursor.getColumnIndex("album"));
        albumCover = cursor.getString(cursor.getColumnIndex("albumCover"));
        albumId = cursor.getInt(cursor.getColumnIndex("albumId"));
        allowStreaming = cursor.getInt(cursor.getColumnIndex("allowStreaming")) == 1;
        artist = cursor.getString(cursor.getColumnIndex("artist"));
        artistId = cursor.getInt(cursor.getColumnIndex("artistId"));
        duration = cursor.getInt(cursor.getColumnIndex("duration"));
        streamReady = cursor.getInt(cursor.getColumnIndex("streamReady")) == 1;
        streamStartDate = cursor.getLong(cursor.getColumnIndex("streamStartDate"));
        title = cursor.getString(cursor.getColumnIndex("title"));
        trackId = cursor.getInt(cursor.getColumnIndex("trackId"));
        trackNumber = cursor.getInt(cursor.getColumnIndex("trackNumber"));
        version = cursor.getString(cursor.getColumnIndex("version"));
        volumeNumber = cursor.getInt(cursor.getColumnIndex("volumeNumber"));
    }

    /**
     * Jackson calls this for the nested "album" object and keeps only its title, cover and id; a
     * null album leaves all three fields unchanged.
     */
    @JsonProperty("album")
    private void setAlbum(Album album) {
        if (album == null) return;

        this.album = album.getTitle();
        this.albumCover = album.getCover();
        this.albumId = album.getAlbumId();
    }

    /**
     * Flattens the nested "artist" object into its id and name; a null artist leaves both fields
     * unchanged.
     */
    @JsonProperty("artist")
    private void setArtist(Artist artist) {
        if (artist == null) return;

        artistId = artist.getArtistId();
        this.artist = artist.getArtistName();
    }

    /**
     * Converting to a long here means Bundle, ContentValues and the Cursor constructor all carry
     * the same epoch-millisecond value.
     */
    @JsonProperty("streamStartDate")
    private void setStreamStartDate(Date date) {
        if (date == null) return;

        streamStartDate = date.getTime();
    }

    public String getAlbum() {
        return album;
    }

    public String getAlbumCover() {
        return albumCover;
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

    /**
     * Plain concatenation, so a null part prints as "null", for example "null - Blue".
     */
    public String getArtistAndAlbum() {
        return artist + " - " + album;
    }

    public int getArtistId() {
        return artistId;
    }

    public int getDuration() {
        return duration;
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

    public String getTitleAndVersion() {
        // Appends the version only when both values are set, the version is non-empty and it
        // differs from the title ignoring case. With title "Song" and version "Live" the result is
        // "Song - Live"; with version "SONG" it is just "Song"; a null title returns null.
        if (version != null && title != null && !version.equals("") && !version.toUpperCase().equals(title.toUpperCase())) {
            return title + " - " + version;
        } else {
            return title;
        }
    }

    public int getTrackId() {
        return trackId;
    }

    public int getTrackNumber() {
        return trackNumber;
    }

    public String getVersion() {
        return version;
    }

    public int getVolumeNumber() {
        return volumeNumber;
    }

    public static final String KEY_TRACK = "track";

    public static Track fromBundle(Bundle bundle) {
        // Returns null when the bundle is null or holds nothing under KEY_TRACK; a value of
        // another type under that key fails the cast.
        return bundle == null ? null : (Track) bundle.getSerializable(KEY_TRACK);
    }

    public static void toBundle(Bundle bundle, Track track) {
        if (bundle == null || track == null) {
            return;
        }

        bundle.putSerializable(KEY_TRACK, track);
    }

    public static final String KEY_TRACK_LIST = "track_list";

    @SuppressWarnings("unchecked")
    public static List<Track> listFromBundle(Bundle bundle) {
        // The cast is unchecked, so a list holding other element types fails only when its
        // elements are used.
        return bundle == null ? null : (List<Track>) bundle.getSerializable(KEY_TRACK_LIST);
    }

    public static void listToBundle(Bundle bundle, List<Track> trackList) {
        if (bundle == null || trackList == null) {
            return;
        }

        // The list must itself be Serializable, such as an ArrayList, or this cast throws
        // ClassCastException.
        bundle.putSerializable(KEY_TRACK_LIST, (Serializable) trackList);
    }

    /**
     * Uses the same column names that the Cursor constructor reads, so a stored row round-trips
     * into an equal Track.
     */
    public ContentValues writeToContentValues() {
        ContentValues contentValues = new ContentValues();

        contentValues.put("album", album);
        contentValues.put("albumCover", albumCover);
        contentValues.put("albumId", albumId);
        contentValues.put("allowStreaming", allowStreaming);
        contentValues.put("artist", artist);
        contentValues.put("artistId", artistId);
        contentValues.put("duration", duration);
        contentValues.put("streamReady", streamReady);
        contentValues.put("streamStartDate", streamStartDate);
        contentValues.put("title", title);
        contentValues.put("trackId", trackId);
        contentValues.put("trackNumber", trackNumber);
        contentValues.put("version", version);
        contentValues.put("volumeNumber", volumeNumber);

        return contentValues;
    }

    @Override
    public String toString() {
        return "Track: { album: [" + album + "], " +
                "albumCover: [" + albumCover + "], " +
                "albumId: [" + albumId + "], " +
                "allowStreaming: [" + allowStreaming + "], " +
                "artist: [" + artist + "], " +
                "artistId: [" + artistId + "], " +
                "duration: [" + duration + "], " +
                "streamReady: [" + streamReady + "], " +
                "streamStartDate: [" + streamStartDate + "], " +
                "title: [" + title + "], " +
                "trackId: [" + trackId + "], " +
                "trackNumber: [" + trackNumber + "], " +
                "version: [" + version + "], " +
                "volumeNumber: [" + volumeNumber + "] }";
    }
}
