/*
 * Pager over the play queue, where page i shows the artwork of the track at queue position i. The
 * page count is set from outside through setCount, which also refreshes the pager.
 */
package com.sellenia.wamp.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.sellenia.wamp.factory.PlayQueueFactory;
import com.sellenia.wamp.fragment.nowPlaying.NowPlayingArtworkFragment;
import com.sellenia.wamp.model.Track;

public class ArtworkViewPagerAdapter extends FragmentStatePagerAdapter {
	private int count; // TODO Change type to long?

	public ArtworkViewPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int i) {
		Track track = PlayQueueFactory.getInstance().get(i);

		return NowPlayingArtworkFragment.newInstance(track);
	}

	@Override
	public int getItemPosition(Object object) {
		if (object instanceof NowPlayingArtworkFragment) {
			// Returning POSITION_NONE makes the ViewPager drop and recreate every artwork page on
			// each notifyDataSetChanged, so the pages follow changes to the queue.
			return POSITION_NONE;
		} else {
			return super.getItemPosition(object);
		}
	}

	@Override
	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
		this.notifyDataSetChanged();
	}
}
