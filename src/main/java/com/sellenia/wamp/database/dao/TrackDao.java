/*
 * Manages the shared tracks table, one row per trackId, which favorites, offline tracks, the play
 * queue and playlists all refer to. A favorite is a flag on the row, not a separate table: adding
 * a favorite upserts the row, and removing one clears the flag and then calls safeDelete.
 * safeDelete drops the row only once no favorite flag and no offline, play-queue or playlist
 * reference remains. Other classes in the package call the protected insert, delete and safeDelete
 * helpers, and the batch writes run inside a transaction on the helper's writable database.
 */
package com.sellenia.wamp.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;

import com.sellenia.wamp.database.DatabaseHelper;
import com.sellenia.wamp.model.FavoriteTrack;
import com.sellenia.wamp.model.Track;

import java.util.ArrayList;
import java.util.List;

public class TrackDao {
    public static final  String TABLE_NAME            = "tracks";
    public static final  String COLUMN_TRACK_ID       = "trackId";
    public static final  String COLUMN_ALBUM          = "album";
    public static final  String COLUMN_ALBUM_COVER = "albumCover";
    public static final  String COLUMN_ALBUM_ID       = "albumId";
    public static final  String COLUMN_ALLOW_STREAMING = "allowStreaming";
    public static final  String COLUMN_ARTIST         = "artist";
    public static final  String COLUMN_ARTIST_ID      = "artistId";
    public static final  String COLUMN_DATE_ADDED     = "dateAdded";
    public static final  String COLUMN_DURATION       = "duration";
    public static final  String COLUMN_STREAM_READY = "streamReady";
    public static final  String COLUMN_STREAM_START_DATE = "streamStartDate";
    public static final  String COLUMN_IS_FAVORITE    = "isFavorite";
    public static final  String COLUMN_TITLE          = "title";
    public static final  String COLUMN_TRACK_NUMBER   = "trackNumber";
    public static final  String COLUMN_VERSION        = "version";
    public static final  String COLUMN_VOLUME_NUMBER  = "volumeNumber";
    /**
     * trackId is the primary key with ON CONFLICT IGNORE, so insert never replaces an existing
     * track and callers that need new values update first. SQLite stores the BOOLEAN columns as
     * the integers 0 and 1, which is why queries compare isFavorite with 1.
     */
    private static final String CREATE_TABLE          = "CREATE TABLE " +
            TABLE_NAME + " (" +
            COLUMN_ALBUM + " TEXT, " +
            COLUMN_ALBUM_COVER + " TEXT, " +
            COLUMN_ALBUM_ID + " INTEGER, " +
            COLUMN_ALLOW_STREAMING + " BOOLEAN, " +
            COLUMN_ARTIST + " TEXT, " +
            COLUMN_ARTIST_ID + " INTEGER, " +
            COLUMN_DATE_ADDED + " INTEGER, " +
            COLUMN_DURATION + " INTEGER, " +
            COLUMN_IS_FAVORITE + " BOOLEAN, " +
            COLUMN_STREAM_READY + " BOOLEAN, " +
            COLUMN_STREAM_START_DATE + " INTEGER, " +
            COLUMN_TITLE + " TEXT, " +
            COLUMN_TRACK_ID + " INTEGER UNIQUE PRIMARY KEY ON CONFLICT IGNORE, " +
            COLUMN_TRACK_NUMBER + " INTEGER, " +
            COLUMN_VERSION + " TEXT, " +
            COLUMN_VOLUME_NUMBER + " INTEGER" +
            ")";

    /**
     * Adds the albumCover column to a tracks table that was created without it; SQLite rejects the
     * statement if the column already exists, so it fits only an upgrade path for such databases.
     */
    public static final  String ALTER_TABLE_WITH_ALBUM_COVER           = "ALTER TABLE tracks ADD albumCover TEXT";

    public static void createTable(SQLiteDatabase db) throws SQLException {
        db.execSQL(CREATE_TABLE);
    }

    public static void alterTableWithAlbumCover(SQLiteDatabase newDb) throws SQLException {
        newDb.execSQL(ALTER_TABLE_WITH_ALBUM_COVER);
    }

    /**
     * A null selection removes every track row.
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
     * Without a selection this changes every row in the table.
     */
    protected static int update(ContentValues contentValues) {
        return update(contentValues, null, null);
    }

    protected static int update(ContentValues contentValues, String where, String[] whereArgs) {
        return getDatabase().update(TABLE_NAME, contentValues, where, whereArgs);
    }

