/*
 * Shows one genre in a genre fragment titled with the genre's name, and on a fresh start reports
 * "genres/" plus the genre's path as the analytics screen.
 */
package com.sellenia.wamp;

import android.os.Bundle;

import com.sellenia.wamp.fragment.GenreFragment;
import com.sellenia.wamp.model.EditorialItem;
import com.sellenia.wamp.service.LocalyticsService;

public class GenreFragmentActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launching intent must carry the genre in its extras; the analytics path and the
        // title are both read from the unpacked item.
        EditorialItem genre = EditorialItem.fromBundle(getIntent().getExtras());

        if (savedInstanceState == null) {
            LocalyticsService.getInstance().setCurrentScreen("genres/" + genre.getPath());
        }

        setContentView(GenreFragment.getInstance(getSupportFragmentManager(), genre), GenreFragment.TAG);
        setTitle(genre.getName());
    }
}
