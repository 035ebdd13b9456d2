/*
 * Picks the content by device class: tablets get the combined moods and editorial playlists
 * fragment, and phones get the moods fragment alone. Both branches run under the same playlists
 * title, and analytics is reported only on a fresh start.
 */
package com.sellenia.wamp;

import android.os.Bundle;

import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.fragment.MoodsAndEditorialPlaylistsFragment;
import com.sellenia.wamp.fragment.MoodsFragment;
import com.sellenia.wamp.service.LocalyticsService;

public class MoodsFragmentActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            LocalyticsService.getInstance().setCurrentScreen("Moods");
        }

        // load just moods on phones; load moods + editorial playlists on tablets;
        if (MiscFactory.getInstance().isTablet()) {
            setContentView(MoodsAndEditorialPlaylistsFragment.getInstance(getSupportFragmentManager()), MoodsAndEditorialPlaylistsFragment.TAG);
        } else {
            // The boolean argument is passed only on the phone branch; the tablet fragment takes
            // just the fragment manager.
            setContentView(MoodsFragment.getInstance(getSupportFragmentManager(), true), MoodsFragment.TAG);
        }

        // Set after the branch because both layouts share the playlists title.
        setTitle(R.string.playlists);
    }
}
