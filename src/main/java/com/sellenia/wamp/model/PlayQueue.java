package com.sellenia.wamp.model;

import com.sellenia.wamp.enums.RepeatMode;
import com.sellenia.wamp.util.SecurePreferences;

import java.util.Collections;

/**
 * The tracks queued for playing. Repeat and shuffle modes are user settings kept in the
 * preferences under "repeat_mode" (the RepeatMode name) and "shuffle_mode", the keys the settings
 * screen reads.
 *
 * With repeat ALL the queue wraps around at both ends. With repeat SINGLE the next track is the
 * current one again; going back still moves to the previous track.
 */
public class PlayQueue extends Queue<PlayQueueTrack> {

    private static final String KEY_REPEAT_MODE = "repeat_mode";
    private static final String KEY_SHUFFLE_MODE = "shuffle_mode";

    public PlayQueue() {
        super();
    }

    /**
     * Switches to the next mode in the order NONE, ALL, SINGLE and back to NONE, stores it and
     * returns it.
     */
    public RepeatMode cycleRepeat() {
        RepeatMode[] repeatModes = RepeatMode.values();
        RepeatMode repeatMode = repeatModes[(getRepeat().ordinal() + 1) % repeatModes.length];

        setRepeat(repeatMode);

        return repeatMode;
    }

    public RepeatMode getRepeat() {
        return RepeatMode.valueOf(SecurePreferences.getInstance().getString(KEY_REPEAT_MODE, RepeatMode.NONE.name()));
    }

    public void setRepeat(RepeatMode repeatMode) {
        SecurePreferences.getInstance().putString(KEY_REPEAT_MODE, repeatMode.name()).apply();
    }

    public boolean getShuffle() {
        return SecurePreferences.getInstance().getBoolean(KEY_SHUFFLE_MODE, false);
    }

    public void setShuffle(boolean shuffle) {
        SecurePreferences.getInstance().putBoolean(KEY_SHUFFLE_MODE, shuffle).apply();
    }

    /**
     * Puts the tracks after the current one in random order. The current track and the ones
     * before it keep their places, so the position does not change.
     */
    public void shuffle() {
        if (position + 1 < items.size()) {
            Collections.shuffle(items.subList(position + 1, items.size()));
        }
    }

    @Override
    public boolean hasNext() {
        if (isEmpty()) {
            return false;
        }

        return getRepeat() != RepeatMode.NONE || super.hasNext();
    }

    @Override
    public PlayQueueTrack getNext() {
        if (isEmpty()) {
            return null;
        }

        switch (getRepeat()) {
            case SINGLE:
                return getCurrent();
            case ALL:
                if (!super.hasNext()) {
                    position = 0;
                    return getCurrent();
                }
                break;
        }

        return super.getNext();
    }

    @Override
    public PlayQueueTrack peekNext() {
        if (isEmpty()) {
            return null;
        }

        switch (getRepeat()) {
            case SINGLE:
                return getCurrent();
            case ALL:
                if (!super.hasNext()) {
                    return get(0);
                }
                break;
        }

        return super.peekNext();
    }

    @Override
    public boolean hasPrevious() {
        if (isEmpty()) {
            return false;
        }

        return getRepeat() == RepeatMode.ALL || super.hasPrevious();
    }

    @Override
    public PlayQueueTrack getPrevious() {
        if (!isEmpty() && getRepeat() == RepeatMode.ALL && !super.hasPrevious()) {
            position = getCount() - 1;
            return getCurrent();
        }

        return super.getPrevious();
    }
}
