/*
 * Keeps a local SQLite cache of playlists keyed by uuid. Each row carries independent favorite,
 * offline and private flags, plus sync state in isTracksSet and isDirty. Writers upsert: they
 * update the row by uuid and insert only when no row matched, because the uuid key ignores
 * conflicting inserts. Most writers drop offlineDateAdded so a stored value survives. The favorite
 * and user-playlist writers flag a row dirty when its stored lastUpdated is older than the
 * incoming one. Readers select rows by flag and return null instead of an empty list.
 */
package com.sellenia.wamp.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.database.DatabaseHelper;
import com.sellenia.wamp.enums.DataSource;
import com.sellenia.wamp.model.FavoritePlaylist;
import com.sellenia.wamp.model.Playlist;

import java.util.ArrayList;
import java.util.List;

public class PlaylistDao {

    private static final String TABLE_NAME = "playlists";
    public static final String COLUMN_COUNT = "count";
    public static final String COLUMN_CREATED_BY_NICK_NAME = "createdByNickName";
    public static final String COLUMN_DATE_ADDED = "dateAdded";
    public static final String COLUMN_DESC = "desc";
    public static final String COLUMN_DURATION = "duration";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_IMAGE = "image";
    public static final String COLUMN_IS_FAVORITE = "isFavorite";
    public static final String COLUMN_IS_OFFLINE = "isOffline";
    public static final String COLUMN_IS_PRIVATE = "isPrivate";
    public static final String COLUMN_LAST_UPDATED = "lastUpdated";
    public static final String COLUMN_OFFLINE_DATE_ADDED = "offlineDateAdded";
    public static final String COLUMN_PLAYLIST_NAME = "playlistName";
    public static final String COLUMN_PROFILE_ID = "profileId";
    public static final String COLUMN_REGISTERED_DATE = "registeredDate";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_UUID = "uuid";
    public static final String COLUMN_IS_TRACKS_SET = "isTracksSet";
    public static final String COLUMN_IS_DIRTY = "isDirty";
    /**
     * uuid is the primary key with ON CONFLICT IGNORE, so inserting an existing uuid keeps the old
     * row unchanged; that is why the writers try an update first. isTracksSet is 0 when an insert
     * omits it.
     */
    private static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
            COLUMN_COUNT + " INTEGER, " +
            COLUMN_CREATED_BY_NICK_NAME + " TEXT, " +
            COLUMN_DATE_ADDED  + " INTEGER, " +
            COLUMN_DESC + " TEXT, " +
            COLUMN_DURATION + " INTEGER, " +
            COLUMN_ID + " INTEGER, " +
            COLUMN_IMAGE + " TEXT, " +
            COLUMN_IS_FAVORITE  + " BOOLEAN, " +
            COLUMN_IS_OFFLINE + " BOOLEAN, " +
            COLUMN_IS_TRACKS_SET + " BOOLEAN DEFAULT 0, " +
            COLUMN_IS_DIRTY + " BOOLEAN, " +
            COLUMN_IS_PRIVATE + " BOOLEAN, " +
            COLUMN_LAST_UPDATED + " INTEGER, " +
            COLUMN_OFFLINE_DATE_ADDED + " INTEGER, " +
            COLUMN_PLAYLIST_NAME + " TEXT, " +
            COLUMN_PROFILE_ID + " INTEGER, " +
            COLUMN_REGISTERED_DATE + " INTEGER, " +
            COLUMN_TYPE + " TEXT, " +
            COLUMN_UUID + " TEXT UNIQUE PRIMARY KEY ON CONFLICT IGNORE)";

    /**
     * Adds the image column to an existing table. createTable already includes it, and SQLite
     * rejects a duplicate column with SQLException.
     */
    public final static String ALTER_TABLE_WITH_IMAGE =
            "ALTER TABLE " + TABLE_NAME + " ADD " +
                    COLUMN_IMAGE + " TEXT";

    public static void createTable(SQLiteDatabase database) throws SQLException {
        database.execSQL(CREATE_TABLE);
    }