    /**
     * Upserts each favorite by trackId inside one transaction; a disk I/O failure is printed and
     * the whole batch is rolled back, and a null list does nothing.
     */
    public static void addTracksToFavorites(List<FavoriteTrack> tracks) {
        if (tracks != null) {
            SQLiteDatabase db = getDatabase();
            try {
                db.beginTransaction();

                // Loop over all tracks and update or insert each one
                for (FavoriteTrack track : tracks) {
                    // Find out if we need to insert or update
                    String where = COLUMN_TRACK_ID + " = ?";
                    String[] whereArgs = new String[]{track.getTrackId() + ""};
                    // update returns how many rows changed, and 0 means the track is not stored
                    // yet, so it is inserted.
                    if (update(track.writeToContentValues(), where, whereArgs) == 0) {
                        insert(track.writeToContentValues());
                    }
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
     * The same upsert as the batch method, without a transaction; track must not be null.
     */
    public static void addTrackToFavorites(FavoriteTrack track) {
        ContentValues trackContentValues = track.writeToContentValues();
        String where = COLUMN_TRACK_ID + " = ?";
        String[] whereArgs = new String[]{track.getTrackId() + ""};
        if (update(trackContentValues, where, whereArgs) == 0) {
            insert(trackContentValues);
        }
    }

    /**
     * Empties the tracks, offline and encrypted tables completely, regardless of what still refers
     * to them.
     */
    public static void clearAllTracks() {
        // Delete all track data from the database
        TrackDao.delete();
        OfflineTracksDao.delete();
        EncryptedTracksDao.delete();
    }

    /**
     * Clears the flag on every row but deletes none, so former favorites that nothing else uses
     * stay in the table.
     */
    public static void clearFavoriteTracks() {
        // Reset the favorite track for all tracks
        ContentValues contentValues = new ContentValues();
        contentValues.put(TrackDao.COLUMN_IS_FAVORITE, false);
        update(contentValues);
    }

    /**
     * Returns null rather than an empty list when no track is flagged.
     */
    public static List<FavoriteTrack> getFavoriteTracks() {
        String selection = TrackDao.COLUMN_IS_FAVORITE + " = 1";
        Cursor cursor = getDatabase().query(TrackDao.TABLE_NAME, null, selection, null, null, null, null);

        // Loop over the found tracks and add them to the list
        List<FavoriteTrack> favoriteTracks = new ArrayList<FavoriteTrack>();
        while (cursor.moveToNext()) {
            favoriteTracks.add(new FavoriteTrack(cursor));
        }
        cursor.close();

        // If it's empty. set the object to null
        if (favoriteTracks.size() <= 0) {
            favoriteTracks = null;
        }

        return favoriteTracks;
    }

    /**
     * Returns null when no row has this trackId.
     */
    public static Track getTrack(int trackId) {
        Track track = null;

        // Get the track object
        String selection = TrackDao.COLUMN_TRACK_ID + " = ?";
        String[] selectionArgs = new String[]{trackId + ""};
        Cursor cursor = getDatabase().query(TrackDao.TABLE_NAME, null, selection, selectionArgs, null, null, null);

        if (cursor.moveToFirst()) {
            track = new Track(cursor);
        }
        cursor.close();

        return track;
    }

    public static boolean isFavoriteTrack(int trackId) {
        String selection = TrackDao.COLUMN_TRACK_ID + " = ? AND " + TrackDao.COLUMN_IS_FAVORITE + " = 1";
        String[] selectionArgs = new String[]{trackId + ""};
        Cursor cursor = getDatabase().query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
        boolean result = cursor.moveToFirst();
        cursor.close();
        return result;
    }

    public static void removeTrackFromFavorites(int trackId) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_IS_FAVORITE, false);
        String where = COLUMN_TRACK_ID + " = ?";
        String[] whereArgs = new String[]{trackId + ""};
        update(contentValues, where, whereArgs);
        // Runs after the flag is cleared, so isFavoriteTrack is already false and the row goes
        // unless another list still uses it.
        safeDelete(trackId);
    }

    /**
     * Deletes the row only when the track is not a favorite and has no offline, play-queue or
     * playlist reference; a playlist reference under any uuid counts. Each check is a separate
     * query that runs outside any transaction.
     */
    protected static void safeDelete(int trackId) {
        if (!isFavoriteTrack(trackId) && !OfflineTracksDao.isOfflineTrack(trackId) && !PlayQueueTracksDao.isPlayQueueTrack(trackId) && !PlaylistTracksDao.isPlaylistTrack(trackId)) {
            String where = COLUMN_TRACK_ID + " = ?";
            String[] whereArgs = new String[]{trackId + ""};
            delete(where, whereArgs);
        }
    }

    /**
     * Only rows that already exist are changed; a track with no stored row is skipped, because
     * update matches nothing and no insert follows. Exceptions are not caught here, so
     * endTransaction rolls back the batch and the error reaches the caller.
     */
    public static void updateTracks(List<Track> tracks) {
        if (tracks != null) {
            SQLiteDatabase db = getDatabase();
            try {
                db.beginTransaction();

                // Loop over all tracks and update their stored values
                for (Track track : tracks) {
                    String where = COLUMN_TRACK_ID + " = ?";
                    String[] whereArgs = new String[]{track.getTrackId() + ""};
                    update(track.writeToContentValues(), where, whereArgs);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    private static SQLiteDatabase getDatabase() {
        return DatabaseHelper.getInstance().getWritableDatabase();
    }
}
