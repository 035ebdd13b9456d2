/*
 * Three-page pager for one artist, with discography, videos and social pages in that order. The
 * index constants tie getItem and getPageTitle together. Getter methods expose them so callers can
 * select a page by name rather than by number.
 */
package com.sellenia.wamp.adapter;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.sellenia.wamp.R;
import com.sellenia.wamp.fragment.ArtistVideosFragment;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.fragment.artist.ArtistDiscographyFragment;
import com.sellenia.wamp.fragment.artist.ArtistTweetFragment;
import com.sellenia.wamp.model.Artist;

public class ArtistViewPagerAdapter extends FragmentStatePagerAdapter {
	/**
	 * Must equal the number of index constants below, each a distinct value from 0 to
	 * FRAGMENT_COUNT - 1.
	 */
	private static final int FRAGMENT_COUNT = 3;
	private static final int ARTIST_DISCOGRAPHY_FRAGMENT = 0;
	private static final int ARTIST_VIDEOS_FRAGMENT = 1;
	private static final int ARTIST_TWEETS_FRAGMENT = 2;

	private Artist artist;
	private Resources res;

	public ArtistViewPagerAdapter(FragmentManager fm, Resources res, Artist artist) {
		super(fm);
		
		this.res = res;
		this.artist = artist;
	}

	@Override
	public Fragment getItem(int i) {

		BaseFragment fragment = null;

		switch (i) {

		case ARTIST_DISCOGRAPHY_FRAGMENT:
			fragment = ArtistDiscographyFragment.newInstance(artist);
			break;

		case ARTIST_VIDEOS_FRAGMENT:
			// The videos and tweets pages need only the artist id, while discography takes the
			// whole Artist object.
			fragment = ArtistVideosFragment.newInstance(artist.getArtistId());
			break;

		case ARTIST_TWEETS_FRAGMENT:
			fragment = ArtistTweetFragment.newInstance(artist.getArtistId());
			break;
		}

		// Any index outside 0 to 2 falls through the switch and returns null.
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

		case ARTIST_DISCOGRAPHY_FRAGMENT:
			title = res.getString(R.string.discography);
			break;

		case ARTIST_VIDEOS_FRAGMENT:
			title = res.getString(R.string.videos);
			break;

		case ARTIST_TWEETS_FRAGMENT:
			title = res.getString(R.string.social);
			break;
		}

		// As in getItem, an unknown position gives a null title.
		return title;
	}

	// TODO probably better to name this startPageIndex than DefaultFragment
	public int getDefaultFragment() {
		// The page to open first is the discography page at index 0.
		return ARTIST_DISCOGRAPHY_FRAGMENT;
	}

	public int getArtistDiscographyFragment() {
		return ARTIST_DISCOGRAPHY_FRAGMENT;
	}

	public int getArtistVideosFragment() {
		return ARTIST_VIDEOS_FRAGMENT;
	}

	public int getArtistTweetsFragment() {
		return ARTIST_TWEETS_FRAGMENT;
	}

}
