/*
 * Builds one pager page per editorial item. Each page is an EditorialPlaylistsFragment for the
 * shared type and that item's path, created with a page size of 20. Tab titles are the items'
 * names.
 */
package com.sellenia.wamp.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.sellenia.wamp.fragment.EditorialPlaylistsFragment;
import com.sellenia.wamp.model.EditorialItem;

import java.util.List;

public class PlaylistsViewPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Page size handed to every EditorialPlaylistsFragment this adapter creates.
     */
    private static final int LIMIT = 20;
    private List<EditorialItem> mEditorialItems;
    private String mType;

    public PlaylistsViewPagerAdapter(FragmentManager fm, String type, List<EditorialItem> editorialItems) {
        super(fm);
        mType = type;
        mEditorialItems = editorialItems;
    }

    @Override
    public Fragment getItem(int position) {
        EditorialItem editorialItem = mEditorialItems.get(position);
        return EditorialPlaylistsFragment.newInstance(mType, editorialItem.getPath(), true, true, LIMIT, false);
    }

    @Override
    public int getCount() {
        // A null list gives zero pages.
        return mEditorialItems != null ? mEditorialItems.size() : 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A null list, or a null item at this position, gives an empty title instead of a name.
        return mEditorialItems != null && mEditorialItems.get(position) != null ? mEditorialItems.get(position).getName() : "";
    }
}
