package com.sellenia.wamp.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.sellenia.wamp.enums.DataSource;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Playlist filled from JSON, from a row of the playlists table, or by copying. Unknown JSON
 * properties are skipped. Serializable so it can be passed through a Bundle.
 *
 * The JSON names differ from the column names: "title" fills playlistName, "description" desc,
 * "numberOfTracks" count, "created" registeredDate, and the "creator" object gives profileId and
 * createdByNickName. The tracks are not part of the playlist JSON; they are set separately, and
 * tracksSet records that they were.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Playlist implements Serializable {

    // Bundle keys
    public final static String KEY_PLAYLIST = "playlist";
    public final static String KEY_PLAYLIST_LIST = "playlist_list";

    @JsonProperty("numberOfTracks")
    protected int count;
    protected String createdByNickName;
    @JsonProperty("description")
    protected String desc;
    protected int duration;
    @JsonProperty("id")
    protected int id;
    protected String image;
    protected long lastUpdated;
    protected long offlineDateAdded;
    @JsonProperty("title")
    protected String playlistName;
    protected int profileId;
    protected long registeredDate;
    protected String type;
    protected String uuid;

    private List<Track> tracks;
    private boolean tracksSet;
    private boolean dirty;
    private DataSource dataSource;

    public Playlist() {
    }

    // Copy constructor
    public Playlist(Playlist playlist) {
        if (playlist != null) {
            this.count = playlist.count;
            this.createdByNickName = playlist.createdByNickName;
            this.desc = playlist.desc;
            this.duration = playlist.duration;
            this.id = playlist.id;
            this.image = playlist.image;
            this.lastUpdated = playlist.lastUpdated;
            this.offlineDateAdded = playlist.offlineDateAdded;
            this.playlistName = playlist.playlistName;
            this.profileId = playlist.profileId;
            this.registeredDate = playlist.registeredDate;
            this.type = playlist.type;
            this.uuid = playlist.uuid;
            this.tracks = playlist.tracks != null ? new ArrayList<Track>(playlist.tracks) : null;
            this.tracksSet = playlist.tracksSet;
            this.dirty = playlist.dirty;
            this.dataSource = playlist.dataSource;
        }
    }

    // Cursor constructor
    public Playlist(Cursor c) {
        if (c != null) {

            count = c.getInt(c.getColumnIndex("count"));
            createdByNickName = c.getString(c.getColumnIndex("createdByNickName"));
            desc = c.getString(c.getColumnIndex("desc"));
            duration = c.getInt(c.getColumnIndex("duration"));
            id = c.getInt(c.getColumnIndex("id"));
            image = c.getString(c.getColumnIndex("image"));
            lastUpdated = c.getLong(c.getColumnIndex("lastUpdated"));
            offlineDateAdded = c.getLong(c.getColumnIndex("offlineDateAdded"));
            playlistName = c.getString(c.getColumnIndex("playlistName"));
            profileId = c.getInt(c.getColumnIndex("profileId"));
            registeredDate = c.getLong(c.getColumnIndex("registeredDate"));
            type = c.getString(c.getColumnIndex("type"));
            uuid = c.getString(c.getColumnIndex("uuid"));
            // Booleans are stored as integers, and only exactly 1 reads as true. The tracks
            // themselves live in another table and are not read here.
            tracksSet = c.getInt(c.getColumnIndex("isTracksSet")) == 1;
            dirty = c.getInt(c.getColumnIndex("isDirty")) == 1;
        }
    }

    /**
     * The JSON "creator" object is flattened into the owner's user id and nick name. A null
     * object leaves both unchanged.
     */
    @JsonProperty("creator")
    private void setCreator(Creator creator) {
        if (creator != null) {
            this.profileId = creator.getId();
            this.createdByNickName = creator.getName();
        }
    }

    /**
     * The JSON creation date becomes registeredDate in epoch milliseconds. A null date leaves 0.
     */
    @JsonProperty("created")
    private void setCreated(Date created) {
        if (created != null) {
            this.registeredDate = created.getTime();
        }
    }

    /**
     * Kept as epoch milliseconds, like registeredDate.
     */
    @JsonProperty("lastUpdated")
    private void setLastUpdated(Date lastUpdated) {
        if (lastUpdated != null) {
            this.lastUpdated = lastUpdated.getTime();
        }
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getDesc() {
        return desc;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getImage() {
        return image;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    public long getOfflineDateAdded() {
        return offlineDateAdded;
    }

    public void setOfflineDateAdded(long offlineDateAdded) {
        this.offlineDateAdded = offlineDateAdded;
    }

    public String getPlaylistName() {
        return playlistName;
    }

    public void setPlaylistName(String playlistName) {
        this.playlistName = playlistName;
    }

    public int getProfileId() {
        return profileId;
    }

    public long getRegisteredDate() {
        return registeredDate;
    }

    public String getType() {
        return type;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * Null until tracks are set.
     */
    public List<Track> getTracks() {
        return tracks;
    }

    public void setTracks(List<Track> tracks) {
        this.tracks = tracks;
        this.tracksSet = tracks != null;
    }

    /**
     * True once the track list was set, or, for a stored playlist, when its tracks were stored.
     */
    public boolean isTracksSet() {
        return tracksSet;
    }

    /**
     * True for a stored playlist that was found changed elsewhere and needs a new sync.
     */
    public boolean isDirty() {
        return dirty;
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Inserts the tracks at the index, counted in the current track list, and adds their number
     * and durations to count and duration. A playlist without a track list gets a new one.
     */
    public void addTracks(List<Track> newTracks, int index) {
        if (tracks == null) {
            setTracks(new ArrayList<Track>());
        }

        tracks.addAll(index, newTracks);

        count += newTracks.size();
        for (Track track : newTracks) {
            duration += track.getDuration();
        }
    }

    /**
     * Only takes the track out of the list; count and duration are left to the caller.
     */
    public void removeTrack(int index) {
        tracks.remove(index);
    }

    /**
     * Moves the track from one index to the other, the new index counted after taking it out:
     * moving 1 to 3 in [A,B,C,D] gives [A,C,D,B].
     */
    public void reorderTrack(Track track, int from, int to) {
        tracks.remove(from);
        tracks.add(to, track);
    }

    /**
     * Returns null when the bundle is null or holds no playlist.
     */
    public static Playlist fromBundle(Bundle bundle) {
        return bundle == null ? null : (Playlist) bundle.getSerializable(KEY_PLAYLIST);
    }

    /**
     * If the bundle or playlist is null, nothing is written and any earlier value under the key
     * stays.
     */
    public static void toBundle(Bundle bundle, Playlist playlist) {
        if (bundle != null && playlist != null) {
            bundle.putSerializable(KEY_PLAYLIST, playlist);
        }
    }

    /**
     * The cast is unchecked, so a wrong element type only fails when an element is read.
     */
    @SuppressWarnings("unchecked")
    public static List<Playlist> listFromBundle(Bundle bundle) {
        return bundle == null ? null : (List<Playlist>) bundle.getSerializable(KEY_PLAYLIST_LIST);
    }

    public static void listToBundle(Bundle bundle, List<? extends Playlist> playlists) {
        if (bundle != null && playlists != null) {
            // The list's runtime class must itself be Serializable, such as ArrayList. Otherwise
            // this cast throws.
            bundle.putSerializable(KEY_PLAYLIST_LIST, (Serializable) playlists);
        }
    }

    /**
     * The keys mirror the column names read by the Cursor constructor. isTracksSet and isDirty are
     * left out: the DAO decides those per write.
     */
    public ContentValues writeToContentValues() {
        ContentValues values = new ContentValues();

        values.put("count", count);
        values.put("createdByNickName", createdByNickName);
        values.put("desc", desc);
        values.put("duration", duration);
        values.put("id", id);
        values.put("image", image);
        values.put("lastUpdated", lastUpdated);
        values.put("offlineDateAdded", offlineDateAdded);
        values.put("playlistName", playlistName);
        values.put("profileId", profileId);
        values.put("registeredDate", registeredDate);
        values.put("type", type);
        values.put("uuid", uuid);

        return values;
    }

    @Override
    public String toString() {
        return "Playlist: { "
                + "count: [" + count + "], "
                + "createdByNickName: [" + createdByNickName + "], "
                + "desc: [" + desc + "], "
                + "duration: [" + duration + "], "
                + "id: [" + id + "], "
                + "image: [" + image + "], "
                + "lastUpdated: [" + lastUpdated + "], "
                + "offlineDateAdded: [" + offlineDateAdded + "], "
                + "playlistName: [" + playlistName + "], "
                + "profileId: [" + profileId + "], "
                + "registeredDate: [" + registeredDate + "], "
                + "type: [" + type + "], "
                + "uuid: [" + uuid + "] }";
    }
}
