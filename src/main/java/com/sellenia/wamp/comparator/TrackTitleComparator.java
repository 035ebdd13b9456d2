package com.sellenia.wamp.comparator;

import com.sellenia.wamp.model.Track;

public class TrackTitleComparator<T extends Track> extends BaseStringComparator<T> {

    /**
     * @param invert orders track titles in ascending order if false,
     *               otherwise in descending order.
     */
    public TrackTitleComparator(boolean invert) {
        super(invert);
    }

    @Override
    public int compare(T lhs, T rhs) {
        // Track titles are ordered by the base class collator. Invert reverses the result.
        int status = collator.compare(lhs.getTitle(), rhs.getTitle());

        if (invert) {
            status = -status;
        }

        return status;
    }
}
