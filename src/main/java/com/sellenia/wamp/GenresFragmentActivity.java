/*
 * Hosts the genre list fragment, obtained through the support fragment manager, under the genres
 * title; the analytics screen is set only when there is no saved state, so recreations are not
 * recounted.
 */
package com.sellenia.wamp;

import android.os.Bundle;

import com.sellenia.wamp.fragment.GenresFragment;
import com.sellenia.wamp.service.LocalyticsService;

public class GenresFragmentActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            LocalyticsService.getInstance().setCurrentScreen("Genres");
        }

        setContentView(GenresFragment.getInstance(getSupportFragmentManager()), GenresFragment.TAG);
        setTitle(getString(R.string.genres));
    }
}
