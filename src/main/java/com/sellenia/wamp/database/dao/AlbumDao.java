/*
 * Stores album rows in SQLite and keeps two independent flags per row, favorite and offline, so
 * one album row can serve both lists. Writes go through update-then-insert: the row keyed by album
 * id is updated, and only when no row changed is a new one inserted. Removing an album from either
 * list clears its flag, then deletes the row together with its albumTracks links only when neither
 * flag is still set. Every method gets the database from the shared helper, and the bulk favorite
 * load wraps its per-album writes in one transaction.
 */
package com.sellenia.wamp.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.sellenia.wamp.database.DatabaseHelper;
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.model.FavoriteAlbum;

import java.util.ArrayList;
import java.util.List;

/**
 * Static-only access to the albums table; the column names are public so code outside this class
 * can read and write the same keys.
 */
public class AlbumDao {
    public static final String TABLE_NAME = "albums";

    public static final String COLUMN_ALBUM_ID = "albumId";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_ARTIST = "artist";
    public static final String COLUMN_ARTIST_ID = "artistId";
    public static final String COLUMN_IS_OFFLINE = "isOffline";
    public static final String COLUMN_IS_FAVORITE = "isFavorite";
    public static final String COLUMN_ALLOW_STREAMING = "allowStreaming";
    public static final String COLUMN_STREAM_START_DATE = "streamStartDate";
    public static final String COLUMN_DATE_ADDED = "dateAdded";
    public static final String COLUMN_OFFLINE_DATE_ADDED = "offlineDateAdded";
    public static final String COLUMN_NUMBER_OF_TRACKS = "numberOfTracks";
    public static final String COLUMN_NUMBER_OF_VOLUMES = "numberOfVolumes";
    public static final String COLUMN_DURATION = "duration";
    public static final String COLUMN_RELEASE_DATE = "releaseDate";
    public static final String COLUMN_STREAM_READY = "streamReady";
    public static final String COLUMN_REVISED_COPYRIGHT = "revisedCopyright";
    public static final String COLUMN_COVER = "cover";

    /**
     * albumId is both unique and the primary key with ON CONFLICT IGNORE, so SQLite skips an
     * insert for an id that is already stored instead of failing; new data for an existing album
     * only lands through the update step of the add methods.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE " + TABLE_NAME +
                    " (" + COLUMN_ALBUM_ID + " INTEGER UNIQUE PRIMARY KEY ON CONFLICT IGNORE" +
                    ", " + COLUMN_ALLOW_STREAMING + " BOOLEAN" +
                    ", " + COLUMN_ARTIST + " TEXT" +
                    ", " + COLUMN_ARTIST_ID + " INTEGER" +
                    ", " + COLUMN_COVER + " TEXT" +
                    ", " + COLUMN_DATE_ADDED + " INTEGER" +
                    ", " + COLUMN_DURATION + " INTEGER" +
                    ", " + COLUMN_IS_FAVORITE + " BOOLEAN" +
                    ", " + COLUMN_IS_OFFLINE + " BOOLEAN" +
                    ", " + COLUMN_NUMBER_OF_TRACKS + " INTEGER" +
                    ", " + COLUMN_NUMBER_OF_VOLUMES + " INTEGER" +
                    ", " + COLUMN_OFFLINE_DATE_ADDED + " INTEGER" +
                    ", " + COLUMN_RELEASE_DATE + " INTEGER" +
                    ", " + COLUMN_REVISED_COPYRIGHT + " STRING" +
                    ", " + COLUMN_STREAM_READY + " BOOLEAN" +
                    ", " + COLUMN_STREAM_START_DATE + " INTEGER" +
                    ", " + COLUMN_TITLE + " TEXT" +
                    ")";

    /**
     * Schema upgrade steps for tables created before these columns existed; CREATE_TABLE already
     * has both, and SQLite rejects ADD for a column that is present, so each must run only against
     * a table that lacks its column.
     */
    public static final String ALTER_TABLE_WITH_REVISED_COPYRIGHT =
            "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_REVISED_COPYRIGHT + " STRING";

    public static final String ALTER_TABLE_WITH_COVER =
            "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_COVER + " TEXT";

    // -------------------------------------------
    // DB related methods
    // -------------------------------------------

    public static void createTable(SQLiteDatabase db) throws SQLException {
        db.execSQL(CREATE_TABLE);
    }

    public static void alterTableWithRevisedCopyright(SQLiteDatabase db) throws SQLException {
        db.execSQL(ALTER_TABLE_WITH_REVISED_COPYRIGHT);
    }

    public static void alterTableWithCover(SQLiteDatabase db) throws SQLException {
        db.execSQL(ALTER_TABLE_WITH_COVER);
    }

    /**
     * A null where clause deletes every album row; returns the number of rows removed.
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
     * A null where clause updates every row; the return value is the number of rows changed, which
     * the add methods use to decide whether to insert.
     */
    protected static int update(ContentValues values, String whereClause, String[] whereArgs) {
        SQLiteDatabase sqLiteDatabase = getDatabase();
        return sqLiteDatabase.update(TABLE_NAME, values, whereClause, whereArgs);
    }

