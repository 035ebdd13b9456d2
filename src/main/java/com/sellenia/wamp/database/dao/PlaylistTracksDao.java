/*
 * Stores ordered track lists in the playlistTracks table, where each row ties a trackId to a
 * position within the group of rows that share a uuid. Adding writes the position rows and also
 * writes the track details into TrackDao's table. Reading joins the two tables and sorts by
 * position. Removing and reordering shift the neighbouring rows inside one transaction so the
 * positions stay contiguous, and removal then lets TrackDao.safeDelete drop the track row once
 * nothing else refers to it.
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

public class PlaylistTracksDao {
    public static final  String TABLE_NAME     = "playlistTracks";
    public static final  String COLUMN_ID      = "_id";
    public static final  String COLUMN_POSITION = "position";
    public static final  String COLUMN_TRACK_ID = "trackId";
    public static final  String COLUMN_UUID = "uuid";
    /**
     * _id is the only key, so the same trackId may appear more than once under one uuid, and the
     * schema enforces no unique or gap-free positions; only the methods below keep that order.
     */
    private static final String CREATE_TABLE   = "CREATE TABLE " +
            TABLE_NAME + " (" +
            COLUMN_ID + " INTEGER PRIMARY KEY ON CONFLICT IGNORE AUTOINCREMENT, " +
            COLUMN_POSITION + " INTEGER, " +
            COLUMN_TRACK_ID + " INTEGER, " +
            COLUMN_UUID + " TEXT" +
            ")";

    public static void createTable(SQLiteDatabase db) throws SQLException {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * A null selection deletes every row of the table, across all uuids.
     */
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
     * Numbers the tracks consecutively from startPosition; for example, startPosition 4 with three
     * tracks gives positions 4, 5 and 6, so a caller appending must pass the current list size. A
     * null list, or a null or empty uuid, makes this a no-op.
     */
    public static void addPlaylistTracks(List<Track> tracks, String uuid, int startPosition) {
        if (tracks != null && uuid != null && !uuid.equals("")) {
            SQLiteDatabase db = getDatabase();
            try {
                db.beginTransaction();

                for (int i = 0; i < tracks.size(); i++) {
                    ContentValues playlistTracksContentValues = new ContentValues();
                    playlistTracksContentValues.put(COLUMN_POSITION, startPosition + i);
                    playlistTracksContentValues.put(COLUMN_TRACK_ID, tracks.get(i).getTrackId());
                    playlistTracksContentValues.put(COLUMN_UUID, uuid);
                    insert(playlistTracksContentValues);

                    // The track details also go into the tracks table, which getPlaylistTracks
                    // needs for its join; the trackId primary key there ignores conflicts, so a
                    // track that is already stored keeps its existing row.
                    TrackDao.insert(tracks.get(i).writeToContentValues());
                }
                db.setTransactionSuccessful();
            } catch (SQLiteDiskIOException ex) {
                ex.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Deletes every position row for the uuid and leaves the tracks table untouched.
     */
    public static void clearPlaylistTracks(String uuid) {
        String where = COLUMN_UUID + " = ?";
        String[] whereArgs = new String[]{uuid};
        delete(where, whereArgs);
    }

    /**
     * Returns null for a null uuid and also when no rows match, never an empty list. The inner
     * join drops position rows that have no matching tracks row, and each Track is built from the
     * full tracks row plus the position column.
     */
    public static List<Track> getPlaylistTracks(String uuid) {
        List<Track> playlistTracks = null;
        if (uuid != null) {
            String rawQuery = "SELECT " + TrackDao.TABLE_NAME + ".*, " + TABLE_NAME + "." + COLUMN_POSITION + " FROM " + TrackDao.TABLE_NAME + ", " + TABLE_NAME + " " +
                    "WHERE " + TrackDao.TABLE_NAME + "." + TrackDao.COLUMN_TRACK_ID + " = " + TABLE_NAME + "." + COLUMN_TRACK_ID + " AND " +
                    TABLE_NAME + "." + COLUMN_UUID + " = ? " +
                    "ORDER BY " + COLUMN_POSITION + " ASC";

            String[] selectionArgs = new String[]{uuid};
            Cursor cursor = getDatabase().rawQuery(rawQuery, selectionArgs);

            playlistTracks = new ArrayList<Track>();
            while (cursor.moveToNext()) {
                playlistTracks.add(new Track(cursor));
            }
            cursor.close();

            if (playlistTracks.size() <= 0) {
                playlistTracks = null;
            }
        }
        return playlistTracks;
    }

    /**
     * Looks across all uuids, so TrackDao.safeDelete keeps a track while any playlist still holds
     * it.
     */
    protected static boolean isPlaylistTrack(int trackId) {
        String selection = COLUMN_TRACK_ID + " = ?";
        String[] selectionArgs = new String[]{trackId + ""};
        Cursor cursor = getDatabase().query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
        boolean result = cursor.moveToFirst();
        cursor.close();
        return result;
    }

    /**
     * The delete and the shift run in one transaction so the list is never left with a gap; for
     * example, with positions 0 to 5 and index 3 removed, rows 4 and 5 become 3 and 4. trackId and
     * index must describe the same row, because the shift runs whether or not a row was deleted.
     */
    public static void removePlaylistTrack(String uuid, int trackId, int index) {
        SQLiteDatabase db = getDatabase();
        try {
            db.beginTransaction();

            // Delete track from the requested index
            String where = COLUMN_TRACK_ID + " = ? AND " + COLUMN_UUID + " = ? AND " + COLUMN_POSITION + " = ?";
            String[] whereArgs = new String[]{trackId + "", uuid, index + ""};
            delete(where, whereArgs);

            // Update all other indexes above the deleted track
            String rawQuery = "UPDATE " + TABLE_NAME +
                    " SET " + COLUMN_POSITION + " = " + COLUMN_POSITION + " - 1" +
                    " WHERE " + COLUMN_UUID + " = ? AND " + COLUMN_POSITION + " > " + index;
            db.execSQL(rawQuery, new Object[]{uuid});

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Runs after the transaction ends, so the position row is already gone when safeDelete
        // counts the remaining references.
        TrackDao.safeDelete(trackId);
    }

    /**
     * Moves a row by deleting it, shifting the rows between the two positions by one, and
     * reinserting it at newPosition. Moving from 2 to 5 turns 3, 4, 5 into 2, 3, 4 and inserts at
     * 5. Moving from 5 to 2 turns 2, 3, 4 into 3, 4, 5 and inserts at 2. Equal positions skip the
     * shift.
     */
    public static void reorderPlaylistTrack(String uuid, int trackId, int currentPosition, int newPosition) {
        SQLiteDatabase db = getDatabase();
        try {
            db.beginTransaction();
            // Delete old track on the current position
            String where = COLUMN_UUID + " = ? AND " + COLUMN_TRACK_ID + " = ? AND " + COLUMN_POSITION + " = ?";
            String[] whereArgs = new String[]{uuid, trackId + "", currentPosition + ""};
            delete(where, whereArgs);

            // Update the indexes above current position
            if (currentPosition < newPosition) {
                // Moving track to bottom, update rows between current + 1 and new position by subtracting 1
                String rawQuery = "UPDATE " + TABLE_NAME +
                        " SET " + COLUMN_POSITION + " = " + COLUMN_POSITION + " - 1" +
                        " WHERE " + COLUMN_UUID + " = ?" +
                        " AND " + COLUMN_POSITION + " > " + currentPosition +
                        " AND " + COLUMN_POSITION + " <= " + newPosition;
                db.execSQL(rawQuery, new Object[]{uuid});
            } else if (currentPosition > newPosition) {
                // Moving track to top, update rows between new position and current position - 1 by adding 1
                String rawQuery = "UPDATE " + TABLE_NAME +
                        " SET " + COLUMN_POSITION + " = " + COLUMN_POSITION + " + 1" +
                        " WHERE " + COLUMN_UUID + " = ?" +
                        " AND " + COLUMN_POSITION + " >= " + newPosition +
                        " AND " + COLUMN_POSITION + " < " + currentPosition;
                db.execSQL(rawQuery, new Object[]{uuid});
            }

            // Insert track at the new position
            ContentValues values = new ContentValues();
            values.put(COLUMN_UUID, uuid);
            values.put(COLUMN_TRACK_ID, trackId);
            values.put(COLUMN_POSITION, newPosition);
            // The reinserted row gets a new _id; only uuid, trackId and position carry over.
            insert(values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static SQLiteDatabase getDatabase() {
        return DatabaseHelper.getInstance().getWritableDatabase();
    }
}
