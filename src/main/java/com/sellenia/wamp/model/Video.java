/*
 * Holds one video's metadata, filled by Jackson from JSON and passed between Android components
 * inside a Bundle through Java serialization. The nested JSON artist object is flattened into an
 * id and a name, and unknown properties are ignored.
 */
package com.sellenia.wamp.model;

import android.os.Bundle;

import com.sellenia.wamp.enums.VideoQuality;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Video implements Serializable {

    private int artistId;
    private String artistName;
    private int duration;
    private int id;
    private String imagePath;
    private VideoQuality quality;
    private Date releaseDate;
    private boolean streamReady;
    private Date streamStartDate;
    private String title;

    @JsonProperty("artist")
    private void setArtist(Artist artist) {
        // A null artist leaves both artist fields at their defaults of 0 and null.
        if (artist == null) return;

        artistId = artist.getArtistId();
        artistName = artist.getArtistName();
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Date getReleaseDate() {
        return releaseDate;
    }

    public String getImagePath() {
        return imagePath;
    }

    public int getArtistId() {
        return artistId;
    }

    public String getArtistName() {
        return artistName;
    }

    public int getDuration() {
        return duration;
    }

    public VideoQuality getQuality() {
        return quality;
    }

    public boolean isStreamReady() {
        return streamReady;
    }

    public Date getStreamStartDate() {
        return streamStartDate;
    }

    public static final String KEY_VIDEO = "video";

    public static Video fromBundle(Bundle bundle) {
        // Returns null for a null bundle or a missing KEY_VIDEO entry; a value of another type
        // under that key fails the cast.
        return bundle == null ? null : (Video) bundle.getSerializable(KEY_VIDEO);
    }

    public static final String KEY_VIDEO_LIST = "video_list";
    public static final String KEY_VIDEO_ID = "videoId";

    @SuppressWarnings("unchecked")
    public static List<Video> listFromBundle(Bundle bundle) {
        // The cast is unchecked, so elements of a different type fail only when they are read.
        return bundle == null ? null : (List<Video>) bundle.getSerializable(KEY_VIDEO_LIST);
    }

    public static void listToBundle(Bundle bundle, List<Video> videoList) {
        if (bundle == null || videoList == null) {
            return;
        }

        // The list must be Serializable, such as an ArrayList, or this cast throws
        // ClassCastException.
        bundle.putSerializable(KEY_VIDEO_LIST, (Serializable) videoList);
    }
}
