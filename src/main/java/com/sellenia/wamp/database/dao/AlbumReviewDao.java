/*
 * Keeps at most one review per album in the albumReview table, keyed by album id, and reads it
 * back as an AlbumReview.
 */
package com.sellenia.wamp.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.sellenia.wamp.database.DatabaseHelper;
import com.sellenia.wamp.model.AlbumReview;

public class AlbumReviewDao {
    public static final String TABLE_NAME = "albumReview";

    public static final String COLUMN_ALBUM_ID = "albumId";
    public static final String COLUMN_REVIEW = "review";
    public static final String COLUMN_SOURCE_NAME = "sourceName";

    /**
     * The primary key on albumId with ON CONFLICT IGNORE means a second insert for the same album
     * is dropped and the first review stays.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME +
                    " (" + COLUMN_ALBUM_ID + " INTEGER" +
                    ", " + COLUMN_REVIEW + " TEXT" +
                    ", " + COLUMN_SOURCE_NAME + " TEXT" +
                    ", PRIMARY KEY (" + COLUMN_ALBUM_ID + ") ON CONFLICT IGNORE" +
                    ")";

    // -------------------------------------------
    // DB related methods
    // -------------------------------------------

    public static void createTable(SQLiteDatabase db) throws SQLException{
        db.execSQL(CREATE_TABLE);
    }

    // -------------------------------------------
    // Data related methods
    // -------------------------------------------

    public static void addAlbumReview(int albumId, AlbumReview albumReview) {
        // The album id is passed to the model's writer to form the row key; this is a plain
        // insert, so it never replaces an existing review.
        ContentValues values = albumReview.writeToContentValues(albumId);
        getDatabase().insert(TABLE_NAME, null, values);
    }

    /**
     * Returns null when no review is stored for the album.
     */
    public static AlbumReview getAlbumReview(int albumId) {
        SQLiteDatabase db = getDatabase();
        String selection = COLUMN_ALBUM_ID + " = ?";
        String[] selectionArgs = new String[]{"" + albumId};
        Cursor reviewCursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
        AlbumReview albumReview = null;
        if (reviewCursor.moveToFirst()) {
            albumReview = new AlbumReview(reviewCursor);
        }
        reviewCursor.close();
        return albumReview;
    }

    // -------------------------------------------
    // Helper methods
    // -------------------------------------------

    private static SQLiteDatabase getDatabase() {
        // Writable database from the shared helper.
        return DatabaseHelper.getInstance().getWritableDatabase();
    }
}
