/*
 * Describes where a track's audio comes from and whether it can be played. Jackson builds it for
 * online responses, skipping unknown properties, and by default the source is ONLINE and the
 * response type is OK. Two static factories build it for cached and offline files. The RestError
 * constructor keeps the error, leaves url null and maps the error to a StreamResponseType.
 */
package com.sellenia.wamp.model;

import com.sellenia.wamp.enums.SoundQuality;
import com.sellenia.wamp.enums.StreamResponseType;
import com.sellenia.wamp.enums.StreamSource;
import com.sellenia.wamp.rest.RestError;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.google.common.base.Charsets;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

@JsonIgnoreProperties(ignoreUnknown = true)
public class StreamUrl {
    private Exception exception;
    private int playTimeLeftInMinutes;
    private SoundQuality soundQuality;
    private StreamResponseType streamResponseType = StreamResponseType.OK;
    private StreamSource streamSource = StreamSource.ONLINE;
    private int trackId;
    private String url;

    public StreamUrl() {
    }

    /**
     * The cache path is percent-encoded as a whole with UTF-8, so "/" becomes "%2F", ":" becomes
     * "%3A" and a space becomes "+". Sound quality is recorded for cache entries but not for
     * offline ones.
     */
    public static StreamUrl createFromCache(int trackId, SoundQuality soundQuality, String streamUrl) {
        StreamUrl streamUrlObject = new StreamUrl();
        streamUrlObject.trackId = trackId;
        streamUrlObject.soundQuality = soundQuality;
        try {
            streamUrlObject.url = URLEncoder.encode(streamUrl, Charsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        streamUrlObject.streamResponseType = StreamResponseType.OK;
        streamUrlObject.streamSource = StreamSource.CACHE;
        return streamUrlObject;
    }

    /**
     * The offline URI is stored as given, without encoding, and soundQuality stays null.
     */
    public static StreamUrl createFromOffline(int trackId, String streamUri) {
        StreamUrl streamUrl = new StreamUrl();
        streamUrl.trackId = trackId;
        streamUrl.url = streamUri;
        streamUrl.streamResponseType = StreamResponseType.OK;
        streamUrl.streamSource = StreamSource.OFFLINE;
        return streamUrl;
    }

    /**
     * The checks run in order and the first match wins. Network errors come first and split into
     * BAD_NETWORK for timeouts and NO_NETWORK otherwise, then an invalid session, then the
     * sub-status codes. So a network timeout gives BAD_NETWORK whatever its sub-status, and a
     * sub-status that matches none of the listed codes falls through to API_ERROR.
     */
    public StreamUrl(RestError restError) {
        this.exception = restError;
        if (restError.isNetworkError()) {
            if (restError.isTimeoutException()) {
                this.streamResponseType = StreamResponseType.BAD_NETWORK;
            } else {
                this.streamResponseType = StreamResponseType.NO_NETWORK;
            }
        } else if (restError.isInvalidSessionId()) {
            this.streamResponseType = StreamResponseType.INVALID_SESSION;
        } else if (restError.getSubStatus() == 4006) {
            this.streamResponseType = StreamResponseType.STREAMING_PRIVILEGES_LOST;
        } else if (restError.getSubStatus() == RestError.SUB_STATUS_TRACK_NOT_READY) {
            this.streamResponseType = StreamResponseType.STREAMING_TRACK_NOT_READY;
        } else if (restError.getSubStatus() == 5003 || restError.getSubStatus() == 5001 || restError.getSubStatus() == 4001 || restError.getSubStatus() == 5002) {
            this.streamResponseType = StreamResponseType.STREAMING_NOT_ALLOWED;
        } else {
            this.streamResponseType = StreamResponseType.API_ERROR;
        }
    }

    public Exception getException() {
        return this.exception;
    }

    public int getPlayTimeLeftInMinutes() {
        return this.playTimeLeftInMinutes;
    }

    public SoundQuality getSoundQuality() {
        return this.soundQuality;
    }

    public void setSoundQuality(SoundQuality soundQuality) {
        this.soundQuality = soundQuality;
    }

    public StreamResponseType getStreamResponseType() {
        return this.streamResponseType;
    }

    public void setStreamResponseType(StreamResponseType streamResponseType) {
        this.streamResponseType = streamResponseType;
    }

    public StreamSource getStreamSource() {
        return this.streamSource;
    }

    public int getTrackId() {
        return this.trackId;
    }

    public String getUrl() {
        return this.url;
    }
}
