/*
 * Shows featured tracks through EditorialItemViewPagerFragment, created with the "featured" and
 * "tracks" arguments, under the Tracks title.
 */
package com.sellenia.wamp;

import android.os.Bundle;

import com.sellenia.wamp.fragment.EditorialItemViewPagerFragment;
import com.sellenia.wamp.service.LocalyticsService;

public class FeaturedTracksFragmentActivity extends BaseFragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null)
        {
            // Reported as the current screen only on a fresh start, not after recreation with
            // saved state.
            LocalyticsService.getInstance().setCurrentScreen("Whats New/Tracks");
        }

        // The tag lets setContentView keep an existing pager fragment after recreation instead of
        // adding a new one.
        setContentView(
                EditorialItemViewPagerFragment.getInstance(getSupportFragmentManager(), "featured", "tracks"),
                EditorialItemViewPagerFragment.TAG);
        setTitle(R.string.tracks);
    }
}
