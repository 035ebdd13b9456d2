package com.sellenia.wamp.comparator;

import com.sellenia.wamp.model.Autocomplete;

import java.util.Comparator;
import java.util.List;

public class AutoCompleteTypeComparator implements Comparator<Autocomplete> {

    private List<String> sortOrder;

    /**
     * sortOrder lists the types in the wanted order, e.g. ARTIST, ALBUM, PLAYLIST, TRACK.
     */
    public AutoCompleteTypeComparator(List<String> sortOrder) {
        this.sortOrder = sortOrder;
    }

    @Override
    public int compare(Autocomplete lhs, Autocomplete rhs) {
        // Equal types return 0, so a stable sort keeps the server's order within a type.
        return getPosition(lhs) - getPosition(rhs);
    }

    /**
     * Types not in the list go after all listed ones.
     */
    private int getPosition(Autocomplete autocomplete) {
        int position = sortOrder.indexOf(autocomplete.getType());
        return position >= 0 ? position : sortOrder.size();
    }
}