    public static void alterTableWithImage(SQLiteDatabase database) throws SQLException {
        database.execSQL(ALTER_TABLE_WITH_IMAGE);
    }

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
     * With no where clause the values are written to every row.
     */
    protected static int update(ContentValues contentValues) {
        return PlaylistDao.update(contentValues, null, null);
    }

    protected static int update(ContentValues contentValues, String whereClause, String[] whereArgs) {
        return getDatabase().update(TABLE_NAME, contentValues, whereClause, whereArgs);
    }

    /**
     * Caches the playlist only if it belongs to the logged-in user or is already stored as a
     * favorite or offline playlist; otherwise nothing happens. isDirty is stored as the inverse of
     * isTracksSet, so a playlist without its tracks fails getPlaylist's synced filter.
     */
    public static void addPlaylist(Playlist playlist) {

        if (playlist.getProfileId() == UserSession.getInstance().getLogin().getUserId() ||
                isFavoritePlaylist(playlist.getUuid()) ||
                isOfflinePlaylist(playlist.getUuid())) {

            ContentValues contentValues = playlist.writeToContentValues();
            contentValues.put(COLUMN_IS_TRACKS_SET, playlist.isTracksSet());
            contentValues.put(COLUMN_IS_DIRTY, !playlist.isTracksSet());

            // Keep the stored offlineDateAdded unchanged
            contentValues.remove(COLUMN_OFFLINE_DATE_ADDED);

            String whereClause = COLUMN_UUID + " = ?";
            String[] whereArgs = {playlist.getUuid()};

            // update returns the number of rows matched by uuid. Only 0 leads to an insert, and
            // that new row has no offlineDateAdded because it was removed above.
            if (PlaylistDao.update(contentValues, whereClause, whereArgs) == 0) {
                PlaylistDao.insert(contentValues);
            }
        }
    }

