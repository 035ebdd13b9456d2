/*
 * Stores the play queue as rows in a SQLite table and reads it back joined with the tracks table.
 * Each row holds a queue position, a track id and four text columns of play metadata. Every method
 * reaches the database through getDatabase, and most mutators are synchronized on the class so
 * their multi-step edits cannot interleave. Inserting and removing a single track shift the later
 * rows inside a transaction, so positions stay contiguous. Range and tail deletes leave the
 * remaining positions as they are.
 */
package com.sellenia.wamp.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;

import com.sellenia.wamp.database.DatabaseHelper;
import com.sellenia.wamp.model.PlayQueueTrack;

import java.util.ArrayList;
import java.util.List;

public class PlayQueueTracksDao {
    public static final String TABLE_NAME = "playQueueTracks";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_POSITION = "position";
    public static final String COLUMN_TRACK_ID = "trackId";
    public static final String COLUMN_CURRENT_SCREEN = "currentScreen";
    public static final String COLUMN_CURRENT_SECTION = "currentSection";
    public static final String COLUMN_PLAY_CONTEXT = "playContext";
    public static final String COLUMN_PLAY_CONTEXT_ID = "playContextId";


    /**
     * No insert here supplies _id, so AUTOINCREMENT assigns it, and ON CONFLICT IGNORE skips a row
     * with a duplicate key instead of failing. In SQLite a column declared STRING gets numeric
     * affinity, so a digit-only value such as "123" is stored as an integer.
     */
    private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
            COLUMN_ID + " INTEGER PRIMARY KEY ON CONFLICT IGNORE AUTOINCREMENT, " +
            COLUMN_POSITION + " INTEGER, " +
            COLUMN_TRACK_ID + " INTEGER, " +
            COLUMN_CURRENT_SCREEN + " STRING, " +
            COLUMN_CURRENT_SECTION + " STRING, " +
            COLUMN_PLAY_CONTEXT + " STRING, " +
            COLUMN_PLAY_CONTEXT_ID + " STRING)";

    /**
     * Each ALTER adds one column to an existing table. A table built by createTable already has
     * all four columns, and SQLite rejects a duplicate column name with SQLException.
     */
    private static final String ALTER_TABLE_WITH_PLAY_CONTEXT =
            "ALTER TABLE " + TABLE_NAME + " ADD " +
                    COLUMN_PLAY_CONTEXT + " STRING";

    private static final String ALTER_TABLE_WITH_PLAY_CONTEXT_ID =
            "ALTER TABLE " + TABLE_NAME + " ADD " +
                    COLUMN_PLAY_CONTEXT_ID + " STRING";

    private static final String ALTER_TABLE_WITH_CURRENT_SCREEN =
            "ALTER TABLE " + TABLE_NAME + " ADD " +
                    COLUMN_CURRENT_SCREEN + " STRING";

    private static final String ALTER_TABLE_WITH_CURRENT_SECTION =
            "ALTER TABLE " + TABLE_NAME + " ADD " +
                    COLUMN_CURRENT_SECTION + " STRING";

    public static void createTable(SQLiteDatabase database) throws SQLException {
        database.execSQL(CREATE_TABLE);
    }

    public static void alterTableWithPlayContext(SQLiteDatabase database) throws SQLException {
        database.execSQL(ALTER_TABLE_WITH_PLAY_CONTEXT);
    }

    public static void alterTableWithPlayContextId(SQLiteDatabase database) throws SQLException {
        database.execSQL(ALTER_TABLE_WITH_PLAY_CONTEXT_ID);
    }

    public static void alterTableWithCurrentScreen(SQLiteDatabase database) throws SQLException {
        database.execSQL(ALTER_TABLE_WITH_CURRENT_SCREEN);
    }

    public static void alterTableWithCurrentSection(SQLiteDatabase database) throws SQLException {
        database.execSQL(ALTER_TABLE_WITH_CURRENT_SECTION);
    }

    /**
     * A null where clause deletes every row; the return value is the number of rows removed.
     */
    protected static int delete() {
        return delete(null, null);
    }

    protected static int delete(String whereClause, String[] whereArgs) {
        return getDatabase().delete(TABLE_NAME, whereClause, whereArgs);
    }

    protected static long insert(ContentValues contentValues) {
        return getDatabase().insert(TABLE_NAME, null, contentValues);
    }

