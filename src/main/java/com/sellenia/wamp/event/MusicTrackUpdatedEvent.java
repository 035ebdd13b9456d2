/*
 * Carries the track that is now current; MusicListensController reacts to it.
 */
package com.sellenia.wamp.event;

import com.sellenia.wamp.model.Track;

public class MusicTrackUpdatedEvent
{
    public final Track track;

    public MusicTrackUpdatedEvent(Track track)
    {
        this.track = track;
    }
}
