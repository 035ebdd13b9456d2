/*
 * Holds an album review's text and source name. Jackson fills it from the JSON keys "text" and
 * "source", and it is read from or written to a database row with the columns review and
 * sourceName. It travels through a Bundle under KEY_ALBUM_REVIEW.
 */
package com.sellenia.wamp.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AlbumReview implements Serializable {

    public static final String KEY_ALBUM_REVIEW = "album_review";

    @JsonProperty("text")
    private String review;

    @JsonProperty("source")
    private String sourceName;

    public AlbumReview() {
    }

    // Cursor constructor
    public AlbumReview(Cursor c) {
        review = c.getString(c.getColumnIndex("review"));
        sourceName = c.getString(c.getColumnIndex("sourceName"));
    }

    public String getReview() {
        return review;
    }

    public String getSourceName() {
        return sourceName;
    }

    /**
     * The review does not hold an album id of its own, so the caller passes one in to link the row
     * to its album.
     */
    public ContentValues writeToContentValues(int albumId) {
        ContentValues values = new ContentValues();

        values.put("albumId", albumId);
        values.put("review", review);
        values.put("sourceName", sourceName);

        return values;
    }

    public static AlbumReview fromBundle(Bundle bundle) {
        return bundle == null ? null : (AlbumReview) bundle.getSerializable(KEY_ALBUM_REVIEW);
    }

    public static void toBundle(Bundle bundle, AlbumReview review) {
        if (bundle != null && review != null) {
            bundle.putSerializable(KEY_ALBUM_REVIEW, review);
        }
    }


}
