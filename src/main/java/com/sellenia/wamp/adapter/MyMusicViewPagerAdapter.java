/*
 * Supplies four pager tabs for the signed-in user's own music: own and favorite playlists, then
 * favorite artists, albums and tracks. The playlists tab receives the showCreateNewPlaylist flag
 * given at construction. The other three are built for the user id read from UserSession's login
 * each time getItem runs. getItem and getPageTitle switch on the same position constants, and
 * getDefaultItem exposes the playlists position as the starting tab.
 */
package com.sellenia.wamp.adapter;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.sellenia.wamp.R;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.fragment.OwnAndFavoritePlaylistsFragment;
import com.sellenia.wamp.fragment.favorites.FavoriteAlbumsFragment;
import com.sellenia.wamp.fragment.favorites.FavoriteArtistsFragment;
import com.sellenia.wamp.fragment.favorites.FavoriteTracksFragment;

public class MyMusicViewPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Contiguous positions 0 to 3, matching FRAGMENT_COUNT; any position outside this range makes
     * both getItem and getPageTitle return null.
     */
    private static final int OWN_AND_FAVORITE_PLAYLISTS_FRAGMENT = 0;
    private static final int FAVORITE_ARTISTS_FRAGMENT = 1;
    private static final int FAVORITE_ALBUMS_FRAGMENT = 2;
    private static final int FAVORITE_TRACKS_FRAGMENT = 3;

    private static final int FRAGMENT_COUNT = 4;

    private Resources res;

    /**
     * Passed only to the playlists fragment, and fixed for the adapter's lifetime because nothing
     * reassigns it after construction.
     */
    private boolean showCreateNewPlaylist;

    public MyMusicViewPagerAdapter(FragmentManager fragmentManager, Resources res,
                                   boolean showCreateNewPlaylist) {
        super(fragmentManager);

        this.res = res;
        this.showCreateNewPlaylist = showCreateNewPlaylist;
    }

    public int getDefaultItem() {
        return OWN_AND_FAVORITE_PLAYLISTS_FRAGMENT;
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment = null;

        switch (position) {
            case OWN_AND_FAVORITE_PLAYLISTS_FRAGMENT:
                fragment = OwnAndFavoritePlaylistsFragment.newInstance(showCreateNewPlaylist);
                break;

            case FAVORITE_ARTISTS_FRAGMENT:
                // The user id is fetched from the session each time a fragment is created rather
                // than stored, so a recreated fragment uses the login current at that moment.
                // getLogin must return a non-null login here, or getUserId throws.
                fragment = FavoriteArtistsFragment.newInstance(
                        UserSession.getInstance().getLogin().getUserId());
                break;

            case FAVORITE_ALBUMS_FRAGMENT:
                fragment = FavoriteAlbumsFragment.newInstance(
                        UserSession.getInstance().getLogin().getUserId());
                break;

            case FAVORITE_TRACKS_FRAGMENT:
                fragment = FavoriteTracksFragment.newInstance(
                        UserSession.getInstance().getLogin().getUserId());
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

        switch (position) {
            case OWN_AND_FAVORITE_PLAYLISTS_FRAGMENT:
                pageTitle = res.getString(R.string.playlists);
                break;

            case FAVORITE_ARTISTS_FRAGMENT:
                pageTitle = res.getString(R.string.artists);
                break;

            case FAVORITE_ALBUMS_FRAGMENT:
                pageTitle = res.getString(R.string.albums);
                break;

            case FAVORITE_TRACKS_FRAGMENT:
                pageTitle = res.getString(R.string.tracks);
                break;
        }

        return pageTitle;
    }
}
