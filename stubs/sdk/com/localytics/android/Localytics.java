// Stand-in for Localytics' com.localytics.android.Localytics (not served from Maven Central).
// There is no analytics service: tagged events go to the device log, and the customer id is
// only kept in memory.
package com.localytics.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class Localytics {

    private static final String TAG = "Localytics";

    private static String customerId;

    private Localytics() {
    }

    public static void integrate(Context context) {
        Log.d(TAG, "integrated for " + context.getPackageName());
    }

    public static void setCustomerId(String id) {
        customerId = id;
    }

    public static void tagEvent(String eventName, Map<String, String> attributes) {
        Log.d(TAG, eventName + " " + attributes + " (customer " + customerId + ")");
    }
}
