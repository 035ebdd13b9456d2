/*
 * Carries the new music playback position as an int; the field is final and set once.
 */
package com.sellenia.wamp.event;

public class MusicProgressUpdatedEvent
{
    public final int position;

    public MusicProgressUpdatedEvent(int position)
    {
        this.position = position;
    }
}
