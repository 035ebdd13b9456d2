/*
 * Both show overloads build a toast on the application object and display it at once, and
 * showNetworkError sends a fixed string resource through the int overload.
 */
package com.sellenia.wamp.util;

import android.widget.Toast;

import com.sellenia.wamp.App;
import com.sellenia.wamp.R;

/**
 * Shows toasts on the application context. Duration is Toast.LENGTH_SHORT (0) or
 * Toast.LENGTH_LONG (1).
 */
public class ToastUtils {
    public static void show(int resId, int duration) {
        // Toast.makeText looks up the text for resId in the app's resources.
        Toast.makeText(App.getInstance(), resId, duration).show();
    }

    public static void show(String text, int duration) {
        Toast.makeText(App.getInstance(), text, duration).show();
    }

    public static void showNetworkError() {
        show(R.string.network_error, Toast.LENGTH_SHORT);
    }
}
