package com.sellenia.wamp.adapter;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.sellenia.wamp.R;
import com.sellenia.wamp.fragment.search.SearchAlbumsFragment;
import com.sellenia.wamp.fragment.search.SearchArtistsFragment;
import com.sellenia.wamp.fragment.search.SearchPlaylistsFragment;
import com.sellenia.wamp.fragment.search.SearchTracksFragment;
import com.sellenia.wamp.model.SearchResult;

/**
 * Online search results: artists, albums, playlists and tracks, one tab each. Every page gets the
 * current results when the pager instantiates it, so pages that are kept or restored by the
 * fragment manager show a newer search too.
 */
public class SearchViewPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * getItem, getPageTitle and instantiateItem switch on these indexes, which set the tab order.
     */
    private static final int ARTISTS_FRAGMENT = 0;
    private static final int ALBUMS_FRAGMENT = 1;
    private static final int PLAYLISTS_FRAGMENT = 2;
    private static final int TRACKS_FRAGMENT = 3;

    private static final int FRAGMENT_COUNT = 4;

    private Resources res;
    private SearchResult searchResult;

    public SearchViewPagerAdapter(FragmentManager fragmentManager, Resources res) {
        super(fragmentManager);

        this.res = res;
    }

    /**
     * The artists tab, position 0, is the one to open first.
     */
    public int getDefaultItem() {
        return ARTISTS_FRAGMENT;
    }

    /**
     * Takes effect for the pages the pager instantiates from now on; setting the adapter on the
     * pager again instantiates them all.
     */
    public void setSearchResults(SearchResult searchResult) {
        this.searchResult = searchResult;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        switch (position) {
            case ARTISTS_FRAGMENT:
                fragment = SearchArtistsFragment.newInstance();
                break;

            case ALBUMS_FRAGMENT:
                fragment = SearchAlbumsFragment.newInstance();
                break;

            case PLAYLISTS_FRAGMENT:
                fragment = SearchPlaylistsFragment.newInstance();
                break;

            case TRACKS_FRAGMENT:
                fragment = SearchTracksFragment.newInstance();
                break;
        }

        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object fragment = super.instantiateItem(container, position);

        if (searchResult != null) {
            switch (position) {
                case ARTISTS_FRAGMENT:
                    ((SearchArtistsFragment) fragment).setArtists(searchResult.getArtists(), searchResult.isNewSearch());
                    break;

                case ALBUMS_FRAGMENT:
                    ((SearchAlbumsFragment) fragment).setAlbums(searchResult.getAlbums(), searchResult.isNewSearch());
                    break;

                case PLAYLISTS_FRAGMENT:
                    ((SearchPlaylistsFragment) fragment).setPlaylists(searchResult.getPlaylist(), searchResult.isNewSearch());
                    break;

                case TRACKS_FRAGMENT:
                    ((SearchTracksFragment) fragment).setTracks(searchResult.getTracks(), searchResult.isNewSearch());
                    break;
            }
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
            case ARTISTS_FRAGMENT:
                pageTitle = res.getString(R.string.artists);
                break;

            case ALBUMS_FRAGMENT:
                pageTitle = res.getString(R.string.albums);
                break;

            case PLAYLISTS_FRAGMENT:
                pageTitle = res.getString(R.string.playlists);
                break;

            case TRACKS_FRAGMENT:
                pageTitle = res.getString(R.string.tracks);
                break;
        }

        return pageTitle;
    }
}
