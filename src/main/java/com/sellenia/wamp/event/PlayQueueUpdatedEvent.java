/*
 * Carries no data; its type alone signals that the play queue changed.
 */
package com.sellenia.wamp.event;

public class PlayQueueUpdatedEvent
{

    public PlayQueueUpdatedEvent()
    {
    }
}
