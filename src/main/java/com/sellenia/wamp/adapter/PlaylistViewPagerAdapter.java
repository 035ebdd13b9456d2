/*
 * Provides the two pages of a playlist pager for the phone layout, both built for the playlist
 * uuid held by AbstractPlaylistViewPagerAdapter: a combined playlist page at 0 and a description
 * at 1. There is no separate track page here, so getPlaylistTracksFragment reaches the track list
 * through the combined page. getDefaultFragmentInt picks the combined page, and tab titles follow
 * the same two constants.
 */
package com.sellenia.wamp.adapter;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.sellenia.wamp.R;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.fragment.playlist.PlaylistDescriptionFragment;
import com.sellenia.wamp.fragment.playlist.PlaylistPlaylistFragment;
import com.sellenia.wamp.fragment.playlist.PlaylistTracksFragment;

public class PlaylistViewPagerAdapter extends AbstractPlaylistViewPagerAdapter {

    public static final int PLAYLIST_PLAYLIST_FRAGMENT = 0;
    public static final int PLAYLIST_DESCRIPTION_FRAGMENT = 1;
    private static final int FRAGMENT_COUNT = 2;

    public PlaylistViewPagerAdapter(FragmentManager fragmentManager, Resources res, String uuid) {
        super(fragmentManager, res, uuid);
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment = null;
        // Any position other than the two constants leaves the fragment null.
        switch (position) {
            case PLAYLIST_PLAYLIST_FRAGMENT:
                fragment = PlaylistPlaylistFragment.newInstance(uuid);
                break;

            case PLAYLIST_DESCRIPTION_FRAGMENT:
                fragment = PlaylistDescriptionFragment.newInstance(uuid);
                break;
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return FRAGMENT_COUNT;
    }

    @Override
    public PlaylistPlaylistFragment getPlaylistPlaylistFragment(ViewPager viewPager) {
        // instantiateItem goes through the pager for position 0. The cast depends on getItem
        // building a PlaylistPlaylistFragment at that position.
        return (PlaylistPlaylistFragment) instantiateItem(viewPager, PLAYLIST_PLAYLIST_FRAGMENT);
    }

    @Override
    public PlaylistTracksFragment getPlaylistTracksFragment(ViewPager viewPager) {
        // The track list is nested in the combined page, so it is fetched from that page and not
        // from a pager position.
        return ((PlaylistPlaylistFragment) instantiateItem(viewPager, PLAYLIST_PLAYLIST_FRAGMENT)).getTracksFragment();
    }

    @Override
    public int getDefaultFragmentInt() {
        return PLAYLIST_PLAYLIST_FRAGMENT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The combined page is titled as tracks; other positions get null.
        String title = null;
        switch (position) {
            case PLAYLIST_PLAYLIST_FRAGMENT:
                title = res.getString(R.string.tracks);
                break;

            case PLAYLIST_DESCRIPTION_FRAGMENT:
                title = res.getString(R.string.description);
                break;
        }
        return title;
    }

}
