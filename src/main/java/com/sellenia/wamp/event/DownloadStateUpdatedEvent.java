/*
 * Carries the new download service state to whoever receives it; the field is final and set once.
 */
package com.sellenia.wamp.event;

import com.sellenia.wamp.enums.DownloadServiceState;

public class DownloadStateUpdatedEvent
{
    public final DownloadServiceState state;

    public DownloadStateUpdatedEvent(DownloadServiceState state)
    {
        this.state = state;
    }
}
