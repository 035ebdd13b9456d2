/*
 * Builds the four pages of the online album pager for the phone layout: the album itself, its
 * review, its popularity data and other albums by the same artist. getItem and getPageTitle each
 * compare a position against the same fixed index getters, so the fragment and the tab title at a
 * position always match. albumId, trackId, artistId, res and LIMIT are inherited from
 * AbstractAlbumViewPagerAdapter. Which popularity page appears depends on the user's subscription,
 * read from UserSession each time getItem builds that page.
 */
package com.sellenia.wamp.adapter;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.sellenia.wamp.R;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.fragment.AlbumOtherArtistAlbumsFragment;
import com.sellenia.wamp.fragment.album.AlbumAlbumFragment;
import com.sellenia.wamp.fragment.album.AlbumPopyoularFragment;
import com.sellenia.wamp.fragment.album.AlbumReviewFragment;
import com.sellenia.wamp.fragment.upgrade.UpgradeOverlayFragment;

public class OnlineAlbumViewPagerAdapter extends AbstractAlbumViewPagerAdapter {
    public OnlineAlbumViewPagerAdapter(FragmentManager fragmentManager, Resources res, int albumId, int trackId, int artistId) {
        super(fragmentManager, res, albumId, trackId, artistId);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // A position outside 0 to 3 matches no branch, so getItem returns null for it.
        if (position == getAlbumAlbumFragment()) {
            fragment = AlbumAlbumFragment.newInstance(albumId, trackId);
        } else if (position == getDescriptionFragment()) {
            fragment = AlbumReviewFragment.newInstance(albumId);
        } else if (position == getPopyoularFragment()) {
            // Basic subscribers get an upgrade overlay in place of the popularity list. The
            // subscription is checked at the moment the page fragment is created.
            fragment = UserSession.getInstance().getUserSubscription().isBasicSubscription() ?
                    UpgradeOverlayFragment.newInstance() :
                    AlbumPopyoularFragment.newInstance(albumId);
        } else if (position == getOtherAlbumsByArtistFragment()) {
            // The final false is the only argument that differs from the tablet adapter, which
            // passes true here.
            fragment = AlbumOtherArtistAlbumsFragment.newInstance(artistId, albumId, true, true, LIMIT
                    , false);
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // Has to equal the number of distinct indexes returned by the four getters below, which
        // cover positions 0 to 3.
        return 4;
    }

    @Override
    public int getAlbumAlbumFragment() {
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
        // Uses the same getters as getItem, so each tab names the fragment built at that position;
        // unknown positions get a null title.
        String title = null;
        if (position == getAlbumAlbumFragment()) {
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
