/*
 * Shows featured albums through EditorialItemViewPagerFragment, created with the "featured" and
 * "albums" arguments, under the Albums title.
 */
package com.sellenia.wamp;

import android.os.Bundle;

import com.sellenia.wamp.fragment.EditorialItemViewPagerFragment;
import com.sellenia.wamp.service.LocalyticsService;

public class FeaturedAlbumsFragmentActivity extends BaseFragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null)
        {
            // Reported as the current screen only on a fresh start, not after recreation with
            // saved state.
            LocalyticsService.getInstance().setCurrentScreen("Whats New/Albums");
        }

        // The tag lets setContentView keep an existing pager fragment after recreation instead of
        // adding a new one.
        setContentView(
                EditorialItemViewPagerFragment.getInstance(getSupportFragmentManager(), "featured", "albums"),
                EditorialItemViewPagerFragment.TAG);
        setTitle(R.string.albums);
    }
}
