package com.sellenia.wamp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Hands the store's install referrer broadcast (com.android.vending.INSTALL_REFERRER) on to the
 * launcher, which listens within the app for its own action with the same "referrer" extra.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(LoginFragmentActivity.ACTION_INSTALL_REFERRER).putExtras(intent));
    }
}
