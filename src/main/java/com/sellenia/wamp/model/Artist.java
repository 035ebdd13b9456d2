/*
 * Holds an artist's id, name and picture, filled by Jackson from JSON, from a database Cursor row,
 * or copied from another artist. The JSON keys id and name map to the fields artistId and
 * artistName. Album's artist setter keeps only the id and name of an Artist. Static helpers store
 * single artists or lists in a Bundle as Serializable values.
 */
package com.sellenia.wamp.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Artist implements Serializable {

    // Bundle keys
    public final static String KEY_ARTIST = "artist";
    public final static String KEY_ARTIST_LIST = "artist_list";
    public final static String KEY_ARTIST_ID = "artist_id";

    /**
     * JSON uses "id" and "name", while the database columns are "artistId" and "artistName".
     */
    @JsonProperty("id")
    protected int artistId;
    @JsonProperty("name")
    protected String artistName;
    protected String picture;

    public Artist() {
    }

    // Copy constructor
    public Artist(Artist artist) {
        // A null source leaves all three fields at null or 0.
        if (artist != null) {
            this.artistId = artist.artistId;
            this.artistName = artist.artistName;
            this.picture = artist.picture;
        }
    }

    /**
     * A null cursor gives an empty artist; otherwise all three columns must be present, since
     * getColumnIndex returns -1 for a missing one.
     */
    public Artist(Cursor c) {
        if (c != null) {
            artistId = c.getInt(c.getColumnIndex("artistId"));
            artistName = c.getString(c.getColumnIndex("artistName"));
            picture = c.getString(c.getColumnIndex("picture"));
        }
    }

    public int getArtistId() {
        return artistId;
    }

    public String getArtistName() {
        return artistName;
    }

    public String getPicture() {
        return picture;
    }

    public static Artist fromBundle(Bundle bundle) {
        return bundle == null ? null : (Artist) bundle.getSerializable(KEY_ARTIST);
    }

    public static void toBundle(Bundle bundle, Artist artist) {
        if (bundle != null && artist != null) {
            bundle.putSerializable(KEY_ARTIST, artist);
        }
    }

    public static List<Artist> listFromBundle(Bundle bundle) {
        return bundle == null ? null : (List<Artist>) bundle.getSerializable(KEY_ARTIST_LIST);
    }

    /**
     * The list object itself must be Serializable, as ArrayList is, or this cast throws
     * ClassCastException.
     */
    public static void listToBundle(Bundle bundle, List<Artist> artists) {
        if (bundle != null && artists != null) {
            bundle.putSerializable(KEY_ARTIST_LIST, (Serializable) artists);
        }
    }

    /**
     * Uses the same column names the Cursor constructor reads, so a row written here reads back
     * into the same values.
     */
    public ContentValues writeToContentValues() {
        ContentValues values = new ContentValues();

        values.put("artistId", artistId);
        values.put("artistName", artistName);
        values.put("picture", picture);

        return values;
    }

    @Override
    public String toString() {
        return "Artist: { "
                + "artistId: [" + artistId + "], "
                + "artistName: [" + artistName + "], "
                + "picture: [" + picture + "] }";
    }
}