    /**
     * A null list does nothing. All upserts share one transaction, so an exception rolls back the
     * whole batch.
     */
    public static void addPlaylistsToFavorites(List<FavoritePlaylist> playlistList) {

        if (playlistList != null) {
            SQLiteDatabase database = getDatabase();

            try {
                database.beginTransaction();

                for (FavoritePlaylist playlist : playlistList) {
                    ContentValues contentValues = playlist.writeToContentValues();

                    // Keep the stored offlineDateAdded unchanged
                    contentValues.remove(COLUMN_OFFLINE_DATE_ADDED);

                    String table = TABLE_NAME;

                    String[] columns = null;

                    // Matches only a stored copy whose lastUpdated is older than the incoming one.
                    // Example: stored 100 and incoming 150 match, so the row is flagged dirty. A
                    // stored 150, or no stored row, means no isDirty value is added here.
                    String selection = COLUMN_UUID + " = ? AND " + COLUMN_LAST_UPDATED + " < ?";
                    String[] selectionArgs = new String[] { playlist.getUuid(), playlist.getLastUpdated() + "" };

                    String groupBy = null;
                    String having = null;
                    String orderBy = null;

                    Cursor cursor = database.query(table,
                            columns, selection, selectionArgs, groupBy, having, orderBy);

                    if (cursor.moveToFirst()) {
                        contentValues.put(COLUMN_IS_DIRTY, true);
                        // Found playlist stored in database that has been modified externally
                    }

                    cursor.close();

                    String whereClause = COLUMN_UUID + " = ?";
                    String[] whereArgs = {playlist.getUuid()};

                    if (PlaylistDao.update(contentValues, whereClause, whereArgs) == 0) {
                        PlaylistDao.insert(contentValues);
                    }
                }

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * A single-item upsert without the staleness check, so no isDirty value is added here.
     */
    public static void addPlaylistToFavorites(FavoritePlaylist favoritePlaylist) {
        ContentValues contentValues = favoritePlaylist.writeToContentValues();

        // Keep the stored offlineDateAdded unchanged
        contentValues.remove(COLUMN_OFFLINE_DATE_ADDED);

        String whereClause = COLUMN_UUID + " = ?";
        String[] whereArgs = {favoritePlaylist.getUuid()};

        if (update(contentValues, whereClause, whereArgs) == 0) {
            PlaylistDao.insert(contentValues);
        }
    }

    /**
     * Unlike the other writers, this keeps whatever writeToContentValues supplies for
     * offlineDateAdded, so that value is written. isOffline is forced on, and isDirty is the
     * inverse of isTracksSet.
     */
    public static void addPlaylistToOffline(Playlist offlinePlaylist) {
        ContentValues contentValues = offlinePlaylist.writeToContentValues();
        contentValues.put(COLUMN_IS_OFFLINE, true);
        contentValues.put(COLUMN_IS_TRACKS_SET, offlinePlaylist.isTracksSet());
        contentValues.put(COLUMN_IS_DIRTY, !offlinePlaylist.isTracksSet());

        String whereClause = COLUMN_UUID + " = ?";
        String[] whereArgs = { offlinePlaylist.getUuid() };

        if (PlaylistDao.update(contentValues, whereClause, whereArgs) == 0) {
            PlaylistDao.insert(contentValues);
        }
    }

    /**
     * Sets isPrivate, the flag getUserPlaylists selects on. The row is flagged dirty when the
     * stored lastUpdated is older, the same check addPlaylistsToFavorites makes.
     */
    public static void addUserPlaylist(Playlist userPlaylist) {
        SQLiteDatabase database = getDatabase();

        ContentValues contentValues = userPlaylist.writeToContentValues();
        contentValues.put(COLUMN_IS_PRIVATE, true);

        // Keep the stored offlineDateAdded unchanged
        contentValues.remove(COLUMN_OFFLINE_DATE_ADDED);

        String table = TABLE_NAME;

        String[] columns = null;

        String selection = COLUMN_UUID + " = ? AND " + COLUMN_LAST_UPDATED + " < ?";
        String[] selectionArgs = new String[] { userPlaylist.getUuid(), userPlaylist.getLastUpdated() + "" };

        String groupBy = null;
        String having = null;
        String orderBy = null;

        Cursor cursor = database.query(table,
                columns, selection, selectionArgs, groupBy, having, orderBy);

        if (cursor.moveToFirst()) {
            contentValues.put(COLUMN_IS_DIRTY, true);
            // Found playlist stored in database that has been modified externally
        }

        cursor.close();

        String whereClause = COLUMN_UUID + " = ?";
        String[] whereArgs = {userPlaylist.getUuid()};

        if (PlaylistDao.update(contentValues, whereClause, whereArgs) == 0) {
            PlaylistDao.insert(contentValues);
        }
    }

    /**
     * A null list does nothing. Each addUserPlaylist call runs inside this one transaction on the
     * database from getDatabase, so a failure in any item rolls back all of them.
     */
    public static void addUserPlaylists(List<Playlist> userPlaylistList) {
        if (userPlaylistList != null) {
            SQLiteDatabase database = getDatabase();

            try {
                database.beginTransaction();

                for (Playlist playlist : userPlaylistList) {
                    addUserPlaylist(playlist);
                }

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Deletes every playlist row, then calls PlaylistTracksDao.delete(); the two deletes share no
     * transaction.
     */
    public static void clearAllPlaylists() {
        PlaylistDao.delete();

        PlaylistTracksDao.delete();
    }

    /**
     * Clears the favorite flag on every row without deleting any, so offline and user playlists
     * stay cached.
     */
    public static void clearFavoritePlaylists() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_IS_FAVORITE, false);

        update(contentValues);
    }

    /**
     * Touches only rows that are currently offline, unlike the other clear methods, which update
     * every row.
     */
    public static void clearOfflinePlaylists() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_IS_OFFLINE, false);

        String whereClause = COLUMN_IS_OFFLINE + " = 1";

        update(contentValues, whereClause, null);
    }

    /**
     * Unsets isPrivate on every row; the rows themselves stay.
     */
    public static void clearUserPlaylists() {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_IS_PRIVATE, false);

        update(contentValues);
    }

    /**
     * A null or empty uuid is ignored. Only the playlist row is deleted here.
     */
    public static void deletePlaylist(String uuid) {
        if (uuid != null && !uuid.equals("")) {
            String whereClause = COLUMN_UUID + " = ?";
            String[] args = { uuid };

            PlaylistDao.delete(whereClause, args);
        }
    }

    /**
     * Returns null, not an empty list, when no row has isFavorite = 1. No order is requested, so
     * rows come in whatever order SQLite yields.
     */
    public static List<FavoritePlaylist> getFavoritePlaylists() {
        String selection = COLUMN_IS_FAVORITE + " = 1";

        Cursor cursor = getDatabase().query(TABLE_NAME, null,
                selection, null, null, null, null);

        List<FavoritePlaylist> playlistList = new ArrayList<FavoritePlaylist>();

        while (cursor.moveToNext()) {
            FavoritePlaylist playlist = new FavoritePlaylist(cursor);

            playlistList.add(playlist);
        }

        cursor.close();

        if (playlistList.size() <= 0 ) {
            playlistList = null;
        }

        return playlistList;
    }

    public static List<Playlist> getOfflinePlaylists() {
        String selection = COLUMN_IS_OFFLINE + " = 1";

        Cursor cursor = getDatabase().query(TABLE_NAME, null,
                selection, null, null, null, null);

        List<Playlist> playlists = new ArrayList<Playlist>();

        while (cursor.moveToNext()) {
            Playlist favoritePlaylistMetadata = new Playlist(cursor);

            playlists.add(favoritePlaylistMetadata);
        }

        cursor.close();

        if (playlists.size() <= 0 ) {
            playlists = null;
        }

        return playlists;
    }

    public static Playlist getPlaylist(String uuid) {
        return getPlaylist(uuid, true);
    }

    /**
     * With onlyIfSynced, the row must also have isTracksSet = 1 and isDirty = 0; a NULL isDirty
     * fails that test too. Returns null for a null or empty uuid or no match. A playlist that is
     * found is tagged DataSource.DATABASE.
     */
    public static Playlist getPlaylist(String uuid, boolean onlyIfSynced) {
        Playlist playlist = null;

        if (uuid != null && !uuid.equals("")) {
            String table = TABLE_NAME;

            String[] columns = null;

            String selection = COLUMN_UUID + " = ?";
            if (onlyIfSynced) {
                selection = selection + " AND " + COLUMN_IS_TRACKS_SET + " = 1 AND " + COLUMN_IS_DIRTY + " = 0";
            }

            String[] selectionArgs = { uuid };

            String groupBy = null;
            String having = null;
            String orderBy = null;

            Cursor cursor = getDatabase().query(table,
                    columns, selection, selectionArgs, groupBy, having, orderBy);

            if (cursor.moveToFirst()) {
                playlist = new Playlist(cursor);
                playlist.setDataSource(DataSource.DATABASE);
            }

            cursor.close();
        }

        return playlist;
    }

    public static List<Playlist> getUserPlaylists() {
        String selection = COLUMN_IS_PRIVATE  + " = 1";

        Cursor cursor = getDatabase().query(TABLE_NAME, null,
                selection, null, null, null, null);

        List<Playlist> userPlaylistList = new ArrayList<Playlist>();

        while (cursor.moveToNext()) {
            Playlist userPlaylist = new Playlist(cursor);

            userPlaylistList.add(userPlaylist);
        }

        cursor.close();

        if (userPlaylistList.size() <= 0 ) {
            userPlaylistList = null;
        }

        return userPlaylistList;
    }

    /**
     * False for a null or empty uuid; otherwise true only when a row with this uuid has isFavorite
     * = 1.
     */
    public static boolean isFavoritePlaylist(String uuid) {
        boolean isFavoritePlaylist = false;

        if (uuid != null && !uuid.equals("")) {
            String selection = COLUMN_UUID + " = ?" + " AND " + COLUMN_IS_FAVORITE + " = 1";
            String[] selectionArgs = {uuid};

            Cursor cursor = getDatabase().query(TABLE_NAME, null, selection, selectionArgs, null, null, null);

            if (cursor.moveToFirst()) {
                isFavoritePlaylist = true;
            }

            cursor.close();
        }

        return isFavoritePlaylist;
    }

    public static boolean isOfflinePlaylist(String uuid) {
        boolean isOfflinePlaylist = false;

        if (uuid != null && !uuid.equals("")) {
            String selection = COLUMN_UUID + " = ?" + " AND " + COLUMN_IS_OFFLINE + " = 1";
            String[] selectionArgs = {uuid};

            Cursor cursor = getDatabase().query(TABLE_NAME, null, selection, selectionArgs, null, null, null);

            if (cursor.moveToFirst()) {
                isOfflinePlaylist = true;
            }

            cursor.close();
        }

        return isOfflinePlaylist;
    }

    /**
     * Clears only the flag, so the row stays cached even when no other flag is set.
     */
    public static void removePlaylistFromFavorites(String uuid) {
        if (uuid != null && !uuid.equals("")) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_IS_FAVORITE, false);

            String whereClause = COLUMN_UUID + " = ?";
            String[] whereArgs = {uuid};

            PlaylistDao.update(contentValues, whereClause, whereArgs);
        }
    }

    public static void removePlaylistFromOffline(String uuid) {
        if (uuid != null && !uuid.equals("")) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_IS_OFFLINE, false);

            String whereClause = COLUMN_UUID + " = ?";
            String[] whereArgs = {uuid};

            PlaylistDao.update(contentValues, whereClause, whereArgs);
        }
    }

    /**
     * Substring match on name among offline playlists, at most limit rows. Example: "rock" matches
     * "Hard Rock Mix" because SQLite LIKE ignores ASCII case by default. A % or _ in the query
     * also acts as a wildcard. Returns null when nothing matches.
     */
    public static List<Playlist> searchOfflinePlaylists(String searchQueryString, int limit) {
        String table = TABLE_NAME;

        String[] columns = null;

        String selection = COLUMN_IS_OFFLINE + " = 1"
                + " AND "
                + COLUMN_PLAYLIST_NAME + " LIKE ?";

        String[] selectionArgs = { "%" + searchQueryString + "%" };

        String groupBy = null;
        String having = null;
        String orderBy = null;

        Cursor cursor = getDatabase().query(table,
                columns, selection, selectionArgs, groupBy, having, orderBy, String.valueOf(limit));

        List<Playlist> playlistList = new ArrayList<Playlist>();

        while (cursor.moveToNext()) {
            Playlist databasePlaylist = new Playlist(cursor);
            playlistList.add(databasePlaylist);
        }

        cursor.close();

        if (playlistList.size() <= 0 ) {
            playlistList = null;
        }

        return playlistList;
    }

    /**
     * An upsert with the caller's isDirty. isTracksSet is not set here, and the stored
     * offlineDateAdded stays unchanged.
     */
    public static void updatePlaylist(Playlist playlist, boolean isDirty) {
        ContentValues contentValues = playlist.writeToContentValues();
        contentValues.put(COLUMN_IS_DIRTY, isDirty);

        // Keep the stored offlineDateAdded unchanged
        contentValues.remove(COLUMN_OFFLINE_DATE_ADDED);

        String whereClause = PlaylistDao.COLUMN_UUID + " = ?";
        String[] whereArgs = { playlist.getUuid() };

        if (PlaylistDao.update(contentValues, whereClause, whereArgs) == 0) {
            PlaylistDao.insert(contentValues);
        }
    }

    /**
     * Every method reaches the same helper's writable database through this call.
     */
    private static SQLiteDatabase getDatabase() {
        return DatabaseHelper.getInstance().getWritableDatabase();
    }
}