    // -------------------------------------------
    // Data related methods
    // -------------------------------------------

    public static void addAlbumToFavorites(FavoriteAlbum album) {
        ContentValues values = album.writeToContentValues();
        // Dropping the offline date keeps the date already stored for an album that is also
        // offline; on the insert path that column stays empty.
        values.remove(COLUMN_OFFLINE_DATE_ADDED);
        String whereClause = COLUMN_ALBUM_ID + " = ?";
        String[] whereArgs = new String[]{"" + album.getAlbumId()};
        // Upsert: 0 rows updated means no row exists for this id, so the same values are inserted.
        int rowsAffected = update(values, whereClause, whereArgs);
        if (rowsAffected == 0) {
            insert(values);
        }
    }

    /**
     * A null list does nothing.
     */
    public static void addAlbumsToFavorites(List<FavoriteAlbum> albums) {
        if (albums != null) {
            SQLiteDatabase db = getDatabase();
            try {
                // Each nested addAlbumToFavorites call gets the same open database from the
                // helper, so its writes join this transaction.
                db.beginTransaction();
                for (FavoriteAlbum album : albums) {
                    addAlbumToFavorites(album);
                }
                // Reached only if every album was written; if any call throws, endTransaction
                // rolls all of them back.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Unlike the favorite path, the album's offline date is written, and the offline flag is
     * forced to true whatever the model holds.
     */
    public static void addAlbumToOffline(Album album) {
        ContentValues values = album.writeToContentValues();
        values.put(COLUMN_IS_OFFLINE, true);
        String whereClause = COLUMN_ALBUM_ID + " = ?";
        String[] whereArgs = new String[]{"" + album.getAlbumId()};
        int rowsAffected = update(values, whereClause, whereArgs);
        if (rowsAffected == 0) {
            insert(values);
        }
    }

    /**
     * Empties the albums table and every album-track link; the two deletes are separate statements
     * with no shared transaction.
     */
    public static void clearAllAlbums() {
        delete();
        AlbumTracksDao.delete();
    }

    /**
     * Clears the favorite flag on every row but deletes nothing, so rows stay even when no flag is
     * left set.
     */
    public static void clearFavoriteAlbums() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_IS_FAVORITE, false);
        update(values);
    }

    public static void clearOfflineAlbums() {
        ContentValues values = new ContentValues();
        values.put(COLUMN_IS_OFFLINE, false);
        // SQLite stores the Boolean flags as 1 and 0, hence the comparison with 1; only rows that
        // are offline now are touched.
        String whereClause = COLUMN_IS_OFFLINE + " = 1";
        update(values, whereClause, null);
    }

    /**
     * Returns null, not an empty list, when no album is a favorite.
     */
    public static List<FavoriteAlbum> getFavoriteAlbums() {
        SQLiteDatabase db = getDatabase();
        String selection = COLUMN_IS_FAVORITE + " = 1";
        Cursor albumCursor = db.query(TABLE_NAME, null, selection, null, null, null, null);
        List<FavoriteAlbum> favoriteAlbums = new ArrayList<FavoriteAlbum>();
        while (albumCursor.moveToNext()) {
            favoriteAlbums.add(new FavoriteAlbum(albumCursor));
        }
        albumCursor.close();
        if (!(favoriteAlbums.size() > 0)) {
            favoriteAlbums = null;
        }
        return favoriteAlbums;
    }

    /**
     * Returns an empty list when nothing is offline, unlike the favorite and search methods, which
     * return null.
     */
    public static List<Album> getOfflineAlbums() {
        SQLiteDatabase db = getDatabase();
        String selection = COLUMN_IS_OFFLINE + " = 1";
        Cursor albumCursor = db.query(TABLE_NAME, null, selection, null, null, null, null);
        List<Album> offlineAlbums = new ArrayList<Album>();
        while (albumCursor.moveToNext()) {
            offlineAlbums.add(new Album(albumCursor));
        }
        albumCursor.close();

        return offlineAlbums;
    }

    /**
     * albumId is the primary key, so at most one row matches; returns null when the album is not
     * stored.
     */
    public static Album getAlbum(int albumId) {
        SQLiteDatabase db = getDatabase();
        String selection = COLUMN_ALBUM_ID + " = ?";
        String[] selectionArgs = new String[]{"" + albumId};
        Cursor albumCursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
        Album album = null;
        if (albumCursor.moveToFirst()) {
            album = new Album(albumCursor);
        }
        albumCursor.close();
        return album;
    }

    public static boolean isFavoriteAlbum(int albumId) {
        SQLiteDatabase db = getDatabase();
        String selection = COLUMN_ALBUM_ID + " = ? AND " + COLUMN_IS_FAVORITE + " = 1";
        String[] selectionArgs = new String[]{"" + albumId};
        Cursor albumCursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
        // moveToFirst is true only when a row matched both conditions, so an album that is stored
        // but not a favorite gives false.
        boolean isFavorite = albumCursor.moveToFirst();
        albumCursor.close();
        return isFavorite;
    }

    public static boolean isOfflineAlbum(int albumId) {
        SQLiteDatabase db = getDatabase();
        String selection = COLUMN_ALBUM_ID + " = ? AND " + COLUMN_IS_OFFLINE + " = 1";
        String[] selectionArgs = new String[]{"" + albumId};
        Cursor albumCursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
        boolean isOffline = albumCursor.moveToFirst();
        albumCursor.close();
        return isOffline;
    }

    /**
     * The flag is cleared before safeDelete runs so that its checks see the new state.
     */
    public static void removeAlbumFromFavorites(int albumId) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_IS_FAVORITE, false);
        String whereClause = COLUMN_ALBUM_ID + " = ?";
        String[] whereArgs = new String[]{"" + albumId};
        update(values, whereClause, whereArgs);
        // Example: an album that is both favorite and offline keeps its row here, since
        // isOfflineAlbum still finds it; an album only in favorites is deleted along with its
        // track links.
        safeDelete(albumId);
    }

    public static void removeAlbumFromOffline(int albumId) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_IS_OFFLINE, false);
        String whereClause = COLUMN_ALBUM_ID + " = ?";
        String[] whereArgs = new String[]{"" + albumId};
        update(values, whereClause, whereArgs);
        safeDelete(albumId);
    }

    /**
     * The same where clause works on albumTracks because that table names its album column albumId
     * too. If no album row exists at all, both checks are false and any albumTracks rows for that
     * id are still removed.
     */
    private static void safeDelete(int albumId) {
        if (!isFavoriteAlbum(albumId) && !isOfflineAlbum(albumId)) {
            String whereClause = COLUMN_ALBUM_ID + " = ?";
            String[] whereArgs = new String[]{"" + albumId};
            delete(whereClause, whereArgs);
            AlbumTracksDao.delete(whereClause, whereArgs);
        }
    }

    public static List<Album> searchFavoriteAlbums(String queryString, int limit) {
        SQLiteDatabase db = getDatabase();
        // Matches favorites whose title or artist contains the query; the same pattern is bound to
        // both placeholders.
        String selection = COLUMN_IS_FAVORITE + " = 1 AND (" + COLUMN_TITLE + " LIKE ? OR " + COLUMN_ARTIST + " LIKE ?)";
        // Example: the query blue becomes %blue%, which matches the title Kind of Blue because
        // SQLite LIKE ignores ASCII case by default.
        String likeArg = "%" + queryString + "%";
        String[] selectionArgs = new String[]{likeArg, likeArg};
        // The limit is passed as the LIMIT clause; the method returns null when nothing matches.
        Cursor favoriteAlbumsCursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, null, String.valueOf(limit));
        List<Album> favoriteAlbums = new ArrayList<Album>();
        while (favoriteAlbumsCursor.moveToNext()) {
            favoriteAlbums.add(new Album(favoriteAlbumsCursor));
        }
        favoriteAlbumsCursor.close();
        if (!(favoriteAlbums.size() > 0)) {
            favoriteAlbums = null;
        }
        return favoriteAlbums;
    }

    /**
     * Same search over offline albums, also returning null when nothing matches.
     */
    public static List<Album> searchOfflineAlbums(String queryString, int limit) {
        SQLiteDatabase db = getDatabase();
        String selection = COLUMN_IS_OFFLINE + " = 1 AND (" + COLUMN_TITLE + " LIKE ? OR " + COLUMN_ARTIST + " LIKE ?)";
        String likeArg = "%" + queryString + "%";
        String[] selectionArgs = new String[]{likeArg, likeArg};
        Cursor offlineAlbumsCursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, null, String.valueOf(limit));
        List<Album> offlineAlbums = new ArrayList<Album>();
        while (offlineAlbumsCursor.moveToNext()) {
            offlineAlbums.add(new Album(offlineAlbumsCursor));
        }
        offlineAlbumsCursor.close();
        if (!(offlineAlbums.size() > 0)) {
            offlineAlbums = null;
        }
        return offlineAlbums;
    }

    /**
     * Changes only an existing row: nothing is inserted when the album is not stored, and a null
     * album is ignored. The offline date is left out so the stored one survives.
     */
    public static void updateAlbum(Album album) {
        if (album != null) {
            ContentValues values = album.writeToContentValues();
            values.remove(COLUMN_OFFLINE_DATE_ADDED);
            String whereClause = COLUMN_ALBUM_ID + " = ?";
            String[] whereArgs = new String[]{"" + album.getAlbumId()};
            update(values, whereClause, whereArgs);
        }
    }

    // -------------------------------------------
    // Helper methods
    // -------------------------------------------

    private static SQLiteDatabase getDatabase() {
        // Each call asks the singleton helper again, which hands back its open writable database.
        return DatabaseHelper.getInstance().getWritableDatabase();
    }
}
