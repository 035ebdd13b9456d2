/*
 * Builds one tracks page per editorial item, passing the shared type, the item's path and LIMIT,
 * with both flags set to true. The page count and titles come from the same list, and getCount
 * treats a null list as zero pages.
 */
package com.sellenia.wamp.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.sellenia.wamp.fragment.EditorialTracksFragment;
import com.sellenia.wamp.model.EditorialItem;

import java.util.List;

/**
 * Each page is a tracks fragment for one editorial item, limited to LIMIT items. Off-screen pages
 * can be destroyed and rebuilt with getItem.
 */
public class TracksViewPagerAdapter extends FragmentStatePagerAdapter {
    private static final int LIMIT = 20;

    private String mType;
    private List<EditorialItem> mEditorialItems;

    public TracksViewPagerAdapter(FragmentManager fm, String type, List<EditorialItem> editorialItems) {
        super(fm);

        mType = type;
        mEditorialItems = editorialItems;
    }

    @Override
    public Fragment getItem(int position) {
        // There is no null check here because the pager asks only for positions below getCount,
        // which is zero for a null list.
        EditorialItem editorialItem = mEditorialItems.get(position);

        return EditorialTracksFragment.newInstance(mType, editorialItem.getPath(), true, true, LIMIT);
    }

    @Override
    public int getCount() {
        return mEditorialItems != null ? mEditorialItems.size() : 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A null entry gets an empty title instead of throwing.
        return (mEditorialItems != null && mEditorialItems.get(position) != null) ? mEditorialItems.get(position).getName() : "";
    }
}
