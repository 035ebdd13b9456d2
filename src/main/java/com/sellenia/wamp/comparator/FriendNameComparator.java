package com.sellenia.wamp.comparator;

import com.sellenia.wamp.model.Friend;

public class FriendNameComparator<T extends Friend> extends BaseStringComparator<T> {

    /**
     * @param invert orders friend names in ascending order if false,
     *               otherwise in descending order.
     */
    public FriendNameComparator(boolean invert) {
        super(invert);
    }

    @Override
    public int compare(T lhs, T rhs) {
        // Display names come from getDisplayName(null) and are ordered by the base class collator.
        // Invert reverses the result.
        int status = collator.compare(lhs.getUser().getDisplayName(null), rhs.getUser().getDisplayName(null));

        if (invert) {
            status = -status;
        }

        return status;
    }
}
