/*
 * Abstract base for a fragment pager about one playlist, identified by a uuid string that it holds
 * with the resources for subclasses. Subclasses supply the pages, their titles and count, and a
 * default page index. They also supply lookups that return the tracks and playlist fragments for a
 * given ViewPager.
 */
package com.sellenia.wamp.adapter;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.sellenia.wamp.fragment.playlist.PlaylistPlaylistFragment;
import com.sellenia.wamp.fragment.playlist.PlaylistTracksFragment;

public abstract class AbstractPlaylistViewPagerAdapter extends FragmentStatePagerAdapter {

	protected Resources res;

	protected String uuid;

	public AbstractPlaylistViewPagerAdapter(FragmentManager fm, Resources res, String uuid) {
		super(fm);
		this.res = res;
		this.uuid = uuid;
	}

	/**
	 * Subclasses return the index of the page to show first.
	 */
	abstract public int getDefaultFragmentInt();

	/* Overriden methods */
	@Override
	abstract public Fragment getItem(int position);

	@Override
	abstract public int getCount();

	@Override
	abstract public CharSequence getPageTitle(int position);

	abstract public PlaylistTracksFragment getPlaylistTracksFragment(ViewPager mViewPager);

	abstract public PlaylistPlaylistFragment getPlaylistPlaylistFragment(ViewPager mViewPager);

}
