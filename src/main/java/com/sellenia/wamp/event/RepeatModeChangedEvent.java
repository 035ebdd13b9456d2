/*
 * Carries the repeat mode that is now in effect.
 */
package com.sellenia.wamp.event;

import com.sellenia.wamp.enums.RepeatMode;

public class RepeatModeChangedEvent
{
    public final RepeatMode repeatMode;

    public RepeatModeChangedEvent(RepeatMode repeatMode)
    {
        this.repeatMode = repeatMode;
    }
}
