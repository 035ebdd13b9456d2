/*
 * Keeps a log of music search results in one table and returns them newest first as
 * MusicSearchResult objects built from cursor rows. Rows are added one at a time from each
 * object's own ContentValues and cleared only all at once. createTable builds the current schema,
 * and alterTableWithAllowStreaming adds the allowStreaming column to a table created without it.
 */
package com.sellenia.wamp.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.sellenia.wamp.database.DatabaseHelper;
import com.sellenia.wamp.model.MusicSearchResult;

import java.util.ArrayList;
import java.util.List;

public class MusicSearchHistoryDao {

    public static final String TABLE_NAME = "musicSearchHistory";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_ALBUM_ID = "albumId";
    public static final String COLUMN_ALBUM_TITLE = "albumTitle";
    public static final String COLUMN_ALLOW_STREAMING = "allowStreaming";
    public static final String COLUMN_ARTIST_ID = "artistId";
    public static final String COLUMN_ARTIST_NAME = "artistName";
    public static final String COLUMN_DATE_FOUND = "dateFound";
    public static final String COLUMN_DURATION = "duration";
    public static final String COLUMN_STREAM_READY = "streamReady";
    public static final String COLUMN_STREAM_START_DATE = "streamStartDate";
    public static final String COLUMN_TRACK_ID = "trackId";
    public static final String COLUMN_TRACK_TITLE = "trackTitle";

    private static final String CREATE_TABLE =
        "CREATE TABLE " + TABLE_NAME + " (" +
            COLUMN_ID + " INTEGER PRIMARY KEY ON CONFLICT IGNORE AUTOINCREMENT, " +
            COLUMN_ALBUM_ID + " INTEGER, " +
            COLUMN_ALBUM_TITLE + " TEXT, " +
            COLUMN_ALLOW_STREAMING + " BOOLEAN, " +
            COLUMN_ARTIST_ID + " INTEGER, " +
            COLUMN_ARTIST_NAME + " TEXT, " +
            COLUMN_DATE_FOUND + " INTEGER, " +
            COLUMN_DURATION + " INTEGER, " +
            COLUMN_STREAM_READY + " BOOLEAN, " +
            COLUMN_STREAM_START_DATE + " INTEGER, " +
            COLUMN_TRACK_ID + " INTEGER, " +
            COLUMN_TRACK_TITLE + " TEXT)";

    /**
     * Only for a table lacking the column; a table made by CREATE_TABLE already has it, and SQLite
     * rejects adding a duplicate column with an SQLException.
     */
    private static final String ALTER_TABLE_WITH_ALLOW_STREAMING =
        "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_ALLOW_STREAMING + " BOOLEAN";

    public static void createTable(SQLiteDatabase database) throws SQLException {
        database.execSQL(CREATE_TABLE);
    }

    public static void alterTableWithAllowStreaming(SQLiteDatabase database) throws SQLException {
        database.execSQL(ALTER_TABLE_WITH_ALLOW_STREAMING);
    }

    protected static int delete() {
        return delete(null, null);
    }

    protected static int delete(String whereClause, String[] whereArgs) {
        return getDatabase().delete(TABLE_NAME, whereClause, whereArgs);
    }

    protected static long insert(ContentValues values) {
        return getDatabase().insert(TABLE_NAME, null, values);
    }

    public static void addMusicSearchResult(MusicSearchResult item) {
        insert(item.writeToContentValues());
    }

    public static void clearMusicSearchResults() {
        // Empties the whole history with one unconditional delete.
        delete();
    }

    public static List<MusicSearchResult> getMusicSearchResults() {
        // dateFound DESC puts the most recently found results first.
        String orderBy = COLUMN_DATE_FOUND + " DESC";

        Cursor result = getDatabase().query(TABLE_NAME, null, null, null, null, null, orderBy);
        List<MusicSearchResult> list = new ArrayList<>();

        while (result.moveToNext()) {
            // Rows whose trackId is zero, negative or NULL (getInt reads NULL as 0) are skipped.
            if (result.getInt(result.getColumnIndex(COLUMN_TRACK_ID)) > 0) {
                list.add(new MusicSearchResult(result));
            }
        }

        result.close();

        // An empty result is returned as null rather than an empty list, so callers must check for
        // null.
        if (list.size() <= 0) {
            list = null;
        }

        return list;
    }

    private static SQLiteDatabase getDatabase() {
        return DatabaseHelper.getInstance().getWritableDatabase();
    }
}
