/*
 * Tracks which songs are kept offline, one row per track id with a reference count, download
 * state, audio encoding, file size, storage location and album id. addOfflineTrack and
 * removeOfflineTrack raise and lower tracksCount, so a track leaves the table, together with its
 * EncryptedTracksDao row, only when its last reference is removed; their list forms run each call
 * inside one outer transaction. Queries join this table with the tracks table to build Track or
 * OfflineTrack objects, and list queries return null instead of an empty list. The alter methods
 * add storageLocation and albumId to tables created without them.
 */
package com.sellenia.wamp.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;

import com.sellenia.wamp.database.DatabaseHelper;
import com.sellenia.wamp.enums.OfflineTrackState;
import com.sellenia.wamp.enums.SoundQuality;
import com.sellenia.wamp.enums.StorageLocation;
import com.sellenia.wamp.model.OfflineTrack;
import com.sellenia.wamp.model.Track;

import java.util.ArrayList;
import java.util.List;

public class OfflineTracksDao {

    public static final String TABLE_NAME = "offlineTracks";
    public static final String COLUMN_AUDIO_ENCODING = "audioEncoding";
    public static final String COLUMN_FILE_SIZE = "fileSize";
    public static final String COLUMN_STATE = "state";
    public static final String COLUMN_STORAGE_LOCATION = "storageLocation";
    public static final String COLUMN_TRACKS_COUNT = "tracksCount";
    public static final String COLUMN_ALBUM_ID = "albumId";
    public static final String COLUMN_TRACK_ID = "trackId";

    private static final String CREATE_TABLE =
        "CREATE TABLE " + TABLE_NAME + " (" +
            COLUMN_AUDIO_ENCODING + " TEXT, " +
            COLUMN_FILE_SIZE + " INTEGER, " +
            COLUMN_STATE + " TEXT, " +
            COLUMN_STORAGE_LOCATION + " TEXT, " +
            COLUMN_TRACKS_COUNT + " INTEGER, " +
            COLUMN_ALBUM_ID + " INTEGER, " +
            COLUMN_TRACK_ID + " INTEGER UNIQUE PRIMARY KEY ON CONFLICT IGNORE)";

    /**
     * Only for older tables lacking the column; CREATE_TABLE already includes both storageLocation
     * and albumId, and adding an existing column throws SQLException.
     */
    private static final String ALTER_TABLE_WITH_STORAGE_LOCATION =
        "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_STORAGE_LOCATION + " TEXT";

    private static final String ALTER_TABLE_WITH_ALBUM_ID = "ALTER TABLE " + TABLE_NAME + " ADD " + COLUMN_ALBUM_ID + " INTEGER";

    public static void createTable(SQLiteDatabase database) throws SQLException {
        database.execSQL(CREATE_TABLE);
    }

    public static void alterTableWithStorageLocation(SQLiteDatabase database) throws SQLException {
        database.execSQL(ALTER_TABLE_WITH_STORAGE_LOCATION);
    }

    public static void alterTableWithAlbumId(SQLiteDatabase database) throws SQLException {
        database.execSQL(ALTER_TABLE_WITH_ALBUM_ID);
    }

    /**
     * Deletes all rows of this table only; clearOfflineTracks also empties the encrypted table.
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

    /**
     * Returns the given track only when it was newly inserted; for a track already stored it
     * raises tracksCount by one, e.g. 2 becomes 3, and returns null.
     */
    public static OfflineTrack addOfflineTrack(OfflineTrack offlineTrack) {
        SQLiteDatabase database = getDatabase();
        OfflineTrack item = null;
        Cursor result = null;
        // Read before beginTransaction, because after that call the database is always in a
        // transaction.
        boolean nested = database.inTransaction();

        try {
            database.beginTransaction();

            String[] columns = {COLUMN_TRACKS_COUNT};
            String selection = COLUMN_TRACK_ID + " = ?";
            String[] selectionArgs = {offlineTrack.getTrackId() + ""};

            // The count is read on the same database as the update or insert, so the read and its
            // write-back happen inside one transaction.
            result = database.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);

            if (result.moveToFirst()) {
                int count = result.getInt(result.getColumnIndex(COLUMN_TRACKS_COUNT)) + 1;

                ContentValues values = new ContentValues();
                values.put(COLUMN_TRACKS_COUNT, count);

                String whereClause = COLUMN_TRACK_ID + " = ?";
                String[] whereArgs = {offlineTrack.getTrackId() + ""};

                update(values, whereClause, whereArgs);
            } else {
                insert(offlineTrack.writeToContentValues());
                item = offlineTrack;
            }

            database.setTransactionSuccessful();
        } catch (SQLiteDiskIOException e) {
            e.printStackTrace();
            // When called from an outer transaction such as addOfflineTracks, the disk error is
            // rethrown so the caller can discard its results; called alone, it is only logged and
            // the insert or update is rolled back.
            if (nested) {
                throw e;
            }
        } finally {
            // result stays null if the query threw, hence the check.
            if (result != null) {
                result.close();
            }
            database.endTransaction();
        }

