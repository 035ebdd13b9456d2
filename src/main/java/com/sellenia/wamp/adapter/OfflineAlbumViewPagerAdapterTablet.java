package com.sellenia.wamp.adapter;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.sellenia.wamp.R;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.fragment.album.AlbumReviewFragment;
import com.sellenia.wamp.fragment.album.AlbumTracksFragment;

public class OfflineAlbumViewPagerAdapterTablet extends AbstractAlbumViewPagerAdapter {
    /**
     * This constant is public, unlike the review constant, so code outside the class can name the
     * tracks tab position.
     */
    public static final int ALBUM_TRACKS_FRAGMENT = 0;
    private static final int ALBUM_REVIEW_FRAGMENT = 1;
    private static final int FRAGMENT_COUNT = 2;

    public OfflineAlbumViewPagerAdapterTablet(FragmentManager fm, Resources res, int albumId, int trackId, String copyright) {
        super(fm, res, albumId, trackId, copyright);
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment = null;

        switch (position) {
            case ALBUM_TRACKS_FRAGMENT:
                fragment = AlbumTracksFragment.newInstance(albumId, trackId, copyright);
                break;

            case ALBUM_REVIEW_FRAGMENT:
                fragment = AlbumReviewFragment.newInstance(albumId);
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
            case ALBUM_TRACKS_FRAGMENT:
                pageTitle = res.getString(R.string.tracks);
                break;

            case ALBUM_REVIEW_FRAGMENT:
                pageTitle = res.getString(R.string.description);
                break;
        }

        return pageTitle;
    }

    /**
     * Returns -1, outside the valid positions 0 and 1, since none of this adapter's pages is an
     * AlbumAlbumFragment.
     */
    @Override
    public int getAlbumAlbumFragment() {
        return -1;
    }
}
