package com.sellenia.wamp.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.sellenia.wamp.enums.PlayContext;

import java.util.ArrayList;
import java.util.List;

/**
 * A track in the play queue, with the metadata of where it was queued from.
 */
public class PlayQueueTrack extends Track {

    private PlayQueueTrackMetadata playQueueTrackMetadata;

    public PlayQueueTrack(Track track, PlayQueueTrackMetadata playQueueTrackMetadata) {

        super(track);

        this.playQueueTrackMetadata = playQueueTrackMetadata;
    }

    /**
     * Reads a row of the tracks table joined with its play queue row. The play queue columns may
     * be NULL (rows written without metadata); they then give null values in the metadata, which
     * itself is never null. playContext holds a PlayContext name.
     */
    public PlayQueueTrack(Cursor c) {

        super(c);

        String playContext = c.getString(c.getColumnIndex("playContext"));

        playQueueTrackMetadata = new PlayQueueTrackMetadata.Builder()
                .setCurrentScreen(c.getString(c.getColumnIndex("currentScreen")))
                .setCurrentSection(c.getString(c.getColumnIndex("currentSection")))
                .setPlayContext(playContext != null && !playContext.equals("") ? PlayContext.valueOf(playContext) : null)
                .setPlayContextId(c.getString(c.getColumnIndex("playContextId")))
                .build();
    }

    public PlayQueueTrackMetadata getPlayQueueTrackMetadata() {
        return playQueueTrackMetadata;
    }

    /**
     * The play queue columns other than position and trackId, which the caller adds. A null play
     * context is stored as NULL.
     */
    public ContentValues writePlayQueueTrackMetadataContentValues() {

        ContentValues values = new ContentValues();

        values.put("currentScreen", playQueueTrackMetadata.getCurrentScreen());
        values.put("currentSection", playQueueTrackMetadata.getCurrentSection());
        values.put("playContext", playQueueTrackMetadata.getPlayContext() != null ? playQueueTrackMetadata.getPlayContext().name() : null);
        values.put("playContextId", playQueueTrackMetadata.getPlayContextId());

        return values;
    }

    /**
     * Every track gets the same metadata. A null list gives null.
     */
    public static List<PlayQueueTrack> convertList(List<Track> tracks, PlayQueueTrackMetadata playQueueTrackMetadata) {

        List<PlayQueueTrack> playQueueTracks;
        if (tracks == null) {

            playQueueTracks = null;

        } else {

            playQueueTracks = new ArrayList<PlayQueueTrack>();

            for (Track track : tracks) {

                playQueueTracks.add(new PlayQueueTrack(track, playQueueTrackMetadata));
            }
        }

        return playQueueTracks;
    }

    /**
     * Copies each entry into a plain Track, leaving the queue metadata behind. A null list gives
     * null.
     */
    public static List<Track> convertListToTracks(List<PlayQueueTrack> playQueueTracks) {

        List<Track> tracks;
        if (playQueueTracks == null) {

            tracks = null;

        } else {

            tracks = new ArrayList<Track>();

            for (PlayQueueTrack playQueueTrack : playQueueTracks) {

                tracks.add(new Track(playQueueTrack));
            }
        }

        return tracks;
    }
}
