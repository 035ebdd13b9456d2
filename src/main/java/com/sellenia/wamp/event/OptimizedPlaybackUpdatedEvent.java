/*
 * Carries the new on or off value of the optimized playback setting.
 */
package com.sellenia.wamp.event;

public class OptimizedPlaybackUpdatedEvent
{
    public final boolean optimizedPlayback;

    public OptimizedPlaybackUpdatedEvent(boolean optimizedPlayback)
    {
        this.optimizedPlayback = optimizedPlayback;
    }
}
