/*
 * Carries the new music service state; MusicListensController receives it to decide what to do
 * with its post.
 */
package com.sellenia.wamp.event;

import com.sellenia.wamp.enums.MusicServiceState;

public class MusicStateUpdatedEvent
{
    public final MusicServiceState state;

    public MusicStateUpdatedEvent(MusicServiceState state)
    {
        this.state = state;
    }
}
