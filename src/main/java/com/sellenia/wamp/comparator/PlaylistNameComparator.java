package com.sellenia.wamp.comparator;

import com.sellenia.wamp.model.Playlist;

public class PlaylistNameComparator<T extends Playlist> extends BaseStringComparator<T> {

    /**
     * @param invert orders playlist names in ascending order if false,
     *               otherwise in descending order.
     */
    public PlaylistNameComparator(boolean invert) {
        super(invert);
    }

    @Override
    public int compare(T lhs, T rhs) {
        // Playlist names are ordered by the base class collator. Invert reverses the result.
        int status = collator.compare(lhs.getPlaylistName(), rhs.getPlaylistName());

        if (invert) {
            status = -status;
        }

        return status;
    }
}
