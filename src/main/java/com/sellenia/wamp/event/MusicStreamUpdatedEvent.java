/*
 * Carries no data; its type alone signals that the music stream changed.
 */
package com.sellenia.wamp.event;

public class MusicStreamUpdatedEvent
{
    public MusicStreamUpdatedEvent()
    {
    }
}
