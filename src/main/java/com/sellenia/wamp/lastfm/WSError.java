package com.sellenia.wamp.lastfm;

/**
 * An error answer from the Last.fm web service: a reply with status "failed", or one that could
 * not be read.
 */
public class WSError extends Exception
{
    public WSError(String method, String message, int code)
    {
        super(method + " failed with error " + code + ": " + message);
    }
}
