/*
 * Carries no data; its type alone signals that download progress changed.
 */
package com.sellenia.wamp.event;

public class DownloadProgressUpdatedEvent
{

    public DownloadProgressUpdatedEvent()
    {
    }
}
