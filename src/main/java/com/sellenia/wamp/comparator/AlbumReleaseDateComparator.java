/*
 * Orders albums by release date, earlier first unless invert is set. The type parameter lets one
 * instance sort lists of any Album subtype.
 */
package com.sellenia.wamp.comparator;

import com.sellenia.wamp.model.Album;

import java.util.Comparator;

public class AlbumReleaseDateComparator<T extends Album> implements Comparator<T> {

    private boolean invert;

    /**
     * @param invert orders albums in ascending order if false,
     *               otherwise in descending order.
     */
    public AlbumReleaseDateComparator(boolean invert) {
        this.invert = invert;
    }

    @Override
    public int compare(T lhs, T rhs) {
        // This initial -1 is always replaced by one of the three branches below.
        int status = -1;

        if (lhs.getReleaseDate() == rhs.getReleaseDate()) {
            status = 0;
        } else if (lhs.getReleaseDate() > rhs.getReleaseDate()) {
            // Example: release values 200 and 100 return 1, or -1 when invert is true.
            status = invert ? -1 : 1;
        } else {
            status = invert ? 1 : -1;
        }

        return status;
    }
}