    /**
     * Moves every row at or after insertPosition down by the list size. Each new track then takes
     * position insertPosition + i, and its track data is also written through TrackDao. Example:
     * for queue positions 0-4, insertPosition 2 and three tracks, rows 2, 3 and 4 become 5, 6 and
     * 7, and the new rows fill 2, 3 and 4.
     */
    public synchronized static void addPlayQueueTracks(List<PlayQueueTrack> playQueueTracks, int insertPosition) {
        SQLiteDatabase database = getDatabase();

        try {
            database.beginTransaction();

            int numberOfTracks = playQueueTracks.size();

            String QUERY =
                    "UPDATE " + TABLE_NAME +
                    " SET " + COLUMN_POSITION + " = " + COLUMN_POSITION + " + " + numberOfTracks +
                    " WHERE " + COLUMN_POSITION + " >= " + insertPosition;

            database.execSQL(QUERY);

            for (int i=0 ; i<playQueueTracks.size() ; i++) {
                ContentValues contentValues = playQueueTracks.get(i).writePlayQueueTrackMetadataContentValues();

                contentValues.put(COLUMN_POSITION, insertPosition + i);
                contentValues.put(COLUMN_TRACK_ID, playQueueTracks.get(i).getTrackId());
                PlayQueueTracksDao.insert(contentValues);
                TrackDao.insert(playQueueTracks.get(i).writeToContentValues());
            }

            database.setTransactionSuccessful();
        } catch (SQLiteDiskIOException exception) {
            exception.printStackTrace();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Stores list indexes from fromPosition up to toPosition - 1, capped at the list size, using
     * each index as its queue position, with no play metadata. Existing rows are not shifted.
     * Example: a list of 10 with from 3 and to 6 inserts indexes 3, 4 and 5 at positions 3, 4 and
     * 5. Exceptions propagate after endTransaction rolls back.
     */
    public static void addPlayQueueTracks(List<PlayQueueTrack> playQueueTracks, int fromPosition, int toPosition) {
        SQLiteDatabase database = getDatabase();

        try {
            database.beginTransaction();

            for (int i=fromPosition ; i<playQueueTracks.size() && i<toPosition; i++) {
                ContentValues contentValues = new ContentValues();

                contentValues.put(COLUMN_POSITION, i);
                contentValues.put(COLUMN_TRACK_ID, playQueueTracks.get(i).getTrackId());
                PlayQueueTracksDao.insert(contentValues);
                TrackDao.insert(playQueueTracks.get(i).writeToContentValues());
            }

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    public synchronized static void clearAllPlayQueueTracks() {
        PlayQueueTracksDao.delete();
    }

    /**
     * Drops every row at startPosition or later and keeps the head of the queue.
     */
    public synchronized static void clearPlayQueueTracks(int startPosition) {
        String whereClause = COLUMN_POSITION + " >= ?" ;
        String[] args = { startPosition + "" };

        PlayQueueTracksDao.delete(whereClause, args);
    }

    /**
     * Returns the smallest stored position, or 0 when the cursor yields no row.
     */
    public static int getMinPositionFromPlayQueue() {
        String[] columns = new String[] {
                "min(position)"
        };

        Cursor cursor = getDatabase().query(TABLE_NAME,
                columns, null, null, null, null, null);

        int minPosition = 0;

        if (cursor.moveToFirst()) {
            minPosition = cursor.getInt(0);
        }

        cursor.close();

        return minPosition;
    }

    /**
     * An inner join on trackId, so queue rows with no matching track are left out. Rows come back
     * in ascending position, and an empty result is returned as null rather than an empty list.
     */
    public synchronized static List<PlayQueueTrack> getPlayQueueTracks() {
        String trackTable = "tracks";

        String QUERY =
                "SELECT "+trackTable+".*,"+ " " +TABLE_NAME+".*" +
                " FROM " + trackTable + ", " + TABLE_NAME +
                " WHERE " + trackTable + "." + COLUMN_TRACK_ID + " = " + TABLE_NAME + "." + COLUMN_TRACK_ID +
                " ORDER BY " + COLUMN_POSITION + " ASC";

        Cursor cursor = getDatabase().rawQuery(QUERY, null);

        List<PlayQueueTrack> playQueueTracks = new ArrayList<PlayQueueTrack>();

        while (cursor.moveToNext()) {
            PlayQueueTrack playQueueTrack = new PlayQueueTrack(cursor);

            playQueueTracks.add(playQueueTrack);
        }

        cursor.close();

        if (playQueueTracks.size() <= 0) {
            playQueueTracks = null;
        }

        return playQueueTracks;
    }

    /**
     * True when any queue row, at any position, refers to trackId.
     */
    protected static boolean isPlayQueueTrack(int trackId) {
        String selection = COLUMN_TRACK_ID + " = ?";
        String[] args = { trackId + "" };

        Cursor cursor = getDatabase().query(TABLE_NAME,
                null, selection, args, null, null, null);

        boolean isPlayQueueTrack = false;

        if (cursor.moveToFirst()) {
            // Found in playqueue
            isPlayQueueTrack = true;
        }

        cursor.close();

        return isPlayQueueTrack;
    }

    /**
     * Deletes the row at position and closes the gap in one transaction. Example: for positions
     * 0-4, removing 2 deletes row 2, and rows 3 and 4 become 2 and 3.
     */
    public synchronized static void removePlayQueueTrack(int position) {

        SQLiteDatabase database = getDatabase();

        try {
            database.beginTransaction();

            // Remove
            String whereClause = COLUMN_POSITION + " = ?" ;
            String[] args = { position + "" };

            PlayQueueTracksDao.delete(whereClause, args);

            // Update
            String QUERY =
                    "UPDATE " + TABLE_NAME +
                            " SET " + COLUMN_POSITION + " = " + COLUMN_POSITION + " - 1" +
                            " WHERE " + COLUMN_POSITION + " > " + position;

            database.execSQL(QUERY);

            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Deletes positions start through end - 1. Rows after the range keep their positions, so
     * nothing moves up.
     */
    public synchronized static void removePlayQueueTracks(int start, int end) {
        String whereClause = COLUMN_POSITION + " >= ?" + " AND " + COLUMN_POSITION + " < ?";
        String[] args = { start + "", end + "" };

        PlayQueueTracksDao.delete(whereClause, args);
    }

    private static SQLiteDatabase getDatabase() {
        return DatabaseHelper.getInstance().getWritableDatabase();
    }
}
