/*
 * Orders playlists by registered date, earliest first, or latest first when invert is true.
 * Favorite playlists are also placed by registered date here, not by the date they were added.
 */
package com.sellenia.wamp.comparator;

import com.sellenia.wamp.model.Playlist;

import java.util.Comparator;

public class PlaylistRegisteredDateComparator<T extends Playlist> implements Comparator<T> {

    private boolean invert;

    /**
     * @param invert orders playlist in ascending order if false,
     *               otherwise in descending order.
     */
    public PlaylistRegisteredDateComparator(boolean invert) {
        this.invert = invert;
    }

    @Override
    public int compare(T lhs, T rhs) {
        int status = -1;

        // Example: values 10 and 10 return 0; values 12 and 10 return 1, or -1 when inverted.
        if (lhs.getRegisteredDate() == rhs.getRegisteredDate()) {
            status = 0;
        } else if (lhs.getRegisteredDate() > rhs.getRegisteredDate()) {
            status = invert ? -1 : 1;
        } else {
            status = invert ? 1 : -1;
        }

        return status;
    }
}
