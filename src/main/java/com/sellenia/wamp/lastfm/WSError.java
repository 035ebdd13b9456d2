package com.sellenia.wamp.lastfm;

import com.sellenia.wamp.rest.RestError;

/**
 * An error answer from the Last.fm web service: a reply with status "failed", or one that could
 * not be read. It is a RestError, the only error the app's observers (BaseObserver) hand on, so
 * a refused Last.fm login reaches the screen.
 */
public class WSError extends RestError
{
    private final String message;

    public WSError(String method, String message, int code)
    {
        this.message = method + " failed with error " + code + ": " + message;
    }

    @Override
    public String getMessage()
    {
        return message;
    }
}
