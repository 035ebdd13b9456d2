/*
 * Feeds a fixed pager of six welcome pages. Each page is a WelcomeInfoFragment built from its
 * position, with a letter derived from that position plus a title and a text string resource. The
 * position constants serve both as switch cases and as offsets from 'a', so page 0 gets 'a' and
 * page 5 gets 'f'. getDefaultFragment names the first page as the one to start on.
 */
package com.sellenia.wamp.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.sellenia.wamp.R;
import com.sellenia.wamp.fragment.login.WelcomeInfoFragment;

public class WelcomeInfoViewPagerAdapter extends FragmentPagerAdapter {
    /**
     * Must equal the number of switch cases below; a larger count would make getItem return null
     * for the extra positions.
     */
    private static final int FRAGMENT_COUNT = 6;

    /**
     * Page positions in display order; each one also sets its page's letter.
     */
    private static final int UNLIMITED_MUSIC_FRAGMENT = 0;
    private static final int THE_BEST_SOUND_FRAGMENT = 1;
    private static final int FAVORITES_FRAGMENT = 2;
    private static final int ANYWHERE_YOU_WANT_FRAGMENT = 3;
    private static final int MAGAZINE_INSIDE_FRAGMENT = 4;
    private static final int AUDIO_SEARCH_FRAGMENT = 5;

    public WelcomeInfoViewPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case UNLIMITED_MUSIC_FRAGMENT:
                // 'a' plus 0 gives 'a'; the later cases add 1 to 5, ending at 'f'.
                return WelcomeInfoFragment.newInstance(
                        (char) ('a' + UNLIMITED_MUSIC_FRAGMENT),
                        R.string.usp_unlimited_music_title,
                        R.string.usp_unlimited_music_text);
            case THE_BEST_SOUND_FRAGMENT:
                return WelcomeInfoFragment.newInstance(
                        (char) ('a' + THE_BEST_SOUND_FRAGMENT),
                        R.string.usp_the_best_sound_title,
                        R.string.usp_the_best_sound_text);
            case FAVORITES_FRAGMENT:
                return WelcomeInfoFragment.newInstance(
                        (char) ('a' + FAVORITES_FRAGMENT),
                        R.string.usp_favorites_title,
                        R.string.usp_favorites_text);
            case ANYWHERE_YOU_WANT_FRAGMENT:
                return WelcomeInfoFragment.newInstance(
                        (char) ('a' + ANYWHERE_YOU_WANT_FRAGMENT),
                        R.string.usp_anywhere_you_want_title,
                        R.string.usp_anywhere_you_want_text);
            case MAGAZINE_INSIDE_FRAGMENT:
                return WelcomeInfoFragment.newInstance(
                        (char) ('a' + MAGAZINE_INSIDE_FRAGMENT),
                        R.string.usp_magazine_inside_title,
                        R.string.usp_magazine_inside_text);
            case AUDIO_SEARCH_FRAGMENT:
                return WelcomeInfoFragment.newInstance(
                        (char) ('a' + AUDIO_SEARCH_FRAGMENT),
                        R.string.usp_audio_search_title,
                        R.string.usp_audio_search_text);
            default:
                // Positions outside 0 to 5 get no fragment.
                return null;
        }
    }

    @Override
    public int getCount() {
        return FRAGMENT_COUNT;
    }

    /**
     * Position to open first, which is the first page.
     */
    public int getDefaultFragment() {
        return UNLIMITED_MUSIC_FRAGMENT;
    }
}
