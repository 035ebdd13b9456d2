package com.sellenia.wamp.model;

import com.sellenia.wamp.enums.PlayContext;

import java.io.Serializable;

/**
 * Where a queued track was added from: the screen and section shown at the time, and the album,
 * artist or playlist it was played from with that item's id (an album id or a playlist uuid). Any
 * of them may be null. Built with Builder and not changed afterwards. Serializable because a
 * PlayQueueTrack holding it is a Serializable Track.
 */
public class PlayQueueTrackMetadata implements Serializable {

    private String currentScreen;
    private String currentSection;
    private PlayContext playContext;
    private String playContextId;

    private PlayQueueTrackMetadata(Builder builder) {
        currentScreen = builder.currentScreen;
        currentSection = builder.currentSection;
        playContext = builder.playContext;
        playContextId = builder.playContextId;
    }

    public String getCurrentScreen() {
        return currentScreen;
    }

    public String getCurrentSection() {
        return currentSection;
    }

    public PlayContext getPlayContext() {
        return playContext;
    }

    public String getPlayContextId() {
        return playContextId;
    }

    @Override
    public String toString() {
        return "PlayQueueTrackMetadata: { currentScreen: [" + currentScreen + "], " +
                "currentSection: [" + currentSection + "], " +
                "playContext: [" + playContext + "], " +
                "playContextId: [" + playContextId + "] }";
    }

    /**
     * Values not set stay null.
     */
    public static class Builder {

        private String currentScreen;
        private String currentSection;
        private PlayContext playContext;
        private String playContextId;

        public Builder() {
        }

        public Builder setCurrentScreen(String currentScreen) {
            this.currentScreen = currentScreen;
            return this;
        }

        public Builder setCurrentSection(String currentSection) {
            this.currentSection = currentSection;
            return this;
        }

        public Builder setPlayContext(PlayContext playContext) {
            this.playContext = playContext;
            return this;
        }

        public Builder setPlayContextId(String playContextId) {
            this.playContextId = playContextId;
            return this;
        }

        public PlayQueueTrackMetadata build() {
            return new PlayQueueTrackMetadata(this);
        }
    }
}
