/*
 * Provides the two pages of a playlist pager for the tablet layout, both built for the playlist
 * uuid held by AbstractPlaylistViewPagerAdapter. A plain track list sits at position 0 and the
 * description at 1. With no combined playlist page in this layout, getPlaylistPlaylistFragment
 * returns null, while getPlaylistTracksFragment resolves position 0 directly.
 * getDefaultFragmentInt selects the track list.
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

public class PlaylistViewPagerAdapterTablet extends AbstractPlaylistViewPagerAdapter {

    public static final int PLAYLIST_TRACKS_FRAGMENT = 0;
    public static final int PLAYLIST_DESCRIPTION_FRAGMENT = 1;
    private static final int FRAGMENT_COUNT = 2;

    public PlaylistViewPagerAdapterTablet(FragmentManager fragmentManager, Resources res, String uuid) {
        super(fragmentManager, res, uuid);
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment = null;
        // Any position other than the two constants leaves the fragment null.
        switch (position) {
            case PLAYLIST_TRACKS_FRAGMENT:
                fragment = PlaylistTracksFragment.newInstance(uuid);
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
        // The tablet layout has no combined playlist page, so this returns null on every call.
        return null;
    }

    @Override
    public PlaylistTracksFragment getPlaylistTracksFragment(ViewPager viewPager) {
        // The cast depends on getItem building a PlaylistTracksFragment at position 0.
        return (PlaylistTracksFragment) instantiateItem(viewPager, PLAYLIST_TRACKS_FRAGMENT);
    }

    @Override
    public int getDefaultFragmentInt() {
        return PLAYLIST_TRACKS_FRAGMENT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles use the same two constants as getItem; other positions get null.
        String title = null;
        switch (position) {
            case PLAYLIST_TRACKS_FRAGMENT:
                title = res.getString(R.string.tracks);
                break;

            case PLAYLIST_DESCRIPTION_FRAGMENT:
                title = res.getString(R.string.description);
                break;
        }
        return title;
    }

}
