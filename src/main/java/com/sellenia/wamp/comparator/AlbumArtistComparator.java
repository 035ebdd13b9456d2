package com.sellenia.wamp.comparator;

import com.sellenia.wamp.model.Album;

public class AlbumArtistComparator<T extends Album> extends BaseStringComparator<T> {

    /**
     * @param invert orders album artists in ascending order if false,
     *               otherwise in descending order.
     */
    public AlbumArtistComparator(boolean invert) {
        super(invert);
    }

    @Override
    public int compare(T lhs, T rhs) {
        // Uses the base class collator, so ordering follows its locale rules rather than plain
        // character codes.
        int status = collator.compare(lhs.getArtist(), rhs.getArtist());

        if (invert) {
            status = -status;
        }

        return status;
    }
}
