/*
 * Orders playlists by the date they were added offline, oldest first, or newest first when invert
 * is true.
 */
package com.sellenia.wamp.comparator;

import com.sellenia.wamp.model.Playlist;

import java.util.Comparator;

public class PlaylistOfflineDateAddedComparator implements Comparator<Playlist> {

    private boolean invert;

    public PlaylistOfflineDateAddedComparator(boolean invert) {
        this.invert = invert;
    }

    @Override
    public int compare(Playlist lhs, Playlist rhs) {
        int status = -1;

        // Uses == and > instead of subtraction, so the result is always -1, 0 or 1, with 0 for
        // equal dates.
        if (lhs.getOfflineDateAdded() == rhs.getOfflineDateAdded()) {
            status = 0;
        } else if (lhs.getOfflineDateAdded() > rhs.getOfflineDateAdded()) {
            status = invert ? -1 : 1;
        } else {
            status = invert ? 1 : -1;
        }

        return status;
    }

}
