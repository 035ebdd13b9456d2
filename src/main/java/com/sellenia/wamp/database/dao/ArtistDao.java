/*
 * Stores artist rows in SQLite with a favorite flag and the date the artist was added. Writes use
 * update-then-insert keyed by artist id, and the bulk favorite load runs inside one transaction.
 * Unlike albums, removing or clearing favorites only clears the flag and keeps the row.
 */
package com.sellenia.wamp.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.sellenia.wamp.database.DatabaseHelper;
import com.sellenia.wamp.model.Artist;
import com.sellenia.wamp.model.FavoriteArtist;

import java.util.ArrayList;
import java.util.List;

public class ArtistDao {
    /**
     * Private here, unlike the table names in the other DAOs, so only this class can build SQL
     * against it.
     */
    private static final String TABLE_NAME = "artists";

    public static final String COLUMN_ARTIST_ID = "artistId";
    public static final String COLUMN_ARTIST_NAME = "artistName";
    public static final String COLUMN_IS_FAVORITE = "isFavorite";
    public static final String COLUMN_DATE_ADDED = "dateAdded";
    public static final String COLUMN_PICTURE = "picture";

    /**
     * artistId is unique and the primary key with ON CONFLICT IGNORE, so an insert for a stored id
     * is skipped, and new data for that artist must go through update.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME +
                    " (" + COLUMN_ARTIST_ID + " INTEGER UNIQUE PRIMARY KEY ON CONFLICT IGNORE" +
                    ", " + COLUMN_ARTIST_NAME + " TEXT" +
                    ", " + COLUMN_DATE_ADDED + " INTEGER" +
                    ", " + COLUMN_IS_FAVORITE + " BOOLEAN" +
                    ", " + COLUMN_PICTURE + " TEXT" +
                    ")";

    /**
     * Adds the picture column to a table created without it; CREATE_TABLE already has it, and
     * SQLite rejects adding a column that already exists.
     */
    public static final String ALTER_TABLE_WITH_PICTURE =
            "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_PICTURE + " TEXT";

    // -------------------------------------------
    // DB related methods
    // -------------------------------------------

    public static void createTable(SQLiteDatabase db) throws SQLException {
        db.execSQL(CREATE_TABLE);
    }

    public static void alterTableWithPicture(SQLiteDatabase db) throws SQLException {
        db.execSQL(ALTER_TABLE_WITH_PICTURE);
    }

    /**
     * A null where clause deletes every artist row.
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

    protected static int update(ContentValues values) {
        return update(values, null, null);
    }

    /**
     * Returns the number of rows changed; the add methods insert only when this is 0.
     */
    protected static int update(ContentValues values, String whereClause, String[] whereArgs) {
        SQLiteDatabase sqLiteDatabase = getDatabase();
        return sqLiteDatabase.update(TABLE_NAME, values, whereClause, whereArgs);
    }

    // -------------------------------------------
    // Data related methods
    // -------------------------------------------

    public static void addArtistToFavorites(FavoriteArtist artist) {
        // On an existing row only the flag and the added date change, so the stored name and
        // picture stay as they are.
        ContentValues values = new ContentValues();
        values.put(COLUMN_IS_FAVORITE, true);
        values.put(COLUMN_DATE_ADDED, artist.getDateAdded());
        String whereClause = COLUMN_ARTIST_ID + " = ?";
        String[] whereArgs = new String[]{"" + artist.getArtistId()};
        int rowsAffected = update(values, whereClause, whereArgs);
        if (rowsAffected == 0) {
            // When no row exists yet, the full artist values are inserted instead.
            insert(artist.writeToContentValues());
        }
    }

