/*
 * Supplies the offline content pager tabs: offline albums, offline playlists and, when enabled at
 * construction, a download queue tab. For basic subscriptions, the third tab shows an upgrade
 * overlay instead of the queue. As a FragmentPagerAdapter, it keeps created fragments in the
 * FragmentManager, so getItem builds a page only when its fragment is not already held there.
 */
package com.sellenia.wamp.adapter;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.sellenia.wamp.R;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.fragment.downloadQueue.DownloadQueueFragment;
import com.sellenia.wamp.fragment.offlineContent.OfflineAlbumsFragment;
import com.sellenia.wamp.fragment.offlineContent.OfflinePlaylistsFragment;
import com.sellenia.wamp.fragment.upgrade.UpgradeOverlayFragment;

public class OfflineContentViewPagerAdapter extends FragmentPagerAdapter {
    /**
     * Public positions that callers can use to select tabs directly; DOWNLOAD_QUEUE_FRAGMENT is in
     * range only when showDownloadQueue is true.
     */
    public static final int OFFLINE_ALBUMS_FRAGMENT = 0;
    public static final int OFFLINE_PLAYLISTS_FRAGMENT = 1;
    public static final int DOWNLOAD_QUEUE_FRAGMENT = 2;

    private Resources res;

    private boolean showDownloadQueue;

    public OfflineContentViewPagerAdapter(FragmentManager fragmentManager, Resources res,
                                          boolean showDownloadQueue) {
        super(fragmentManager);

        this.res = res;
        this.showDownloadQueue = showDownloadQueue;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        switch (position) {
            case OFFLINE_ALBUMS_FRAGMENT:
                fragment = OfflineAlbumsFragment.newInstance();
                break;

            case OFFLINE_PLAYLISTS_FRAGMENT:
                fragment = OfflinePlaylistsFragment.newInstance();
                break;

            case DOWNLOAD_QUEUE_FRAGMENT:
                // The subscription is checked when the fragment is created, so the choice between
                // overlay and queue holds for as long as that fragment instance is kept.
                fragment = UserSession.getInstance().getUserSubscription().isBasicSubscription() ?
                        UpgradeOverlayFragment.newInstance() :
                        DownloadQueueFragment.newInstance();
                break;
        }

        return fragment;
    }

    @Override
    public int getCount() {
        // With showDownloadQueue false the count is 2, so position 2 is never requested and no
        // download queue tab appears.
        return showDownloadQueue ? 3 : 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String pageTitle = null;

        switch (position) {
            case OFFLINE_ALBUMS_FRAGMENT:
                pageTitle = res.getString(R.string.offline_albums);
                break;

            case OFFLINE_PLAYLISTS_FRAGMENT:
                pageTitle = res.getString(R.string.offline_playlists);
                break;

            case DOWNLOAD_QUEUE_FRAGMENT:
                pageTitle = res.getString(R.string.download_queue);
                break;
        }

        return pageTitle;
    }
}
