/*
 * Supplies one EditorialVideosFragment page per editorial item. Every page shares the same type
 * and a limit of 20, and each item's name is its tab title. getCount treats a null list as zero
 * pages.
 */
package com.sellenia.wamp.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.sellenia.wamp.fragment.EditorialVideosFragment;
import com.sellenia.wamp.model.EditorialItem;

import java.util.List;

public class VideosViewPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Item limit passed to every page's fragment.
     */
    private static final int LIMIT = 20;

    private String mType;
    private List<EditorialItem> mEditorialItems;

    public VideosViewPagerAdapter(FragmentManager fm, String type, List<EditorialItem> editorialItems) {
        super(fm);

        mType = type;
        mEditorialItems = editorialItems;
    }

    @Override
    public Fragment getItem(int position) {
        EditorialItem editorialItem = mEditorialItems.get(position);

        // Builds a new fragment from the item's path on each call.
        return EditorialVideosFragment.newInstance(mType, editorialItem.getPath(), true, true, LIMIT);
    }

    @Override
    public int getCount() {
        return mEditorialItems != null ? mEditorialItems.size() : 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A null list or a null entry gives an empty title.
        return (mEditorialItems != null && mEditorialItems.get(position) != null) ? mEditorialItems.get(position).getName() : "";
    }
}
