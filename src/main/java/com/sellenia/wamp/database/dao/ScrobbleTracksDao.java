/*
 * Keeps a local list of ScrobbleTrack entries in the scrobbleTracks table: each entry is written
 * from its own ContentValues, read back as a whole list, and deleted either singly by _id or all
 * at once. Each call runs as its own statement on the helper's writable database, with no
 * transaction.
 */
package com.sellenia.wamp.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.sellenia.wamp.database.DatabaseHelper;
import com.sellenia.wamp.model.ScrobbleTrack;

import java.util.ArrayList;
import java.util.List;

public class ScrobbleTracksDao {
    public static final  String TABLE_NAME     = "scrobbleTracks";
    public static final  String COLUMN_ID      = "_id";
    public static final  String COLUMN_ALBUM = "album";
    public static final  String COLUMN_ARTIST = "artist";
    public static final  String COLUMN_DURATION = "duration";
    public static final  String COLUMN_TITLE = "title";
    public static final  String COLUMN_TIMESTAMP = "timestamp";
    private static final String CREATE_TABLE   = "CREATE TABLE " +
            TABLE_NAME + " (" +
            COLUMN_ID + " INTEGER PRIMARY KEY ON CONFLICT IGNORE AUTOINCREMENT, " +
            COLUMN_ALBUM + " TEXT, " +
            COLUMN_ARTIST + " TEXT, " +
            COLUMN_DURATION + " INTEGER, " +
            COLUMN_TITLE + " TEXT, " +
            COLUMN_TIMESTAMP + " INTEGER" +
            ")";

    public static void createTable(SQLiteDatabase db) throws SQLException {
        db.execSQL(CREATE_TABLE);
    }

    protected static int delete() {
        return delete(null, null);
    }

    protected static int delete(String where, String[] whereArgs) {
        return getDatabase().delete(TABLE_NAME, where, whereArgs);
    }

    protected static long insert(ContentValues contentValues) {
        return getDatabase().insert(TABLE_NAME, null, contentValues);
    }

    /**
     * Removes every row by passing a null selection.
     */
    public static void clearAllTracks() {
        delete();
    }

    /**
     * A null argument is ignored; every other call adds a new row, since _id is generated and no
     * column is unique.
     */
    public static void addTrack(ScrobbleTrack scrobbleTrack) {
        if (scrobbleTrack != null) {
            insert(scrobbleTrack.writeToContentValues());
        }
    }

    /**
     * Reads every row without an ORDER BY, so the order is whatever SQLite returns; an empty table
     * yields null rather than an empty list.
     */
    public static List<ScrobbleTrack> getScrobbleTracks() {
        // Find all tracks
        Cursor cursor = getDatabase().query(TABLE_NAME, null, null, null, null, null, null);

        // Loop over the found tracks and add them to the list
        List<ScrobbleTrack> scrobbleTracks = new ArrayList<ScrobbleTrack>();
        while (cursor.moveToNext()) {
            scrobbleTracks.add(new ScrobbleTrack(cursor));
        }
        cursor.close();

        // If it's empty. set the object to null
        if (scrobbleTracks.size() <= 0) {
            scrobbleTracks = null;
        }

        return scrobbleTracks;
    }

    /**
     * Matches on the generated _id, so the ScrobbleTrack must carry the id of its stored row, as
     * those built from getScrobbleTracks cursors do; a null argument is ignored.
     */
    public static void removeTrack(ScrobbleTrack scrobbleTrack) {
        if (scrobbleTrack != null) {
            String where = "_id = ?";
            String[] whereArgs = new String[]{String.valueOf(scrobbleTrack.getId())};
            delete(where, whereArgs);
        }
    }

    private static SQLiteDatabase getDatabase() {
        return DatabaseHelper.getInstance().getWritableDatabase();
    }
}
