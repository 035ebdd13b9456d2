/*
 * Creates one shared factory that holds API credentials and lazily builds two cached Last.fm
 * server clients, one for the plain root URL and one for the secure root URL.
 */
package com.sellenia.wamp.factory;

import com.sellenia.wamp.lastfm.SimpleLastFmServer;

public class LastFmServerFactory
{
    private static final String XMLRPC_ROOT_URL = "http://ws.audioscrobbler.com/2.0/";
    private static final String XMLRPC_ROOT_URL_SECURE = "https://ws.audioscrobbler.com/2.0/";

    private static LastFmServerFactory instance;
    private SimpleLastFmServer server;
    private SimpleLastFmServer secureServer;
    private String api_key;
    private String api_secret;

    private LastFmServerFactory(String api_key, String api_secret)
    {
        this.api_key = api_key;
        this.api_secret = api_secret;
    }

    /**
     * Creates the instance with fixed credentials on the first call and returns the same instance
     * afterwards.
     */
    public static LastFmServerFactory getInstance()
    {
        if (instance == null)
        {
            instance = new LastFmServerFactory("YOUR_LASTFM_API_KEY", "YOUR_LASTFM_API_SECRET");
        }

        return instance;
    }

    /**
     * Built on the first call and then reused; this client and the plain one are cached
     * separately.
     */
    public SimpleLastFmServer getSecureServer()
    {
        if (secureServer == null)
        {
            secureServer = new SimpleLastFmServer(XMLRPC_ROOT_URL_SECURE, api_key, api_secret);
        }

        return secureServer;
    }

    public SimpleLastFmServer getServer()
    {
        if (server == null)
        {
            server = new SimpleLastFmServer(XMLRPC_ROOT_URL, api_key, api_secret);
        }

        return server;
    }
}
