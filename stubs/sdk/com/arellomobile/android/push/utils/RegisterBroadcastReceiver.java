// Stand-in for the push SDK's com.arellomobile.android.push.utils.RegisterBroadcastReceiver (not
// served from Maven Central). It receives the registration broadcast that PushManager.onStartup
// sends and hands it to onRegisterActionReceive.
package com.arellomobile.android.push.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class RegisterBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        onRegisterActionReceive(context, intent);
    }

    protected abstract void onRegisterActionReceive(Context context, Intent intent);
}
