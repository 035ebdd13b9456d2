/*
 * Keeps a queue of artwork items in the database, keyed by URL, so queued items stay stored until
 * they are removed. Items are added one at a time, read back all at once, and deleted either by
 * URL or all together.
 */
package com.sellenia.wamp.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.sellenia.wamp.database.DatabaseHelper;
import com.sellenia.wamp.model.ArtworkItem;

import java.util.ArrayList;
import java.util.List;

public class ArtworkQueueDao {
    public static final String TABLE_NAME = "artworkQueue";

    public static final String COLUMN_ARTWORK_URL = "artworkUrl";
    public static final String COLUMN_ARTWORK_ID = "artworkId";
    public static final String COLUMN_ARTWORK_WIDTH = "artworkWidth";
    public static final String COLUMN_ARTWORK_HEIGHT = "artworkHeight";

    /**
     * The URL is the primary key with ON CONFLICT IGNORE, so each URL is queued at most once, and
     * a second add does not replace the stored id or size.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME +
                    " (" + COLUMN_ARTWORK_URL + " TEXT" +
                    ", " + COLUMN_ARTWORK_ID + " TEXT" +
                    ", " + COLUMN_ARTWORK_WIDTH + " INTEGER" +
                    ", " + COLUMN_ARTWORK_HEIGHT + " INTEGER" +
                    ", PRIMARY KEY (" + COLUMN_ARTWORK_URL + ") ON CONFLICT IGNORE" +
                    ")";

    /**
     * A plain DROP TABLE without IF EXISTS, so it throws an SQLException when the table is
     * missing.
     */
    private static final String DROP_TABLE = "DROP TABLE " + TABLE_NAME;

    // -------------------------------------------
    // DB related methods
    // -------------------------------------------

    public static void createTable(SQLiteDatabase db) throws SQLException {
        db.execSQL(CREATE_TABLE);
    }

    public static void dropTable(SQLiteDatabase db) throws SQLException {
        db.execSQL(DROP_TABLE);
    }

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

    public static boolean addToQueue(ArtworkItem artworkItem) {
        // insert returns -1 on failure, so false means the item was not stored.
        ContentValues values = artworkItem.writeToContentValues();
        long id = insert(values);
        return id >= 0;
    }

    public static void clearQueue() {
        delete();
    }

    /**
     * There is no ORDER BY, so items come back in whatever order SQLite returns them; returns
     * null, not an empty list, when the queue is empty.
     */
    public static List<ArtworkItem> getQueue() {
        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
        List<ArtworkItem> artworkItems = new ArrayList<ArtworkItem>();
        while (cursor.moveToNext()) {
            artworkItems.add(new ArtworkItem(cursor));
        }
        cursor.close();
        if (!(artworkItems.size() > 0)) {
            artworkItems = null;
        }
        return artworkItems;
    }

    /**
     * Matches on the URL, which is the key, so at most one row is removed.
     */
    public static void removeFromQueue(ArtworkItem artworkItem) {
        String whereClause = COLUMN_ARTWORK_URL + " = ?";
        String[] whereArgs = new String[]{artworkItem.getUrl()};
        delete(whereClause, whereArgs);
    }

    // -------------------------------------------
    // Helper methods
    // -------------------------------------------

    private static SQLiteDatabase getDatabase() {
        // Writable database from the shared helper.
        return DatabaseHelper.getInstance().getWritableDatabase();
    }
}
