package com.sellenia.wamp.comparator;

import com.sellenia.wamp.model.Artist;

public class ArtistNameComparator<T extends Artist> extends BaseStringComparator<T> {

    /**
     * @param invert orders artist names in ascending order if false,
     *               otherwise in descending order.
     */
    public ArtistNameComparator(boolean invert) {
        super(invert);
    }

    @Override
    public int compare(T lhs, T rhs) {
        // Collator order from the base class, negated when invert is set to give descending names.
        int status = collator.compare(lhs.getArtistName(), rhs.getArtistName());

        if (invert) {
            status = -status;
        }

        return status;
    }
}
