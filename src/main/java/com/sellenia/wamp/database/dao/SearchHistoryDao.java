/*
 * Records search history in the searchHistory table as two separate lists, split by the offline
 * flag. addSearchHistory replaces a matching entry or inserts a new one, then trims that list to
 * its fifteen newest entries by dateSearched, all in one transaction. getSearchHistory reads one
 * list newest first, and clearSearchHistory empties both lists.
 */
package com.sellenia.wamp.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;

import com.sellenia.wamp.database.DatabaseHelper;
import com.sellenia.wamp.enums.SearchType;
import com.sellenia.wamp.model.SearchHistoryItem;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryDao {
    /**
     * The limit applies to each offline value separately, so up to 15 online and 15 offline
     * entries can exist.
     */
    private static final int MAX_NUMBER_OF_SEARCHES = 15;
    public static final  String TABLE_NAME     = "searchHistory";
    /**
     * _id is the row key, while the id column holds the item's own identifier as text and is used
     * to match entries that are not free-text queries.
     */
    public static final  String COLUMN_BASE_ID = "_id";
    public static final  String COLUMN_ID      = "id";
    public static final  String COLUMN_SECONDARY_ID = "secondaryId";
    public static final  String COLUMN_TEXT = "text";
    public static final  String COLUMN_OFFLINE = "offline";
    public static final  String COLUMN_SECONDARY_TEXT = "secondaryText";
    public static final  String COLUMN_DATE_SEARCHED = "dateSearched";
    public static final String COLUMN_SEARCH_TYPE = "searchType";
    private static final String CREATE_TABLE   = "CREATE TABLE " +
            TABLE_NAME + " (" +
            COLUMN_BASE_ID + " INTEGER PRIMARY KEY ON CONFLICT IGNORE AUTOINCREMENT, " +
            COLUMN_ID + " TEXT, " +
            COLUMN_SECONDARY_ID + " INTEGER, " +
            COLUMN_TEXT + " TEXT, " +
            COLUMN_SECONDARY_TEXT + " TEXT, " +
            COLUMN_DATE_SEARCHED + " INTEGER, " +
            COLUMN_OFFLINE + " INTEGER, " +
            COLUMN_SEARCH_TYPE + " INTEGER" +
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

    protected static int update(ContentValues contentValues, String where, String[] whereArgs) {
        return getDatabase().update(TABLE_NAME, contentValues, where, whereArgs);
    }

    public static void addSearchHistory(SearchHistoryItem searchHistoryItem) {
        SQLiteDatabase db = getDatabase();
        try {
            db.beginTransaction();

            // Find searchHistoryItem by id and type
            String where;
            String[] whereArgs;
            // SQLite stores the flag as 0 or 1, so it is passed as the matching string argument.
            String isOffline = searchHistoryItem.isOffline() ? "1" : "0";
            // Free-text queries are matched on text, type and offline flag; every other search
            // type is matched by id and offline flag alone.
            if (searchHistoryItem.getSearchType().equals(SearchType.QUERY)) {
                where = COLUMN_TEXT + " = ? AND " + COLUMN_SEARCH_TYPE + " = ? AND " + COLUMN_OFFLINE + " = ?";
                whereArgs = new String[]{searchHistoryItem.getText(), searchHistoryItem.getSearchType().getId() + "", isOffline};
            } else {
                where = COLUMN_ID + " = ? AND " + COLUMN_OFFLINE + " = ?";
                whereArgs = new String[]{searchHistoryItem.getId(), isOffline};
            }

            // See if we replace or add history item
            ContentValues contentValues = searchHistoryItem.writeToContentValues();
            // update returns the number of changed rows, and 0 means no match, so a new row is
            // inserted; a repeated search therefore overwrites its existing row instead of adding
            // a duplicate.
            if (update(contentValues, where, whereArgs) == 0) {
                insert(contentValues);
            }

            // Delete any entries above the max number of searches
            String[] selectionArgs = new String[]{isOffline, isOffline};
            // Deletes the rows of this offline list whose _id is not among the 15 newest by
            // dateSearched; for example, with 16 offline entries the oldest one goes and the
            // online entries are untouched.
            String rawQuery = "DELETE" +
                    " FROM " + TABLE_NAME +
                    " WHERE " + COLUMN_OFFLINE + " = ?" +
                    " AND " + COLUMN_BASE_ID + " NOT IN" +
                    " (SELECT " + COLUMN_BASE_ID + " FROM " + TABLE_NAME + " WHERE " + COLUMN_OFFLINE + " = ? ORDER BY " + COLUMN_DATE_SEARCHED + " DESC LIMIT " + MAX_NUMBER_OF_SEARCHES + ")";
            Cursor trimCursor = db.rawQuery(rawQuery, selectionArgs);
            // rawQuery does not run the statement until the cursor is stepped, so moveToFirst is
            // what makes the DELETE take effect.
            trimCursor.moveToFirst();
            trimCursor.close();
            db.setTransactionSuccessful();
        } catch (SQLiteDiskIOException ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    public static void clearSearchHistory() {
        delete();
    }

    /**
     * Returns null instead of an empty list when the chosen list has no rows.
     */
    public static List<SearchHistoryItem> getSearchHistory(boolean isOffline) {
        SQLiteDatabase db = getDatabase();

        // Find all search history items, newest first
        String isOfflineString = isOffline ? "1" : "0";
        String selection = COLUMN_OFFLINE + " = ?";
        String[] selectionArgs = new String[]{isOfflineString};
        String orderBy = COLUMN_DATE_SEARCHED + " DESC";

        Cursor cursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, orderBy);

        // Loop over the found items and add them to the list
        List<SearchHistoryItem> searchHistory = new ArrayList<SearchHistoryItem>();
        while (cursor.moveToNext()) {
            searchHistory.add(new SearchHistoryItem(cursor));
        }
        cursor.close();

        // If it's empty. set the object to null
        if (searchHistory.size() <= 0) {
            searchHistory = null;
        }

        return searchHistory;
    }

    private static SQLiteDatabase getDatabase() {
        return DatabaseHelper.getInstance().getWritableDatabase();
    }
}
