/*
 * Carries no data; its type alone signals that the list of download tracks changed.
 */
package com.sellenia.wamp.event;

public class DownloadTracksListUpdatedEvent
{
    public DownloadTracksListUpdatedEvent()
    {
    }
}
