package com.sellenia.wamp.core;

import com.sellenia.wamp.enums.SoundQuality;

/**
 * Values the code keeps out of the tree. Credentials are placeholders to be filled in for a real
 * build. The web base URL is held only in BASE_URL.
 */
public class Config
{
    /**
     * Both defaults must be positions in audio_encoding_items_high (LOW, HIGH), which every
     * subscription gets in Settings.
     */
    public static final SoundQuality DEFAULT_STREAMING_SOUND_QUALITY = SoundQuality.HIGH;
    public static final SoundQuality DEFAULT_OFFLINE_SOUND_QUALITY = SoundQuality.HIGH;

    /**
     * Overrides for the SIM values sent to /properties. Null means the device's own SIM values.
     */
    public static final String SIM_COUNTRY_ISO = null;
    public static final String SIM_OPERATOR = null;

    /**
     * The service's web site: named in the no-playtime-left message, and https links under it
     * open in the app.
     */
    private static final String BASE_URL = "https://service.example";

    /**
     * The one setting that points the outside hosts at another server, such as a local replacement:
     * the system property "wamp.server", a URL like http://127.0.0.1:8080. When it is set, an
     * outside URL keeps its path and query and goes to that server. Unset, URLs stay as the code
     * gives them.
     */
    public static final String SERVER_PROPERTY = "wamp.server";

    /**
     * The same for the Facebook SDK, whose hosts are "graph." or "m." before a domain: the system
     * property "wamp.facebook", a domain like localhost:8443 that takes the place of facebook.com.
     * Unset, the SDK keeps its own.
     */
    public static final String FACEBOOK_PROPERTY = "wamp.facebook";

    private static final String POPYOULAR_USERNAME = "YOUR_POPYOULAR_USERNAME";
    private static final String POPYOULAR_PASSWORD = "YOUR_POPYOULAR_PASSWORD";
    private static final String POPYOULAR_PARTNER = "YOUR_POPYOULAR_PARTNER";
    private static final String POPYOULAR_COLLECTION = "YOUR_POPYOULAR_COLLECTION";

    /**
     * Not credentials: the app's own Twitter name and hashtag, from its name (R.string.app_name),
     * which every share to Twitter shows.
     */
    private static final String TWITTER_USER = "@wamp";
    private static final String TWITTER_SHARE_TAG = "#wamp";

    public static String getBaseUrl()
    {
        return BASE_URL;
    }

    public static boolean startsWithBaseUrl(String url)
    {
        return url.startsWith(getBaseUrl());
    }

    public static String getPopyoularUsername()
    {
        return POPYOULAR_USERNAME;
    }

    public static String getPopyoularPassword()
    {
        return POPYOULAR_PASSWORD;
    }

    public static String getPopyoularPartner()
    {
        return POPYOULAR_PARTNER;
    }

    public static String getPopyoularCollection()
    {
        return POPYOULAR_COLLECTION;
    }

    public static String getTwitterUser()
    {
        return TWITTER_USER;
    }

    public static String getTwitterShareTag()
    {
        return TWITTER_SHARE_TAG;
    }

    public static String route(String url)
    {
        String server = System.getProperty(SERVER_PROPERTY);
        int hostStart = url == null ? -1 : url.indexOf("://");

        if (server == null || server.isEmpty() || hostStart < 0)
        {
            return url;
        }

        int pathStart = url.indexOf('/', hostStart + 3);

        return server + (pathStart < 0 ? "" : url.substring(pathStart));
    }
}
