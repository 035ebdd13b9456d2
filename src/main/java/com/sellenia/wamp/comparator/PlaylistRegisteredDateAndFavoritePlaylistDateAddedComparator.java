/*
 * Orders a mixed list of playlists on a single date axis. A FavoritePlaylist is placed by the date
 * it was added, and any other playlist by its registered date. The order is ascending unless
 * invert is set.
 */
package com.sellenia.wamp.comparator;

import com.sellenia.wamp.model.FavoritePlaylist;
import com.sellenia.wamp.model.Playlist;

import java.util.Comparator;

public class PlaylistRegisteredDateAndFavoritePlaylistDateAddedComparator<T extends Playlist> implements Comparator<T> {

    private boolean invert;

    /**
     * @param invert orders playlist in ascending order if false,
     *               otherwise in descending order.
     */
    public PlaylistRegisteredDateAndFavoritePlaylistDateAddedComparator(boolean invert) {
        this.invert = invert;
    }

    @Override
    public int compare(T lhs, T rhs) {
        int status = -1;

        // The instanceof check runs per element, so a favorite can be compared directly with a
        // plain playlist. Example: date added 50 against registered date 40 returns 1.
        long lhsDate = lhs instanceof FavoritePlaylist ?
                ((FavoritePlaylist) lhs).getDateAdded() :
                lhs.getRegisteredDate();

        long rhsDate = rhs instanceof FavoritePlaylist ?
                ((FavoritePlaylist) rhs).getDateAdded() :
                rhs.getRegisteredDate();

        // Equal dates return 0, leaving their relative order to the sort algorithm.
        if (lhsDate == rhsDate) {
            status = 0;
        } else if (lhsDate > rhsDate) {
            status = invert ? -1 : 1;
        } else {
            status = invert ? 1 : -1;
        }

        return status;
    }
}
