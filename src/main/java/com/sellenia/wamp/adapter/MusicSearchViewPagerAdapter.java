package com.sellenia.wamp.adapter;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.sellenia.wamp.R;
import com.sellenia.wamp.fragment.musicSearch.MusicSearchFragment;
import com.sellenia.wamp.fragment.musicSearch.MusicSearchHistoryFragment;

/**
 * Audio search: the listening page, then the history of found music. MusicSearchFragmentActivity
 * shows page 1 when a search has found music.
 */
public class MusicSearchViewPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * getItem and getPageTitle both switch on these indexes. The activity relies on the history
     * being page 1.
     */
    private static final int MUSIC_SEARCH_FRAGMENT = 0;
    private static final int MUSIC_SEARCH_HISTORY_FRAGMENT = 1;

    private static final int FRAGMENT_COUNT = 2;

    private Resources res;

    public MusicSearchViewPagerAdapter(FragmentManager fragmentManager, Resources res) {
        super(fragmentManager);

        this.res = res;
    }

    /**
     * The listening page, position 0, is the one to open first.
     */
    public int getDefaultItem() {
        return MUSIC_SEARCH_FRAGMENT;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        switch (position) {
            case MUSIC_SEARCH_FRAGMENT:
                fragment = MusicSearchFragment.newInstance();
                break;

            case MUSIC_SEARCH_HISTORY_FRAGMENT:
                fragment = MusicSearchHistoryFragment.newInstance();
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return FRAGMENT_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String pageTitle = null;

        switch (position) {
            case MUSIC_SEARCH_FRAGMENT:
                pageTitle = res.getString(R.string.music_search_tab_listen);
                break;

            case MUSIC_SEARCH_HISTORY_FRAGMENT:
                pageTitle = res.getString(R.string.music_search_tab_history);
                break;
        }

        return pageTitle;
    }
}
