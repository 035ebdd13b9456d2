package com.sellenia.wamp.comparator;

import com.sellenia.wamp.model.Album;

public class AlbumTitleComparator<T extends Album> extends BaseStringComparator<T> {

    /**
     * @param invert orders album titles in ascending order if false,
     *               otherwise in descending order.
     */
    public AlbumTitleComparator(boolean invert) {
        super(invert);
    }

    @Override
    public int compare(T lhs, T rhs) {
        // Collator order from the base class, negated when invert is set to give descending
        // titles.
        int status = collator.compare(lhs.getTitle(), rhs.getTitle());

        if (invert) {
            status = -status;
        }

        return status;
    }
}
