/*
 * Stores one row per track id holding a byte blob and an encryption flag, through static methods
 * over the writable database from DatabaseHelper. The trackId primary key ignores conflicting
 * inserts, so the first blob stored for a track stays until its row is deleted, while the flag can
 * still change through an update. OfflineTracksDao uses the protected delete helpers to drop rows
 * here along with its own.
 */
package com.sellenia.wamp.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.sellenia.wamp.database.DatabaseHelper;

public class EncryptedTracksDao {

    public static final String TABLE_NAME = "encryptedTracks";
    public static final String COLUMN_ENCRYPTED_DATA = "encryptedData";
    public static final String COLUMN_IS_ENCRYPTED = "isEncrypted";
    public static final String COLUMN_TRACK_ID = "trackId";

    private static final String CREATE_TABLE =
        "CREATE TABLE " + TABLE_NAME + " (" +
            COLUMN_ENCRYPTED_DATA + " BLOB, " +
            COLUMN_IS_ENCRYPTED + " BOOLEAN, " +
            COLUMN_TRACK_ID + " INTEGER UNIQUE PRIMARY KEY ON CONFLICT IGNORE)";

    public static void createTable(SQLiteDatabase database) throws SQLException {
        database.execSQL(CREATE_TABLE);
    }

    /**
     * A null where clause and null args delete every row in the table.
     */
    protected static int delete() {
        return delete(null, null);
    }

    protected static int delete(String whereClause, String[] whereArgs) {
        return getDatabase().delete(TABLE_NAME, whereClause, whereArgs);
    }

    protected static long insert(ContentValues values) {
        return getDatabase().insert(TABLE_NAME, null, values);
    }

    protected static int update(ContentValues values, String whereClause, String[] whereArgs) {
        return getDatabase().update(TABLE_NAME, values, whereClause, whereArgs);
    }

    public static boolean encryptedTrackExists(int trackId) {
        String selection = COLUMN_TRACK_ID + " = ?";
        // The id is bound as a string argument, e.g. 42 becomes "42".
        String[] selectionArgs = {trackId + ""};

        Cursor result = getDatabase().query(TABLE_NAME, null, selection, selectionArgs, null, null, null);

        // Only row presence counts here; the isEncrypted flag is not checked.
        boolean trackExists = result.moveToFirst();
        result.close();

        return trackExists;
    }

    public static byte[] getEncryptedTrackData(int trackId) {
        String selection = COLUMN_TRACK_ID + " = ?";
        String[] selectionArgs = {trackId + ""};

        Cursor result = getDatabase().query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
        byte[] encryptedData = null;

        // Returns null when no row matches the id.
        if (result.moveToFirst()) {
            encryptedData = result.getBlob(result.getColumnIndex(COLUMN_ENCRYPTED_DATA));
        }

        result.close();

        return encryptedData;
    }

    public static boolean isOfflineTrackEncrypted(int trackId) {
        // Booleans put through ContentValues are stored as 1 or 0, so this matches only rows whose
        // flag was set true.
        String selection = COLUMN_TRACK_ID + " = ? AND " + COLUMN_IS_ENCRYPTED + " = 1";
        String[] selectionArgs = {trackId + ""};

        Cursor result = getDatabase().query(TABLE_NAME, null, selection, selectionArgs, null, null, null);

        boolean isEncrypted = result.moveToFirst();
        result.close();

        return isEncrypted;
    }

    public static void setEncryptedTrackData(int trackId, byte[] data, boolean encrypted) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_TRACK_ID, trackId);
        values.put(COLUMN_ENCRYPTED_DATA, data);
        values.put(COLUMN_IS_ENCRYPTED, encrypted);

        // Because of the conflict rule, calling this for a trackId that already has a row leaves
        // the old data and flag unchanged.
        insert(values);
    }


    public static void setEncryptedTrackEncrypted(int trackId, boolean isEncrypted) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_IS_ENCRYPTED, isEncrypted);

        String selection = COLUMN_TRACK_ID + " = ?";
        String[] selectionArgs = {trackId + ""};
        // Only the flag changes; if no row has this trackId, nothing is updated.
        update(values, selection, selectionArgs);
    }

    private static SQLiteDatabase getDatabase() {
        return DatabaseHelper.getInstance().getWritableDatabase();
    }
}
