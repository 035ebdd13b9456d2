package com.sellenia.wamp.playback;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * The device's PendingIntent for a service: the system keeps a copy of the intent it is handed,
 * so the caller may go on changing its own object (Robolectric keeps the caller's object itself).
 */
@Implements(PendingIntent.class)
public class DevicePendingIntent extends ShadowPendingIntent {

    @Implementation
    protected static PendingIntent getService(Context context, int requestCode, Intent intent, int flags) {
        return ShadowPendingIntent.getService(context, requestCode, new Intent(intent), flags);
    }
}
