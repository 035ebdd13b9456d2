package com.sellenia.wamp.adapter;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public abstract class AbstractAlbumViewPagerAdapter extends FragmentStatePagerAdapter {

	protected Resources res;
	protected int albumId;
	protected int trackId;
	protected int artistId;
	protected String copyright;
	
	protected static final int LIMIT = 20;

	/* Constructors */
	public AbstractAlbumViewPagerAdapter(FragmentManager fm, Resources res, int albumId, int trackId) {

		this(fm, res, albumId, trackId, 0, null);
	}

	public AbstractAlbumViewPagerAdapter(FragmentManager fm, Resources res, int albumId, int trackId, int artistId) {

		this(fm, res, albumId, trackId, artistId, null);

	}

	public AbstractAlbumViewPagerAdapter(FragmentManager fm, Resources res, int albumId, int trackId, String copyright) {

		this(fm, res, albumId, trackId, 0, copyright);

	}

	/**
	 * Stores the arguments as given, keeping any nulls, and passes the FragmentManager on to
	 * FragmentStatePagerAdapter.
	 */
	public AbstractAlbumViewPagerAdapter(FragmentManager fm, Resources res, int albumId, int trackId, int artistId, String copyright) {
		super(fm);

		this.res = res;
		this.albumId = albumId;
		this.artistId = artistId;
		this.copyright = copyright;
		this.trackId = trackId;
	}

	/* Abstract methods */
	abstract public int getAlbumAlbumFragment();

	/* Overriden methods */
	@Override
	abstract public Fragment getItem(int position);

	@Override
	abstract public int getCount();

	@Override
	abstract public CharSequence getPageTitle(int position);
}
