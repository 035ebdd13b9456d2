/*
 * Wraps a private copy of a track list and narrows it to what the current session can play. It can
 * also reorder the list according to the play queue's shuffle setting. The filter and shuffle
 * methods change the copy in place, and toList and getFirstTrack read from that same list.
 */
package com.sellenia.wamp.model.collection;

import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.factory.PlayQueueFactory;
import com.sellenia.wamp.factory.TrackFactory;
import com.sellenia.wamp.model.Track;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Tracks {

    private List<Track> tracks;

    private Tracks(List<Track> tracks) {
        // Copying keeps the caller's list untouched by filtering and shuffling. A null input
        // leaves tracks null, which isEmpty treats as empty and toList returns as null.
        if (tracks != null) {
            this.tracks = new ArrayList<>(tracks);
        }
    }

    public static Tracks from(List<Track> tracks) {
        return new Tracks(tracks);
    }

    /**
     * When logged in, keeps tracks that are stream-ready or stored offline; when logged out, keeps
     * only offline tracks.
     */
    public void filter() {
        if (UserSession.getInstance().isLoggedIn()) {
            filterForStreaming();
        } else {
            filterForOffline();
        }
    }

    private void filterForStreaming() {
        if (isEmpty()) {
            return;
        }

        Iterator<Track> iterator = tracks.iterator();

        while (iterator.hasNext()) {
            Track track = iterator.next();

            if (!track.isStreamReady() && !TrackFactory.getInstance().isOfflineTrack(track.getTrackId())) {
                iterator.remove();
            }
        }
    }

    private void filterForOffline() {
        if (isEmpty()) {
            return;
        }

        Iterator<Track> iterator = tracks.iterator();

        while (iterator.hasNext()) {
            Track track = iterator.next();

            if (!TrackFactory.getInstance().isOfflineTrack(track.getTrackId())) {
                iterator.remove();
            }
        }
    }

    public Track getFirstTrack() {
        return !isEmpty() ? tracks.get(0) : null;
    }

    public boolean isEmpty() {
        return tracks == null || tracks.isEmpty();
    }

    public void requestShuffle() {
        if (!isEmpty() && PlayQueueFactory.getInstance().isShuffle()) {
            Collections.shuffle(tracks);
        }
    }

    public void requestShuffleKeepingFirst() {
        if (!isEmpty() && PlayQueueFactory.getInstance().isShuffle() && tracks.size() > 1) {
            // subList is a view, so shuffling it reorders the backing list in place from index 1
            // onward and keeps the first track fixed.
            Collections.shuffle(tracks.subList(1, tracks.size()));
        }
    }

    public List<Track> toList() {
        return tracks;
    }
}
