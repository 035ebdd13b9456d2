/*
 * Orders favorite artists by the date they were added, earliest first, or latest first when invert
 * is true.
 */
package com.sellenia.wamp.comparator;

import com.sellenia.wamp.model.FavoriteArtist;

import java.util.Comparator;

public class FavoriteArtistDateAddedComparator implements Comparator<FavoriteArtist> {

    private boolean invert;

    public FavoriteArtistDateAddedComparator(boolean invert) {
        this.invert = invert;
    }

    @Override
    public int compare(FavoriteArtist lhs, FavoriteArtist rhs) {
        int status = -1;

        // Example: added values 5 and 3 return 1, or -1 when inverted; equal values return 0.
        if (lhs.getDateAdded() == rhs.getDateAdded()) {
            status = 0;
        } else if (lhs.getDateAdded() > rhs.getDateAdded()) {
            status = invert ? -1 : 1;
        } else {
            status = invert ? 1 : -1;
        }

        return status;
    }
}
