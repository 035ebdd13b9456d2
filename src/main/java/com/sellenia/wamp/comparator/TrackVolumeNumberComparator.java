/*
 * Orders tracks by volume number, then by track number within a volume; invert reverses both
 * levels.
 */
package com.sellenia.wamp.comparator;

import com.sellenia.wamp.model.Track;

import java.util.Comparator;

public class TrackVolumeNumberComparator implements Comparator<Track> {

    private boolean invert;

    public TrackVolumeNumberComparator(boolean invert) {
        this.invert = invert;
    }

    @Override
    public int compare(Track lhs, Track rhs) {
        int status = -1;

        // Track number decides only when the volumes match. Volume 1 track 9 sorts before volume 2
        // track 1, and volume 2 track 3 sorts after volume 2 track 1.
        if (lhs.getVolumeNumber() == rhs.getVolumeNumber()) {
            if (lhs.getTrackNumber() == rhs.getTrackNumber()) {
                status = 0;
            } else if (lhs.getTrackNumber() > rhs.getTrackNumber()) {
                status = invert ? -1 : 1;
            } else {
                status = invert ? 1 : -1;
            }
        } else if (lhs.getVolumeNumber() > rhs.getVolumeNumber()) {
            status = invert ? -1 : 1;
        } else {
            status = invert ? 1 : -1;
        }

        return status;
    }
}
