/*
 * A media player contract that takes its source as a StreamUrl, carries the Track being played and
 * sets a single volume for both channels.
 */
package com.sellenia.wamp.interfaces;

import com.sellenia.wamp.model.StreamUrl;
import com.sellenia.wamp.model.Track;

import java.io.IOException;

public interface IExtendedMediaPlayer {
    public void setDataSource(StreamUrl streamUrl) throws IOException;

    public StreamUrl getStreamUrl();

    public void setTrack(Track track);

    public Track getTrack();

    public void setVolume(float volume);
}