    /**
     * A null list does nothing.
     */
    public static void addArtistsToFavorites(List<FavoriteArtist> artists) {
        if (artists != null) {
            SQLiteDatabase db = getDatabase();
            try {
                // The nested update and insert calls reach the same database through the helper,
                // so they join this transaction; a throw before setTransactionSuccessful rolls all
                // of them back.
                db.beginTransaction();
                for (FavoriteArtist artist : artists) {
                    String selection = COLUMN_ARTIST_ID + " = ?";
                    String[] selectionArgs = new String[]{"" + artist.getArtistId()};
                    // Unlike addArtistToFavorites, the full artist values overwrite an existing
                    // row here; writeToContentValues is called again for the insert, giving a
                    // fresh set of values.
                    int affectedRows = update(artist.writeToContentValues(), selection, selectionArgs);
                    if (affectedRows == 0) {
                        insert(artist.writeToContentValues());
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Plain upsert of the full artist values, keyed by id.
     */
    public static void addArtist(Artist artist) {
        ContentValues values = artist.writeToContentValues();
        String whereClause = COLUMN_ARTIST_ID + " = ?";
        String[] whereArgs = new String[]{"" + artist.getArtistId()};
        int rowsAffected = update(values, whereClause, whereArgs);
        if (rowsAffected == 0) {
            insert(values);
        }
    }

    /**
     * Deletes every artist row, favorite or not.
     */
    public static void clearAllArtists() {
        delete();
    }

    /**
     * Clears the flag on every row and deletes nothing.
     */
    public static void clearFavoriteArtists() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_IS_FAVORITE, false);
        update(values);
    }

    /**
     * Returns null, not an empty list, when no artist is a favorite.
     */
    public static List<FavoriteArtist> getFavoriteArtists() {
        SQLiteDatabase db = getDatabase();
        String selection = COLUMN_IS_FAVORITE + " = 1";
        Cursor artistsCursor = db.query(TABLE_NAME, null, selection, null, null, null, null);
        List<FavoriteArtist> favoriteArtists = new ArrayList<FavoriteArtist>();
        while (artistsCursor.moveToNext()) {
            favoriteArtists.add(new FavoriteArtist(artistsCursor));
        }
        artistsCursor.close();

        if (!(favoriteArtists.size() > 0)) {
            favoriteArtists = null;
        }

        return favoriteArtists;
    }

    /**
     * Returns null when no row exists for the id; the primary key allows at most one.
     */
    public static Artist getArtist(int artistId) {
        SQLiteDatabase db = getDatabase();
        String selection = COLUMN_ARTIST_ID + " = ?";
        String[] selectionArgs = new String[]{"" + artistId};
        Cursor artistCursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
        Artist artist = null;
        if (artistCursor.moveToFirst()) {
            artist = new Artist(artistCursor);
        }
        artistCursor.close();
        return artist;
    }

    public static boolean isFavoriteArtist(int artistId) {
        SQLiteDatabase db = getDatabase();
        String selection = COLUMN_ARTIST_ID + " = ? AND " + COLUMN_IS_FAVORITE + " = 1";
        String[] selectionArgs = new String[]{"" + artistId};
        Cursor artistCursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
        // True only when a row has this id and its flag stored as 1.
        boolean isFavorite = artistCursor.moveToFirst();
        artistCursor.close();
        return isFavorite;
    }

    /**
     * The row stays after the flag is cleared; an unknown id changes no rows.
     */
    public static void removeArtistFromFavorites(int artistId) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_IS_FAVORITE, false);
        String whereClause = COLUMN_ARTIST_ID + " = ?";
        String[] whereArgs = new String[]{"" + artistId};
        update(values, whereClause, whereArgs);
    }

    /**
     * Matches on the name only. Example: the query ray becomes %ray% and matches Ray Charles;
     * returns at most limit rows, or null when none match.
     */
    public static List<Artist> searchFavoriteArtists(String queryString, int limit) {
        SQLiteDatabase db = getDatabase();
        String selection = COLUMN_IS_FAVORITE + " = 1 AND " + COLUMN_ARTIST_NAME + " LIKE ?";
        String[] selectionArgs = new String[]{"%" + queryString + "%"};
        Cursor favoriteArtistsCursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, null, String.valueOf(limit));
        List<Artist> favoriteArtists = new ArrayList<Artist>();
        while (favoriteArtistsCursor.moveToNext()) {
            favoriteArtists.add(new Artist(favoriteArtistsCursor));
        }
        favoriteArtistsCursor.close();
        if (!(favoriteArtists.size() > 0)) {
            favoriteArtists = null;
        }
        return favoriteArtists;
    }

    // -------------------------------------------
    // Helper methods
    // -------------------------------------------

    private static SQLiteDatabase getDatabase() {
        // Writable database from the shared helper.
        return DatabaseHelper.getInstance().getWritableDatabase();
    }
}
