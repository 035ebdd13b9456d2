/*
 * Records the first invalid-session REST error seen while the user is logged in, and announces it
 * with an ordered broadcast of ACTION_INVALID_SESSION. Callers pass failures to handleException;
 * true means the failure is absorbed here and false means the caller must handle it. Every later
 * exception is absorbed until clearException resets the stored error.
 */
package com.sellenia.wamp.rest;

import android.content.Intent;

import com.sellenia.wamp.App;
import com.sellenia.wamp.core.UserSession;

public class InvalidSessionHandler {

    public static final String ACTION_INVALID_SESSION = "com.sellenia.wamp.rest.action.INVALID_SESSION";

    private static InvalidSessionHandler instance = null;

    /**
     * While this is set, handleException returns true for every exception.
     */
    private Exception mException;

    private InvalidSessionHandler() {
        // NOP
    }

    public static InvalidSessionHandler getInstance() {
        if (instance == null) {
            instance = new InvalidSessionHandler();
        }
        return instance;
    }

    public void clearException() {
        mException = null;
    }

    public Exception getException() {
        return mException;
    }

    /**
     * Being synchronized means two failures arriving together register and broadcast only once. It
     * returns true when an error is already stored or no user is logged in, and also for a
     * RestError whose sub-status marks an invalid session; it returns false for anything else.
     */
    public synchronized boolean handleException(Exception exception) {
        // if an exception is already registered or user not logged-in yet
        if (mException != null || !UserSession.getInstance().isLoggedIn()) {
            return true;
        }
        // check if the exception is invalid session
        if (exception instanceof RestError && ((RestError) exception).isInvalidSessionId()) {
            // register the first exception only
            mException = exception;
            // notify
            App.getInstance().sendOrderedBroadcast(new Intent(ACTION_INVALID_SESSION), null);
            return true;
        }
        return false;
    }

}
