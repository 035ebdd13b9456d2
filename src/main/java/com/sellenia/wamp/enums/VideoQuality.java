/*
 * Lists the selectable video resolutions, each with its label, and stores the chosen one in
 * SecurePreferences under KEY_VIDEO_QUALITY by its enum name.
 */
package com.sellenia.wamp.enums;

import com.sellenia.wamp.util.SecurePreferences;

public enum VideoQuality
{
    MP4_240P("240p"),
    MP4_360P("360p"),
    MP4_480P("480p"),
    MP4_720P("720p"),
    MP4_1080P("1080p");

    public static String KEY_VIDEO_QUALITY = "video_quality";

    private String displayName;

    VideoQuality(String displayName)
    {
        this.displayName = displayName;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * valueOf throws IllegalArgumentException for a name that matches no constant and
     * NullPointerException for null; either one is caught and printed, so the method returns false
     * instead of throwing.
     */
    public static boolean isValid(String str)
    {
        boolean result = false;

        try
        {
            valueOf(str);
            result = true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * When nothing is stored, the default "MP4_480P" is parsed. A stored string that is not a
     * constant name makes valueOf throw here, because this path has no isValid check.
     */
    public static VideoQuality loadFromPreferences()
    {
        return valueOf(SecurePreferences.getInstance().getString(KEY_VIDEO_QUALITY, VideoQuality.MP4_480P.name()));
    }

    /**
     * apply() writes in the background, so a read right after this call is not sure to see the new
     * value on disk.
     */
    public static void writeToPreferences(VideoQuality videoQuality)
    {
        SecurePreferences.getInstance()
                .putString(KEY_VIDEO_QUALITY, videoQuality.name())
                .apply();
    }
}
