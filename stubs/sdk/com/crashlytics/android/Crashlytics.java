// Stand-in for Crashlytics' com.crashlytics.android.Crashlytics (not served from Maven Central).
// There is no crash-report service: log messages and caught exceptions go to the device log,
// and the user identifier is only kept in memory.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private static final String TAG = "Crashlytics";

    private static String userIdentifier;

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public static void logException(Throwable throwable) {
        Log.w(TAG, "caught exception (user " + userIdentifier + ")", throwable);
    }

    public static void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }
}
