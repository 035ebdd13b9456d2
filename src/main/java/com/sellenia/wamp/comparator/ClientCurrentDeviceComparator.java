/*
 * Sorts the client whose unique key matches this device's unique id ahead of all others; the
 * remaining clients compare as equal.
 */
package com.sellenia.wamp.comparator;

import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.Client;

import java.util.Comparator;

public class ClientCurrentDeviceComparator implements Comparator<Client> {

    @Override
    public int compare(Client lhs, Client rhs) {
        // The arguments are swapped (rhs first) so that true sorts before false.
        return Boolean.compare(rhs.getUniqueKey().equals(Utils.getUniqueId()), lhs.getUniqueKey().equals(Utils.getUniqueId()));
    }
}
