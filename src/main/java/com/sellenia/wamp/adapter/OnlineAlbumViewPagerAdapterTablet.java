package com.sellenia.wamp.adapter;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.sellenia.wamp.R;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.fragment.AlbumOtherArtistAlbumsFragment;
import com.sellenia.wamp.fragment.album.AlbumPopyoularFragment;
import com.sellenia.wamp.fragment.album.AlbumReviewFragment;
import com.sellenia.wamp.fragment.album.AlbumTracksFragment;
import com.sellenia.wamp.fragment.upgrade.UpgradeOverlayFragment;

public class OnlineAlbumViewPagerAdapterTablet extends AbstractAlbumViewPagerAdapter {
    public OnlineAlbumViewPagerAdapterTablet(FragmentManager fragmentManager, Resources res, int albumId, int trackId, int artistId, String copyright) {
        super(fragmentManager, res, albumId, trackId, artistId, copyright);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        if (position == getTracksFragment()) {
            fragment = AlbumTracksFragment.newInstance(albumId, trackId, copyright);
        } else if (position == getDescriptionFragment()) {
            fragment = AlbumReviewFragment.newInstance(albumId);
        } else if (position == getPopyoularFragment()) {
            // The subscription is read when this page is created, and basic subscribers get the
            // upgrade overlay instead of the list.
            fragment = UserSession.getInstance().getUserSubscription().isBasicSubscription() ?
                    UpgradeOverlayFragment.newInstance() :
                    AlbumPopyoularFragment.newInstance(albumId);
        } else if (position == getOtherAlbumsByArtistFragment()) {
            // The final true is where this call differs from the phone adapter, which passes
            // false.
            fragment = AlbumOtherArtistAlbumsFragment.newInstance(artistId, albumId, true, true, LIMIT
                    , true);
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return 4;
    }

    @Override
    public int getAlbumAlbumFragment() {
        // -1 lies outside 0 to getCount()-1, so comparing any real position with this index never
        // matches and no album page is shown.
        return -1;
    }

    public int getTracksFragment() {
        return 0;
    }

    public int getDescriptionFragment() {
        return 1;
    }

    public int getPopyoularFragment() {
        return 2;
    }

    public int getOtherAlbumsByArtistFragment() {
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Unknown positions fall through every branch and get a null title.
        String title = null;
        if (position == getTracksFragment()) {
            title = res.getString(R.string.tracks);
        } else if (position == getDescriptionFragment()) {
            title = res.getString(R.string.description);
        } else if (position == getPopyoularFragment()) {
            title = res.getString(R.string.popyoular);
        } else if (position == getOtherAlbumsByArtistFragment()) {
            title = res.getString(R.string.other_albums);
        }
        return title;
    }
}
