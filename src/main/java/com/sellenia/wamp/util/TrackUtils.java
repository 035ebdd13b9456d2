package com.sellenia.wamp.util;

import com.sellenia.wamp.model.Track;

import java.util.ArrayList;
import java.util.List;

public class TrackUtils {
    /**
     * Returns a new list with only the stream-ready tracks, in the same order. A null list gives
     * null.
     */
    public static List<Track> filterTracksForStreaming(List<Track> tracks) {
        if (tracks == null) {
            return null;
        }

        List<Track> filteredTracks = new ArrayList<Track>();
        for (Track track : tracks) {
            if (track.isStreamReady()) {
                filteredTracks.add(track);
            }
        }

        return filteredTracks;
    }
}
