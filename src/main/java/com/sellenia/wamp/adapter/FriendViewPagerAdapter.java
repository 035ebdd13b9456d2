/*
 * Supplies four pager tabs with another user's favorite playlists, artists, albums and tracks,
 * each fragment built for the user id given to the constructor. getItem and getPageTitle switch on
 * the same position constants, so those constants and getCount's value of 4 fix the tab order. As
 * a FragmentStatePagerAdapter, it may drop off-screen fragments and call getItem again later, so
 * every call creates a fresh instance.
 */
package com.sellenia.wamp.adapter;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.sellenia.wamp.R;
import com.sellenia.wamp.fragment.BaseListFragment;
import com.sellenia.wamp.fragment.favorites.FavoriteAlbumsFragment;
import com.sellenia.wamp.fragment.favorites.FavoriteArtistsFragment;
import com.sellenia.wamp.fragment.favorites.FavoritePlaylistsFragment;
import com.sellenia.wamp.fragment.favorites.FavoriteTracksFragment;

public class FriendViewPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Positions 0 to 3, shared by getItem and getPageTitle. Reordering tabs means changing only
     * these values, keeping them contiguous from 0 up to FRAGMENT_COUNT minus 1.
     */
    private static final int FAVORITE_PLAYLISTS_FRAGMENT = 0;
    private static final int FAVORITE_ARTISTS_FRAGMENT = 1;
    private static final int FAVORITE_ALBUMS_FRAGMENT = 2;
    private static final int FAVORITE_TRACKS_FRAGMENT = 3;

    private static final int FRAGMENT_COUNT = 4;

    private Resources mRes;
    private int mUserId;

    public FriendViewPagerAdapter(FragmentManager fragmentManager, Resources res, int userId) {
        super(fragmentManager);

        mRes = res;
        mUserId = userId;
    }

    @Override
    public Fragment getItem(int position) {
        BaseListFragment fragment = null;

        // A position outside 0 to 3 matches no case and returns null.
        switch (position) {
        case FAVORITE_PLAYLISTS_FRAGMENT:
            fragment = FavoritePlaylistsFragment.newInstance(mUserId);
            break;

        case FAVORITE_ARTISTS_FRAGMENT:
            fragment = FavoriteArtistsFragment.newInstance(mUserId);
            break;

        case FAVORITE_ALBUMS_FRAGMENT:
            fragment = FavoriteAlbumsFragment.newInstance(mUserId);
            break;

        case FAVORITE_TRACKS_FRAGMENT:
            fragment = FavoriteTracksFragment.newInstance(mUserId);
            break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return FRAGMENT_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String pageTitle = null;

        // Titles are read from string resources through mRes, so they follow the resources'
        // configuration; an unknown position yields null.
        switch (position) {
        case FAVORITE_PLAYLISTS_FRAGMENT:
            pageTitle = mRes.getString(R.string.playlists);
            break;

        case FAVORITE_ARTISTS_FRAGMENT:
            pageTitle = mRes.getString(R.string.artists);
            break;

        case FAVORITE_ALBUMS_FRAGMENT:
            pageTitle = mRes.getString(R.string.albums);
            break;

        case FAVORITE_TRACKS_FRAGMENT:
            pageTitle = mRes.getString(R.string.tracks);
            break;
        }

        return pageTitle;
    }
}
