/*
 * Caches one stream URL and sound quality per track in the streamUrl table, keyed by trackId.
 * addStreamUrlToCache URL-decodes the address before storing it and then updates the existing row
 * or inserts a new one. The two getters look a track up and return null when it is not cached.
 */
package com.sellenia.wamp.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.sellenia.wamp.database.DatabaseHelper;
import com.sellenia.wamp.enums.SoundQuality;
import com.sellenia.wamp.model.StreamUrl;
import com.google.common.base.Charsets;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class StreamUrlDao {
    private static final String TABLE_NAME        = "streamUrl";
    private static final String COLUMN_TRACK_ID     = "trackId";
    private static final String COLUMN_SOUND_QUALITY = "soundQuality";
    private static final String COLUMN_URL = "url";
    /**
     * trackId is the primary key with ON CONFLICT IGNORE, so a second insert for the same track is
     * silently dropped; that is why writes try an update first.
     */
    private static final String CREATE_TABLE      = "CREATE TABLE " +
            TABLE_NAME + " (" +
            COLUMN_TRACK_ID + " INTEGER UNIQUE PRIMARY KEY ON CONFLICT IGNORE, " +
            COLUMN_SOUND_QUALITY + " TEXT, " +
            COLUMN_URL + " TEXT" +
            ")";

    public static void createTable(SQLiteDatabase db) throws SQLException {
        db.execSQL(CREATE_TABLE);
    }

    protected static long insert(ContentValues contentValues) {
        return getDatabase().insert(TABLE_NAME, null, contentValues);
    }

    protected static int update(ContentValues contentValues, String where, String[] whereArgs) {
        return getDatabase().update(TABLE_NAME, contentValues, where, whereArgs);
    }

    public static void addStreamUrlToCache(StreamUrl streamUrl) {
        SQLiteDatabase db = getDatabase();
        try {

            String where = COLUMN_TRACK_ID + " = ?";
            String[] whereArgs = new String[]{String.valueOf(streamUrl.getTrackId())};
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_TRACK_ID, streamUrl.getTrackId());
            // The enum constant's name is stored so that getSoundQualityForTrack can rebuild it
            // with valueOf.
            contentValues.put(COLUMN_SOUND_QUALITY, streamUrl.getSoundQuality().name());
            // The URL is stored decoded, so getUrlForTrack returns the decoded form; a plus sign
            // in the input, for example, becomes a space.
            contentValues.put(COLUMN_URL, URLDecoder.decode(streamUrl.getUrl(), Charsets.UTF_8.name()));

            db.beginTransaction();

            // Zero rows updated means the track is not cached yet, so the row is inserted.
            if (update(contentValues, where, whereArgs) == 0) {
                insert(contentValues);
            }

            db.setTransactionSuccessful();
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns null when the track has no cached row or its quality is null; a stored name that
     * matches no SoundQuality constant makes valueOf throw IllegalArgumentException.
     */
    public static SoundQuality getSoundQualityForTrack(int trackId) {
        SoundQuality quality = null;

        String[] columns = new String[]{COLUMN_SOUND_QUALITY};
        String selection = COLUMN_TRACK_ID + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(trackId)};
        Cursor cursor = getDatabase().query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);

        String soundQuality = null;
        if (cursor.moveToFirst()) {
            soundQuality = cursor.getString(0);
        }
        cursor.close();

        if (soundQuality != null) {
            quality = SoundQuality.valueOf(soundQuality);
        }

        return quality;
    }

    /**
     * Returns the cached, already-decoded URL, or null if the track has no row.
     */
    public static String getUrlForTrack(int trackId) {
        String[] columns = new String[]{COLUMN_URL};
        String selection = COLUMN_TRACK_ID + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(trackId)};
        Cursor cursor = getDatabase().query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);

        String streamUrl = null;
        if (cursor.moveToFirst()) {
            streamUrl = cursor.getString(0);
        }
        cursor.close();

        return streamUrl;
    }

    private static SQLiteDatabase getDatabase() {
        return DatabaseHelper.getInstance().getWritableDatabase();
    }
}
