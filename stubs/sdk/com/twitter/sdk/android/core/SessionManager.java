// Stand-in for Twitter Kit's com.twitter.sdk.android.core.SessionManager (Twitter Kit is not served
// from Maven Central): holds the active session in memory.
package com.twitter.sdk.android.core;

public class SessionManager<T extends Session> {

    private T activeSession;

    SessionManager() {
    }

    /**
     * Null when no one is signed in.
     */
    public T getActiveSession() {
        return activeSession;
    }

    public void setActiveSession(T session) {
        activeSession = session;
    }

    void clearActiveSession() {
        activeSession = null;
    }
}
