package com.sellenia.wamp.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sellenia.wamp.factory.StorageFactory;

/**
 * BroadcastReceiver which recalculates the storage locations whenever it receives a broadcast.
 */
public class MediaStatusIntentReceiver extends BroadcastReceiver {
    /**
     * The intent's action and contents are ignored. Any broadcast this receiver gets triggers a
     * full recalculation.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        StorageFactory.getInstance().recalculateStorageLocations();
    }
}
