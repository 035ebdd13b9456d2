package com.sellenia.wamp.comparator;

import com.sellenia.wamp.model.Track;

public class TrackArtistComparator<T extends Track> extends BaseStringComparator<T> {

    /**
     * @param invert orders track artists in ascending order if false,
     *               otherwise in descending order.
     */
    public TrackArtistComparator(boolean invert) {
        super(invert);
    }

    @Override
    public int compare(T lhs, T rhs) {
        // Artist names are ordered by the base class collator. Invert reverses the result.
        int status = collator.compare(lhs.getArtist(), rhs.getArtist());

        if (invert) {
            status = -status;
        }

        return status;
    }
}
