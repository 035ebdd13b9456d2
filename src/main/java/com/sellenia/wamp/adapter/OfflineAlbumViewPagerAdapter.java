/*
 * Supplies the two album pager pages for this layout: an album page built from albumId and
 * trackId, and a review page built from albumId. The res, albumId and trackId fields come from
 * AbstractAlbumViewPagerAdapter, which the constructor fills through super.
 */
package com.sellenia.wamp.adapter;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.sellenia.wamp.R;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.fragment.album.AlbumAlbumFragment;
import com.sellenia.wamp.fragment.album.AlbumReviewFragment;

public class OfflineAlbumViewPagerAdapter extends AbstractAlbumViewPagerAdapter {
    private static final int ALBUM_ALBUM_FRAGMENT = 0;
    private static final int ALBUM_REVIEW_FRAGMENT = 1;

    private static final int FRAGMENT_COUNT = 2;

    public OfflineAlbumViewPagerAdapter(FragmentManager fm, Resources res, int albumId, int trackId) {
        super(fm, res, albumId, trackId);
    }

    /**
     * Reports 0 as the album page's position, the same value getItem uses for AlbumAlbumFragment.
     */
    @Override
    public int getAlbumAlbumFragment() {
        return ALBUM_ALBUM_FRAGMENT;
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment = null;

        // Any position other than 0 or 1 returns null here, and getPageTitle does the same.
        switch (position) {
            case ALBUM_ALBUM_FRAGMENT:
                fragment = AlbumAlbumFragment.newInstance(
                        albumId,
                        trackId);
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
            // The album page is titled with the tracks string.
            case ALBUM_ALBUM_FRAGMENT:
                pageTitle = res.getString(R.string.tracks);
                break;

            case ALBUM_REVIEW_FRAGMENT:
                pageTitle = res.getString(R.string.description);
                break;
        }

        return pageTitle;
    }
}
