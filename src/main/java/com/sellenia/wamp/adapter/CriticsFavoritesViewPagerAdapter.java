/*
 * Four-page pager for critics favorites: a page of sources first, then aggregated reviews for the
 * last weeks, months and years. Each review page gets a CriticsFavoritesItem of the matching type.
 * The index constants link getItem, getPageTitle and getDefaultItem.
 */
package com.sellenia.wamp.adapter;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.sellenia.wamp.R;
import com.sellenia.wamp.enums.CriticsFavoritesItemType;
import com.sellenia.wamp.fragment.AggregatedReviewsFragment;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.fragment.CriticsFavoritesFragment;
import com.sellenia.wamp.model.popyoular.CriticsFavoritesItem;

/**
 * FragmentPagerAdapter keeps each created fragment in the FragmentManager and only detaches it
 * when it goes off screen, unlike the state-saving adapters used by the other pagers here.
 */
public class CriticsFavoritesViewPagerAdapter extends FragmentPagerAdapter {
    /**
     * Must match the four index constants, which run from 0 to 3 without gaps.
     */
    private static final int FRAGMENT_COUNT = 4;
    private static final int CRITICS_FAVORITES_SOURCES_FRAGMENT = 0;
    private static final int CRITICS_FAVORITES_LAST_WEEKS_FRAGMENT = 1;
    private static final int CRITICS_FAVORITES_LAST_MONTHS_FRAGMENT = 2;
    private static final int CRITICS_FAVORITES_LAST_YEARS_FRAGMENT = 3;

    private Resources res;

    public CriticsFavoritesViewPagerAdapter(FragmentManager fragmentManager, Resources res) {
        super(fragmentManager);

        this.res = res;
    }

    @Override
    public Fragment getItem(int i) {
        BaseFragment fragment = null;

        switch (i) {

        case CRITICS_FAVORITES_SOURCES_FRAGMENT:
            // The sources page takes no arguments, so it is created directly rather than through
            // newInstance.
            fragment = new CriticsFavoritesFragment();
            break;

        case CRITICS_FAVORITES_LAST_WEEKS_FRAGMENT:
            fragment = AggregatedReviewsFragment.newInstance(new CriticsFavoritesItem(CriticsFavoritesItemType.LAST_WEEKS));
            break;

        case CRITICS_FAVORITES_LAST_MONTHS_FRAGMENT:
            fragment = AggregatedReviewsFragment.newInstance(new CriticsFavoritesItem(CriticsFavoritesItemType.LAST_MONTHS));
            break;

        case CRITICS_FAVORITES_LAST_YEARS_FRAGMENT:
            fragment = AggregatedReviewsFragment.newInstance(new CriticsFavoritesItem(CriticsFavoritesItemType.LAST_YEARS));
            break;
        }

        // Positions outside 0 to 3 return null.
        return fragment;
    }

    @Override
    public int getCount() {
        return FRAGMENT_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {

        String title = null;

        switch (position) {

        case CRITICS_FAVORITES_SOURCES_FRAGMENT:
            title = res.getString(R.string.popyoular_publications);
            break;

        case CRITICS_FAVORITES_LAST_WEEKS_FRAGMENT:
            title = res.getString(R.string.recent);
            break;

        case CRITICS_FAVORITES_LAST_MONTHS_FRAGMENT:
            title = res.getString(R.string.last_months);
            break;

        case CRITICS_FAVORITES_LAST_YEARS_FRAGMENT:
            title = res.getString(R.string.last_years);
            break;
        }

        // Unknown positions likewise give a null title.
        return title;
    }

    public int getDefaultItem() {

        // The pager opens on the last weeks page at index 1, not on the sources page at 0.
        return CRITICS_FAVORITES_LAST_WEEKS_FRAGMENT;
    }
}
