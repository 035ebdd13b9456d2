/*
 * Records track plays made offline so they can be read back as OfflinePlay objects and removed
 * once handled. Plays are appended one row each, fetched all together, and removed either
 * wholesale or per track id inside one transaction. Every call goes to the writable database from
 * DatabaseHelper.
 */
package com.sellenia.wamp.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;

import com.sellenia.wamp.database.DatabaseHelper;
import com.sellenia.wamp.model.OfflinePlay;

import java.util.ArrayList;
import java.util.List;

public class OfflinePlaysDao {

    public static final String TABLE_NAME = "offlinePlays";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_AUDIO_ENCODING = "audioEncoding";
    public static final String COLUMN_DATE_PLAYED = "datePlayed";
    public static final String COLUMN_DURATION = "duration";
    public static final String COLUMN_TRACK_ID = "trackId";

    private static final String CREATE_TABLE =
        "CREATE TABLE " + TABLE_NAME + " (" +
            COLUMN_ID + " INTEGER PRIMARY KEY ON CONFLICT IGNORE AUTOINCREMENT, " +
            COLUMN_AUDIO_ENCODING + " TEXT, " +
            COLUMN_DATE_PLAYED + " INTEGER, " +
            COLUMN_DURATION + " INTEGER, " +
            COLUMN_TRACK_ID + " INTEGER)";

    public static void createTable(SQLiteDatabase database) throws SQLException {
        database.execSQL(CREATE_TABLE);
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

    public static void addOfflinePlay(OfflinePlay item) {
        // A null play is ignored instead of inserted.
        if (item != null) {
            insert(item.writeToContentValues());
        }
    }

    public static void clearAllOfflinePlays() {
        delete();
    }

    public static void deleteOfflinePlays(List<OfflinePlay> list) {
        if (list != null) {
            SQLiteDatabase database = getDatabase();

            try {
                database.beginTransaction();

                // Matching on trackId, not _id, removes every stored play of each listed track,
                // including plays not in the list; a second item with the same track id then
                // deletes nothing.
                String whereClause = COLUMN_TRACK_ID + " = ?";

                for (OfflinePlay item : list) {
                    String[] whereArgs = new String[]{String.valueOf(item.getTrackId())};
                    delete(whereClause, whereArgs);
                }

                // Reached only if every delete ran; a disk I/O error skips it, so endTransaction
                // rolls all the deletes back and the error is only logged.
                database.setTransactionSuccessful();
            } catch (SQLiteDiskIOException e) {
                e.printStackTrace();
            } finally {
                database.endTransaction();
            }
        }
    }

    public static List<OfflinePlay> getOfflinePlays() {
        // No ordering is requested, so rows come back in whatever order SQLite returns them.
        Cursor result = getDatabase().query(TABLE_NAME, null, null, null, null, null, null);
        List<OfflinePlay> list = new ArrayList<>();

        while (result.moveToNext()) {
            list.add(new OfflinePlay(result));
        }

        result.close();

        // Empty means null, not an empty list.
        if (list.size() <= 0) {
            list = null;
        }

        return list;
    }

    private static SQLiteDatabase getDatabase() {
        return DatabaseHelper.getInstance().getWritableDatabase();
    }
}
