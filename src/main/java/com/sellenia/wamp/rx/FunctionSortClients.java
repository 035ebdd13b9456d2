/*
 * An RxJava mapping step that sorts a client list in place with ClientCurrentDeviceComparator and
 * passes the same list on.
 */
package com.sellenia.wamp.rx;

import com.sellenia.wamp.comparator.ClientCurrentDeviceComparator;
import com.sellenia.wamp.model.Client;

import java.util.Collections;
import java.util.List;

import rx.functions.Func1;

public class FunctionSortClients implements Func1<List<Client>, List<Client>> {
	@Override
	public List<Client> call(List<Client> clients) {
		// Null passes through unsorted, so the chain receives null rather than an exception.
		if (clients != null) {
			Collections.sort(clients, new ClientCurrentDeviceComparator());
		}

		return clients;
	}
}
