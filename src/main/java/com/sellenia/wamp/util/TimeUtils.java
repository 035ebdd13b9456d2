package com.sellenia.wamp.util;

import android.text.format.DateUtils;

import java.util.Date;

public class TimeUtils {
    /**
     * How long ago the date was, in the device language, e.g. "5 minutes ago" or "2 days ago".
     */
    public static String getTimeSince(Date date) {
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
