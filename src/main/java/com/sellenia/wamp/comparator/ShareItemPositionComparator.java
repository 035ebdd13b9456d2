/*
 * Orders share items by position, lowest first, or highest first when invert is set.
 */
package com.sellenia.wamp.comparator;

import com.sellenia.wamp.model.ShareItem;

import java.util.Comparator;

public class ShareItemPositionComparator implements Comparator<ShareItem> {

    private boolean invert;

    public ShareItemPositionComparator(boolean invert) {
        this.invert = invert;
    }

    @Override
    public int compare(ShareItem lhs, ShareItem rhs) {
        int status = -1;

        // Equal positions compare as 0, so a stable sort keeps their incoming order.
        if (lhs.getPosition() == rhs.getPosition()) {
            status = 0;
        } else if (lhs.getPosition() > rhs.getPosition()) {
            status = invert ? -1 : 1;
        } else {
            status = invert ? 1 : -1;
        }

        return status;
    }
}
