/*
 * Links tracks to albums in order: each albumTracks row holds an album id, a track id and the
 * track's position. Adding an album's tracks writes the link rows and the track rows in one
 * transaction, and reading joins the links back to the tracks table sorted by position.
 */
package com.sellenia.wamp.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;

import com.sellenia.wamp.database.DatabaseHelper;
import com.sellenia.wamp.model.Track;

import java.util.ArrayList;
import java.util.List;

public class AlbumTracksDao {
    public static final String TABLE_NAME = "albumTracks";

    public static final String COLUMN_ALBUM_ID = "albumId";
    public static final String COLUMN_POSITION = "position";
    public static final String COLUMN_TRACK_ID = "trackId";

    /**
     * The key is the whole triple with ON CONFLICT IGNORE, so re-adding the same list in the same
     * order adds nothing, while the same track at a different position becomes a new row.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME +
                    " (" + COLUMN_POSITION + " INTEGER" +
                    ", " + COLUMN_TRACK_ID + " INTEGER" +
                    ", " + COLUMN_ALBUM_ID + " INTEGER" +
                    ", PRIMARY KEY (" + COLUMN_POSITION + ", " + COLUMN_TRACK_ID + ", " + COLUMN_ALBUM_ID + ") ON CONFLICT IGNORE" +
                    ")";

    // -------------------------------------------
    // DB related methods
    // -------------------------------------------

    public static void createTable(SQLiteDatabase db) throws SQLException{
        db.execSQL(CREATE_TABLE);
    }

    /**
     * A null where clause removes every link row.
     */
    protected static int delete() {
        return delete(null, null);
    }

    protected static int delete(String whereClause, String[] whereArgs) {
        SQLiteDatabase sqLiteDatabase = getDatabase();
        return sqLiteDatabase.delete(TABLE_NAME, whereClause, whereArgs);
    }

    protected static long insert(ContentValues values) {
        SQLiteDatabase sqLiteDatabase = getDatabase();
        return sqLiteDatabase.insert(TABLE_NAME, null, values);
    }

    // -------------------------------------------
    // Data related methods
    // -------------------------------------------

    public static void addAlbumTracks(List<Track> tracks, int albumId) {
        // A null list or an album id of zero or below does nothing.
        if (tracks != null && albumId > 0) {
            SQLiteDatabase db = getDatabase();
            try {
                db.beginTransaction();
                for (int i = 0; i < tracks.size(); ++i) {
                    ContentValues values = new ContentValues();
                    // Position is the list index, starting at 0, and is what getAlbumTracks sorts
                    // on.
                    values.put(COLUMN_POSITION, i);
                    values.put(COLUMN_TRACK_ID, tracks.get(i).getTrackId());
                    values.put(COLUMN_ALBUM_ID, albumId);
                    insert(values);

                    // The track row itself is written through TrackDao inside the same
                    // transaction.
                    TrackDao.insert(tracks.get(i).writeToContentValues());
                }
                db.setTransactionSuccessful();
            } catch (SQLiteDiskIOException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

    public static List<Track> getAlbumTracks(int albumId) {
        // Joins a table named tracks with this table on trackId, keeps only this album's links,
        // and adds the position column to each track row. Example: links at positions 0 and 1 to
        // tracks 7 and 3 for album 5 return track 7 first, then track 3.
        String tracksTable = "tracks";
        StringBuilder querySb = new StringBuilder();
        querySb.append("SELECT ");
        querySb.append(tracksTable).append(".*").append(", ");
        querySb.append(TABLE_NAME).append('.').append(COLUMN_POSITION).append(' ');
        querySb.append("FROM ");
        querySb.append(tracksTable).append(", ");
        querySb.append(TABLE_NAME).append(' ');
        querySb.append("WHERE ");
        querySb.append(tracksTable).append('.').append(COLUMN_TRACK_ID).append(" = ").append(TABLE_NAME).append('.').append(COLUMN_TRACK_ID).append(' ');
        querySb.append("AND ").append(TABLE_NAME).append('.').append(COLUMN_ALBUM_ID).append(" = ? ");
        querySb.append("ORDER BY ").append(COLUMN_POSITION).append(" ASC");
        SQLiteDatabase db = getDatabase();
        String[] selectionArgs = new String[]{"" + albumId};
        Cursor tracksCursor = db.rawQuery(querySb.toString(), selectionArgs);
        List<Track> tracks = new ArrayList<Track>();
        while (tracksCursor.moveToNext()) {
            tracks.add(new Track(tracksCursor));
        }
        tracksCursor.close();

        // Returns null, not an empty list, when the album has no stored links.
        if (!(tracks.size() > 0)) {
            tracks = null;
        }

        return tracks;
    }

    // -------------------------------------------
    // Helper methods
    // -------------------------------------------

    private static SQLiteDatabase getDatabase() {
        return DatabaseHelper.getInstance().getWritableDatabase();
    }
}
