/*
 * Carries the new shuffle flag, true when shuffle is on.
 */
package com.sellenia.wamp.event;

public class ShuffleModeChangedEvent
{
    public final boolean isShuffle;

    public ShuffleModeChangedEvent(boolean isShuffle)
    {
        this.isShuffle = isShuffle;
    }
}
