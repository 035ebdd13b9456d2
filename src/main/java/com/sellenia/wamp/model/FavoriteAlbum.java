/*
 * Album marked as a favourite, tagged with the epoch-millisecond time it was added. It is built
 * from a local Album, a database row or a JSON favourite entry. In the JSON, the album fields are
 * nested under "item" and the time under "created", and two private setters flatten both into this
 * object. writeToContentValues produces the row with the favourite flag added.
 */
package com.sellenia.wamp.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FavoriteAlbum extends Album
{
    private long dateAdded;

    public FavoriteAlbum() {
        super();
    }

    /**
     * Stamps the current time, so a favourite made on the device gets its add time here.
     */
    public FavoriteAlbum(Album album) {

        super(album);

        dateAdded = System.currentTimeMillis();
    }

    /**
     * The superclass reads the album columns first; the row must also contain a dateAdded column.
     */
    public FavoriteAlbum(Cursor c)
    {
        super(c);

        dateAdded = c.getLong(c.getColumnIndex("dateAdded"));
    }

    /**
     * Called by the JSON mapper for "created"; a null date keeps the previous value, which is 0 on
     * a fresh object.
     */
    @JsonProperty("created")
    private void setCreated(Date created) {

        if (created != null) {

            dateAdded = created.getTime();
        }
    }

    /**
     * Copies the listed fields of the nested album into this instance; a null item leaves the
     * fields as they were.
     */
    @JsonProperty("item")
    private void setAlbum(Album album) {

        if (album != null) {

            albumId = album.albumId;
            allowStreaming = album.allowStreaming;
            artist = album.artist;
            artistId = album.artistId;
            cover = album.cover;
            duration = album.duration;
            numberOfTracks = album.numberOfTracks;
            numberOfVolumes = album.numberOfVolumes;
            offlineDateAdded = album.offlineDateAdded;
            releaseDate = album.releaseDate;
            revisedCopyright = album.revisedCopyright;
            streamReady = album.streamReady;
            streamStartDate = album.streamStartDate;
            title = album.title;
        }
    }

    public long getDateAdded() {
        return dateAdded;
    }

    /**
     * Adds the favourite flag and the add time on top of the superclass's album values.
     */
    public ContentValues writeToContentValues()
    {
        ContentValues values = super.writeToContentValues();

        values.put("isFavorite", true);
        values.put("dateAdded", dateAdded);

        return values;
    }
}
