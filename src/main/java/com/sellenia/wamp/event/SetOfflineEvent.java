/*
 * Carries the new offline flag, true when offline mode is on.
 */
package com.sellenia.wamp.event;

public class SetOfflineEvent
{
    public final boolean isOffline;

    public SetOfflineEvent(boolean isOffline)
    {
        this.isOffline = isOffline;
    }
}
