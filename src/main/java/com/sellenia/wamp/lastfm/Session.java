package com.sellenia.wamp.lastfm;

/**
 * A Last.fm session from auth.getMobileSession. The key signs every later call as "sk".
 */
public class Session
{
    private String key;

    public Session(String key)
    {
        this.key = key;
    }

    public String getKey()
    {
        return key;
    }
}
