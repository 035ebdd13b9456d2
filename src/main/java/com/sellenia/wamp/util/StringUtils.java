package com.sellenia.wamp.util;

import com.sellenia.wamp.App;

/**
 * Reads string resources through the application context, for code that has no Context.
 */
public class StringUtils {
    /**
     * Formats the resource string with String.format rules, e.g. "%1$s" takes the first arg.
     */
    public static String format(int resId, Object... formatArgs) {
        return App.getInstance().getString(resId, formatArgs);
    }

    public static String getString(int resId) {
        return App.getInstance().getString(resId);
    }

    public static String[] getStringArray(int resId) {
        return App.getInstance().getResources().getStringArray(resId);
    }
}
