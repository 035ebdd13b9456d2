package com.sellenia.wamp.comparator;

import com.sellenia.wamp.model.Track;

public class TrackAlbumComparator<T extends Track> extends BaseStringComparator<T> {

    /**
     * @param invert orders track albums in ascending order if false,
     *               otherwise in descending order.
     */
    public TrackAlbumComparator(boolean invert) {
        super(invert);
    }

    @Override
    public int compare(T lhs, T rhs) {
        // Album names are ordered by the base class collator. Invert reverses the result.
        int status = collator.compare(lhs.getAlbum(), rhs.getAlbum());

        if (invert) {
            status = -status;
        }

        return status;
    }
}
