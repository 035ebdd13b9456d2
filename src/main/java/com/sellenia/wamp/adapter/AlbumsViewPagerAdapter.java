/*
 * Pager with one page per editorial item. Each page is an EditorialAlbumsFragment built from the
 * shared type string and that item's path, and the page titles are the item names.
 */
package com.sellenia.wamp.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.sellenia.wamp.fragment.EditorialAlbumsFragment;
import com.sellenia.wamp.model.EditorialItem;

import java.util.List;

public class AlbumsViewPagerAdapter extends FragmentStatePagerAdapter {

	private String mType;
	private List<EditorialItem> mEditorialItems;
	
    /**
     * Passed as the last argument to EditorialAlbumsFragment.newInstance for every page.
     */
    private static final int LIMIT = 20;
	
	public AlbumsViewPagerAdapter(FragmentManager fm, String type, List<EditorialItem> editorialItems) {
		super(fm);
		
		mType = type;
		mEditorialItems = editorialItems;
	}

	@Override
	public Fragment getItem(int i) {
		EditorialItem editorialItem = mEditorialItems.get(i);
		return EditorialAlbumsFragment.newInstance(mType, editorialItem.getPath(), true, true, LIMIT);
	}

	@Override
	public int getCount() {
		// A null list gives zero pages, so the ViewPager asks getItem for none.
		return mEditorialItems != null ? mEditorialItems.size() : 0;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Returns an empty title rather than null when the list or the item is null.
		return mEditorialItems != null && mEditorialItems.get(position) != null ? mEditorialItems.get(position).getName() : "";
	}
}
