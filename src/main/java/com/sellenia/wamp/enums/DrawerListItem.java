/*
 * Navigation drawer entries, each pairing an icon character, a label string resource and a premium
 * flag. Two factory methods return fresh lists in a fixed order: the full online menu and a
 * two-entry offline menu. The values are set once in the constructor and have no setters.
 */
package com.sellenia.wamp.enums;

import com.sellenia.wamp.R;

import java.util.ArrayList;
import java.util.List;

public enum DrawerListItem {

    HOME('B', R.string.whats_new, false),
    PLAYLISTS('M', R.string.playlists, false),
    GENRES('K', R.string.genres, false),
    MY_MUSIC('D', R.string.my_music, false),
    MY_FRIENDS('I', R.string.my_friends, true),
    OFFLINE_CONTENT('f', R.string.offline_content, true),
    IXDAVAN_AUDIO_SEARCH('`', R.string.ixdavan_audio_search, true),
    POPYOULAR_REVIEWS('S', R.string.popyoular_reviews, true),
    SETTINGS('T', R.string.settings, false),
    TRY_TIDAL('a', R.string.try_tidal, false),
    DEBUG_OPTIONS('T', R.string.debug_options, false);

    /**
     * Icon character; SETTINGS and DEBUG_OPTIONS share the same one.
     */
    private char mIconChar;
    private int mTextResId;
    /**
     * True only for MY_FRIENDS, OFFLINE_CONTENT, IXDAVAN_AUDIO_SEARCH and POPYOULAR_REVIEWS.
     */
    private boolean mPremiumFeature;

    private DrawerListItem(char iconChar, int textResId, boolean premiumFeature) {
        mIconChar = iconChar;
        mTextResId = textResId;
        mPremiumFeature = premiumFeature;
    }

    public char getIconChar() {
        return mIconChar;
    }

    public int getTextResId() {
        return mTextResId;
    }

    public boolean isPremiumFeature() {
        return mPremiumFeature;
    }

    /**
     * Returns a new mutable list on each call, in the order added; ten of the eleven constants,
     * with DEBUG_OPTIONS the one left out.
     */
    public static List<DrawerListItem> getOnlineMenuItems() {
        List<DrawerListItem> items = new ArrayList<>();
        items.add(HOME);
        items.add(PLAYLISTS);
        items.add(GENRES);
        items.add(MY_MUSIC);
        items.add(MY_FRIENDS);
        items.add(OFFLINE_CONTENT);
        items.add(IXDAVAN_AUDIO_SEARCH);
        items.add(POPYOULAR_REVIEWS);
        items.add(SETTINGS);
        items.add(TRY_TIDAL);
        return items;
    }

    /**
     * Keeps only the offline content and settings entries, in that order; a new list each call, so
     * changing one caller's list does not affect another's.
     */
    public static List<DrawerListItem> getOfflineMenuItems() {
        List<DrawerListItem> items = new ArrayList<>();
        items.add(OFFLINE_CONTENT);
        items.add(SETTINGS);
        return items;
    }
}
