package com.sellenia.wamp.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sellenia.wamp.App;

/**
 * Checks on the active network connection. isWifi and isMobile are false while not connected.
 */
public class NetworkUtils {
    /**
     * True when the device has telephony, so it can use mobile data at all.
     */
    public static boolean hasMobileCapabilities() {
        return App.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static boolean isConnected() {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isMobile() {
        return isConnectedWithType(ConnectivityManager.TYPE_MOBILE);
    }

    public static boolean isWifi() {
        return isConnectedWithType(ConnectivityManager.TYPE_WIFI);
    }

    private static boolean isConnectedWithType(int type) {
        NetworkInfo networkInfo = getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == type;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }
}