        return item;
    }

    /**
     * Each addOfflineTrack opens a nested transaction. If any of them ends without success, the
     * whole batch rolls back when this outer one ends. Returns only newly inserted tracks, or null
     * for null input, after a disk error, or when every track was already stored.
     */
    public static List<OfflineTrack> addOfflineTracks(List<OfflineTrack> list) {
        List<OfflineTrack> resultList = null;

        if (list != null) {
            SQLiteDatabase database = getDatabase();
            resultList = new ArrayList<>();

            try {
                database.beginTransaction();

                for (OfflineTrack item : list) {
                    // Because the outer transaction is open, a disk error inside addOfflineTrack
                    // is rethrown and caught below instead of being swallowed per track.
                    OfflineTrack result = addOfflineTrack(item);
                    if (result != null) {
                        resultList.add(result);
                    }
                }

                database.setTransactionSuccessful();
            } catch (SQLiteDiskIOException e) {
                e.printStackTrace();
                resultList.clear();
            } finally {
                database.endTransaction();
            }

            if (resultList.size() <= 0) {
                resultList = null;
            }
        }

        return resultList;
    }

    public static void clearOfflineTracks() {
        delete();
        // Also empties the encrypted-data table, so no blob outlives its offline entry.
        EncryptedTracksDao.delete();
    }

    /**
     * Counts rows sharing the album id; an album with no offline tracks gives 0.
     */
    public static int getNumberOfOfflinedTracksUsingArtwork(int albumId) {
        String[] columns = {"count(*)"};

        String selection = COLUMN_ALBUM_ID + " = ?";
        String[] selectionArgs = {albumId + ""};

        Cursor result = getDatabase().query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);
        int tracks = 0;

        if (result.moveToFirst()) {
            tracks = result.getInt(0);
        }

        result.close();

        return tracks;
    }

    public static List<OfflineTrack> getAllOfflineTracksInQueue() {
        String tracksTable = "tracks";
        String tracksTrackIdColumn = "trackId";

        // The trackId equality makes an inner join, so only offline rows with a matching row in
        // tracks are returned, and both tables' columns land in one cursor row for the
        // OfflineTrack constructor.
        String query =
            "SELECT " +
                tracksTable + ".*, " +
                TABLE_NAME + ".* " +
            "FROM " +
                tracksTable + ", " + TABLE_NAME + " " +
            "WHERE " +
                tracksTable + "." + tracksTrackIdColumn + " = " + TABLE_NAME + "." + COLUMN_TRACK_ID + " " +
            "AND NOT " +
                TABLE_NAME + "." + COLUMN_STATE + " = ?";

        // Excludes DOWNLOADED rows; a NULL state makes the NOT comparison NULL, so such rows are
        // left out too.
        String[] selectionArgs = {OfflineTrackState.DOWNLOADED.name()};

        Cursor result = getDatabase().rawQuery(query, selectionArgs);
        List<OfflineTrack> list = new ArrayList<>();

        while (result.moveToNext()) {
            list.add(new OfflineTrack(result));
        }

        result.close();

        if (list.size() <= 0) {
            list = null;
        }

        return list;
    }

    public static String getOfflineTrackSoundQuality(int trackId) {
        String soundQuality = null;

        String selection = COLUMN_TRACK_ID + " = ?";
        String[] selectionArgs = {trackId + ""};

        Cursor result = getDatabase().query(TABLE_NAME, null, selection, selectionArgs, null, null, null);

        // soundQuality stays null when the track has no row, and that null is passed on to
        // getStringOmittingOldPostfix.
        if (result.moveToFirst()) {
            soundQuality = result.getString(result.getColumnIndex(COLUMN_AUDIO_ENCODING));
        }

        result.close();

        // Strip the legacy postfix from the stored value
        return SoundQuality.getStringOmittingOldPostfix(soundQuality);
    }

    public static OfflineTrackState getOfflineTrackState(int trackId) {
        OfflineTrackState state = null;

        String selection = COLUMN_TRACK_ID + " = ?";
        String[] selectionArgs = {trackId + ""};

        Cursor result = getDatabase().query(TABLE_NAME, null, selection, selectionArgs, null, null, null);

        // state stays null when no row matches; a stored name that is not an OfflineTrackState
        // constant makes valueOf throw IllegalArgumentException, and a NULL one makes it throw
        // NullPointerException.
        if (result.moveToFirst()) {
            state = OfflineTrackState.valueOf(result.getString(result.getColumnIndex(COLUMN_STATE)));
        }

        result.close();

        return state;
    }

    public static StorageLocation getOfflineTrackStorageLocation(int trackId) {
        StorageLocation storageLocation = null;

        String selection = COLUMN_TRACK_ID + " = ?";
        String[] selectionArgs = {trackId + ""};

        Cursor result = getDatabase().query(TABLE_NAME, null, selection, selectionArgs, null, null, null);

        // With no row the result is null; with a row, a NULL or empty value, or a name that is not
        // a StorageLocation constant, yields NOT_AVAILABLE.
        if (result.moveToFirst()) {
            try {
                int columnIndex = result.getColumnIndex(COLUMN_STORAGE_LOCATION);
                String string = result.getString(columnIndex);

                if (columnIndex >= 0 && string != null && !string.equals("")) {
                    storageLocation = StorageLocation.valueOf(string);
                } else {
                    storageLocation = StorageLocation.NOT_AVAILABLE;
                }
            } catch (IllegalArgumentException e) {
                storageLocation = StorageLocation.NOT_AVAILABLE;
            }
        }

        result.close();

        return storageLocation;
    }

    public static boolean hasOfflineTracks() {
        // count(*) always returns exactly one row; hasTracks is true when its value is above zero.
        Cursor cursor = getDatabase().rawQuery("SELECT count(*) FROM " + TABLE_NAME, null);
        boolean hasTracks = false;

        if (cursor.moveToFirst()) {
            hasTracks = cursor.getInt(0) > 0;
        }

        cursor.close();

        return hasTracks;
    }

    public static boolean isOfflineTrack(int trackId) {
        // A row in any state other than DOWNLOADED, such as one still queued, does not count as
        // offline.
        String selection = COLUMN_TRACK_ID + " = ? AND " + COLUMN_STATE + " = ?";
        String[] selectionArgs = {trackId + "", OfflineTrackState.DOWNLOADED.name()};

        Cursor result = getDatabase().query(TABLE_NAME, null, selection, selectionArgs, null, null, null);

        boolean isOffline = result.moveToFirst();
        result.close();

        return isOffline;
    }

    /**
     * Runs removeOfflineTrack for each track in one outer transaction and returns the tracks whose
     * rows were dropped or were already absent, or null if none; with no catch here, an exception
     * ends the transaction without success, rolling the batch back, and propagates.
     */
    public static List<Track> removeOfflineTracks(List<Track> list) {
        List<Track> resultList = null;

        if (list != null) {
            SQLiteDatabase database = getDatabase();
            resultList = new ArrayList<>();

            try {
                database.beginTransaction();

                for (Track track : list) {
                    Track result = removeOfflineTrack(track);
                    if (result != null) {
                        resultList.add(result);
                    }
                }

                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }

            if (resultList.size() <= 0) {
                resultList = null;
            }
        }

        return resultList;
    }

    /**
     * Returns the track when its row was removed or never existed, and null when other references
     * remain, e.g. tracksCount 2 becomes 1 and the row stays.
     */
    public static Track removeOfflineTrack(Track track) {
        Track item = null;
        Cursor result = null;

        SQLiteDatabase database = getDatabase();

        try {
            database.beginTransaction();

            String[] columns = {COLUMN_TRACKS_COUNT};
            String selection = COLUMN_TRACK_ID + " = ?";
            String[] selectionArgs = {track.getTrackId() + ""};

            result = database.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);

            if (result.moveToFirst()) {
                int count = result.getInt(result.getColumnIndex(COLUMN_TRACKS_COUNT)) - 1;

                String whereClause = COLUMN_TRACK_ID + " = ?";
                String[] whereArgs = {track.getTrackId() + ""};

                if (count == 0) {
                    // Last reference gone: drop the offline and encrypted entries
                    item = track;

                    delete(whereClause, whereArgs);
                    EncryptedTracksDao.delete(whereClause, whereArgs);
                } else {
                    ContentValues values = new ContentValues();
                    values.put(COLUMN_TRACKS_COUNT, count);

                    update(values, whereClause, whereArgs);
                }
            } else {
                // A track with no row is reported as removed, the same as one whose last reference
                // was dropped.
                item = track;
            }

            database.setTransactionSuccessful();
        } finally {
            if (result != null) {
                result.close();
            }
            database.endTransaction();
        }

        // Runs after this method's transaction has ended, for every track whatever the count
        // outcome; inside removeOfflineTracks it still falls within the outer transaction.
        TrackDao.safeDelete(track.getTrackId());

        return item;
    }

    public static List<Track> searchOfflineTracks(String searchString, int numberOfTracks) {
        String tracksTable = "tracks";
        String tracksTrackIdColumn = "trackId";
        String titleColumn = "title";
        String artistColumn = "artist";
        String albumColumn = "album";

        // Wraps the input for a substring match, e.g. "love" becomes "%love%"; any % or _ it
        // contains act as LIKE wildcards.
        String searchQuery = "%" + searchString + "%";

        // The comma join plus the trackId equality gives an inner join, and only tracks columns
        // are selected, so each row builds a Track.
        String table = tracksTable + "," + OfflineTracksDao.TABLE_NAME;
        String[] columns = {tracksTable + ".*"};

        String selection =
            tracksTable + "." + tracksTrackIdColumn + " = " + OfflineTracksDao.TABLE_NAME + "." + OfflineTracksDao.COLUMN_TRACK_ID + " AND (" +
            tracksTable + "." + titleColumn + " LIKE ? OR " +
            tracksTable + "." + artistColumn + " LIKE ?  OR " +
            tracksTable + "." + albumColumn + " LIKE ?)";

        String[] selectionArgs = {searchQuery, searchQuery, searchQuery};

        // numberOfTracks becomes the LIMIT clause, capping how many matches come back.
        Cursor result = getDatabase().query(table, columns, selection, selectionArgs, null, null, null, String.valueOf(numberOfTracks));
        List<Track> list = new ArrayList<>();

        while (result.moveToNext()) {
            list.add(new Track(result));
        }

        result.close();

        if (list.size() <= 0) {
            list = null;
        }

        return list;
    }

    public static void setOfflineTrackSoundQuality(SoundQuality soundQuality, int trackId) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_AUDIO_ENCODING, soundQuality.name());

        String whereClause = COLUMN_TRACK_ID + " = ?";
        String[] whereArgs = {trackId + ""};

        // These setters change an existing row only; a trackId without a row stays without one.
        update(values, whereClause, whereArgs);
    }

    public static void setOfflineTrackFileSize(int fileSize, int trackId) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_FILE_SIZE, fileSize);

        String whereClause = COLUMN_TRACK_ID + " = ?";
        String[] whereArgs = {trackId + ""};

        update(values, whereClause, whereArgs);
    }

    public static void setOfflineTrackState(OfflineTrackState state, int trackId) {
        ContentValues values = new ContentValues();
        // Stored as the constant's name, the form getOfflineTrackState reads back with valueOf and
        // the DOWNLOADED filters compare against.
        values.put(COLUMN_STATE, state.name());

        String whereClause = COLUMN_TRACK_ID + " = ?";
        String[] whereArgs = {trackId + ""};

        update(values, whereClause, whereArgs);
    }

    public static void setOfflineTrackStorageLocation(StorageLocation storageLocation, int trackId) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_STORAGE_LOCATION, storageLocation.name());

        String whereClause = COLUMN_TRACK_ID + " = ?";
        String[] whereArgs = {trackId + ""};

        update(values, whereClause, whereArgs);
    }

    private static SQLiteDatabase getDatabase() {
        return DatabaseHelper.getInstance().getWritableDatabase();
    }
}
