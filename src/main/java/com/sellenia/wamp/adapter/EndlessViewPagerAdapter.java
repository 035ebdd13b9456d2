package com.sellenia.wamp.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Repeats the pages of a wrapped adapter without end. Pager position p shows real page
 * p % getRealCount(), and each pager position gets its own fragment from the wrapped adapter's
 * getItem, so neighbouring positions never share one fragment even with only one or two real pages.
 * widgets.EndlessViewPager starts the pager far into the range, so it can be swiped backwards too.
 */
public class EndlessViewPagerAdapter extends FragmentStatePagerAdapter {
    private final FragmentPagerAdapter adapter;

    public EndlessViewPagerAdapter(FragmentManager fragmentManager, FragmentPagerAdapter adapter) {
        super(fragmentManager);

        this.adapter = adapter;
    }

    @Override
    public Fragment getItem(int position) {
        return adapter.getItem(position % getRealCount());
    }

    /**
     * Without real pages there is nothing to repeat.
     */
    @Override
    public int getCount() {
        return getRealCount() > 0 ? Integer.MAX_VALUE : 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return adapter.getPageTitle(position % getRealCount());
    }

    /**
     * The number of pages of the wrapped adapter.
     */
    public int getRealCount() {
        return adapter.getCount();
    }
}
