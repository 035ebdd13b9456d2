/*
 * Carries no data; its type alone signals that a download track changed.
 */
package com.sellenia.wamp.event;

public class DownloadTrackUpdatedEvent
{

    public DownloadTrackUpdatedEvent()
    {
    }
}
