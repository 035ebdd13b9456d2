/*
 * MediaPlayer subclass that also remembers the StreamUrl and Track it plays. Its single-argument
 * setVolume is the setter ObjectAnimator finds for the "Volume" property during fades. Setting a
 * StreamUrl routes online and cached sources through the local MediaProxy, while other sources
 * pass their URL straight to MediaPlayer.
 */
package com.sellenia.wamp.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.PowerManager;

import com.sellenia.wamp.enums.StreamSource;
import com.sellenia.wamp.interfaces.IExtendedMediaPlayer;
import com.sellenia.wamp.model.StreamUrl;
import com.sellenia.wamp.model.Track;
import com.google.common.base.Charsets;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

class ExtendedMediaPlayer extends MediaPlayer implements IExtendedMediaPlayer {
    private StreamUrl streamUrl;
    private Track track;

    public ExtendedMediaPlayer(Context context) {
        // keep the CPU awake while playing
        setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
    }

    @Override
    public void setVolume(float volume) {
        // IllegalStateException is swallowed so that an animation frame reaching a player in an
        // unsuitable state does not throw out of the animator.
        try {
            setVolume(volume, volume);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public StreamUrl getStreamUrl() {
        return streamUrl;
    }

    @Override
    public Track getTrack() {
        return track;
    }

    @Override
    public void setTrack(Track track) {
        this.track = track;
    }

    @Override
    public void setDataSource(StreamUrl streamUrl) throws IOException {
        // The StreamUrl is stored before the URL check, so getStreamUrl reflects this call even
        // when no data source ends up being set.
        this.streamUrl = streamUrl;

        // get final url
        String formattedUrl = getFormattedUrl(streamUrl);

        if (formattedUrl == null) {
            return;
        }

        // set data source
        setDataSource(formattedUrl);
    }

    private String getFormattedUrl(StreamUrl streamUrl) {
        String formattedUrl;

        if (streamUrl.getStreamSource() == StreamSource.ONLINE || streamUrl.getStreamSource() == StreamSource.CACHE) {
            String encodedUrl = getEncodedUrl(streamUrl.getUrl());
            formattedUrl = String.format("http://127.0.0.1:%d/?trackId=%d&url=%s", MediaProxy.getPort(), streamUrl.getTrackId(), encodedUrl);
        } else {
            formattedUrl = streamUrl.getUrl();
        }
        return formattedUrl;
    }

    private String getEncodedUrl(String url) {
        String encodedUrl = null;

        try {
            encodedUrl = URLEncoder.encode(url, Charsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encodedUrl;
    }
}
