/*
 * Artist marked as a favourite with the epoch-millisecond time it was added. It is built from an
 * Artist, a database row or a JSON favourite entry whose artist sits under "item" and whose time
 * sits under "created".
 */
package com.sellenia.wamp.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FavoriteArtist extends Artist
{
    private long dateAdded;

    public FavoriteArtist()
    {
        super();
    }

    /**
     * Stamps the add time with the current clock.
     */
    public FavoriteArtist(Artist artist)
    {
        super(artist);

        dateAdded = System.currentTimeMillis();
    }

    /**
     * Reads dateAdded from the same row after the superclass has read the artist columns.
     */
    public FavoriteArtist(Cursor cursor)
    {
        super(cursor);

        dateAdded = cursor.getLong(cursor.getColumnIndex("dateAdded"));
    }

    /**
     * JSON setter for "created"; a null date leaves dateAdded unchanged.
     */
    @JsonProperty("created")
    private void setCreated(Date created)
    {
        if (created != null)
        {
            dateAdded = created.getTime();
        }
    }

    /**
     * Flattens the nested artist by copying its id, name and picture; a null item is ignored.
     */
    @JsonProperty("item")
    private void setArtist(Artist artist)
    {
        if (artist != null)
        {
            artistId = artist.artistId;
            artistName = artist.artistName;
            picture = artist.picture;
        }
    }

    public long getDateAdded()
    {
        return dateAdded;
    }

    /**
     * Superclass values plus isFavorite set to true and dateAdded.
     */
    public ContentValues writeToContentValues()
    {
        ContentValues values = super.writeToContentValues();

        values.put("isFavorite", true);
        values.put("dateAdded", dateAdded);

        return values;
    }
}
