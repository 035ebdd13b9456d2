/*
 * Track downloaded or queued for offline use, adding download state, storage location, sound
 * quality and byte counts to the Track fields. It is made either from a Track, leaving the new
 * fields unset, or from a database row. writeToContentValues produces the row for a new queue
 * entry, and convertExtendedList wraps a whole list of tracks.
 */
package com.sellenia.wamp.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.sellenia.wamp.enums.OfflineTrackState;
import com.sellenia.wamp.enums.SoundQuality;
import com.sellenia.wamp.enums.StorageLocation;

import java.util.ArrayList;
import java.util.List;

public class OfflineTrack extends Track {

    private OfflineTrackState state;
    private StorageLocation storageLocation;
    /**
     * Not stored in the row; it starts at 0 and is built up through addDownloadedBytes or
     * setDownloadedBytes.
     */
    private int downloadedBytes;
    private int fileSize;
    private SoundQuality soundQuality;

    public OfflineTrack(Track track) {

        super(track);
    }

    public OfflineTrack(Cursor c) {

        super(c);

        // An empty audioEncoding means no quality was recorded and gives null; any other value is
        // mapped through SoundQuality.getEnum.
        soundQuality = !c.getString(c.getColumnIndex("audioEncoding")).equals("") ? SoundQuality.getEnum(c.getString(c.getColumnIndex("audioEncoding"))) : null;
        fileSize = c.getInt(c.getColumnIndex("fileSize"));
        // valueOf throws IllegalArgumentException if the stored name matches no OfflineTrackState
        // constant.
        state = OfflineTrackState.valueOf(c.getString(c.getColumnIndex("state")));
        int columnIndex = c.getColumnIndex("storageLocation");
        // The column may be missing, so only read it when it exists
        String storeLocStr = columnIndex >= 0 ? c.getString(columnIndex) : null;
        // A missing column, a null value and an empty value all fall back to INTERNAL; a non-empty
        // value must name a StorageLocation constant.
        if (columnIndex >= 0 && storeLocStr != null && !storeLocStr.equals("")) {

            storageLocation = StorageLocation.valueOf(storeLocStr);

        } else {

            storageLocation = StorageLocation.INTERNAL;
        }

        // If the superclass left albumId at 0, this row's albumId column fills it in.
        if (albumId == 0) {

            albumId = c.getInt(c.getColumnIndex("albumId"));
        }
    }

    public SoundQuality getSoundQuality() {
        return soundQuality;
    }

    public void setSoundQuality(SoundQuality soundQuality) {
        this.soundQuality = soundQuality;
    }

    public OfflineTrackState getState() {
        return state;
    }

    public void setState(OfflineTrackState state) {
        this.state = state;
    }

    public StorageLocation getStorageLocation() {
        return storageLocation;
    }

    public void setStorageLocation(StorageLocation storageLocation) {
        this.storageLocation = storageLocation;
    }

    /**
     * Adds to the running count, so adding 1000 and then 500 gives 1500; the total is an int and
     * wraps past Integer.MAX_VALUE.
     */
    public void addDownloadedBytes(int downloadedBytes) {

        this.downloadedBytes += downloadedBytes;
    }

    public void setDownloadedBytes(int downloadedBytes) {
        this.downloadedBytes = downloadedBytes;
    }

    public int getDownloadedBytes() {
        return downloadedBytes;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Returns null for null input; otherwise returns a new list with one OfflineTrack per track,
     * in the same order.
     */
    public static List<OfflineTrack> convertExtendedList(List<Track> tracks) {

        List<OfflineTrack> offlineTracks;
        if (tracks == null) {

            offlineTracks = null;

        } else {

            offlineTracks = new ArrayList<OfflineTrack>();

            for (Track track : tracks) {

                offlineTracks.add(new OfflineTrack(track));
            }
        }

        return offlineTracks;
    }

    public ContentValues writeToContentValues() {

        ContentValues values = new ContentValues();

        // A null sound quality or storage location is written as an empty string, which the cursor
        // constructor reads back as null and INTERNAL respectively.
        values.put("audioEncoding", soundQuality != null ? soundQuality.name() : "");
        values.put("fileSize", fileSize);
        // The state column is always written as QUEUED, whatever state this object holds, and
        // tracksCount is always 1.
        values.put("state", OfflineTrackState.QUEUED.name());
        values.put("storageLocation", storageLocation != null ? storageLocation.name() : "");
        values.put("tracksCount", 1);
        values.put("trackId", getTrackId());
        values.put("albumId", getAlbumId());

        return values;
    }
}
