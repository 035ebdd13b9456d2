/*
 * Opens the critics-favorites review screen for an item rebuilt from the launching intent's
 * extras. It records the analytics screen only on a fresh launch and hosts the aggregated reviews
 * fragment under its tag.
 */
package com.sellenia.wamp;

import android.os.Bundle;

import com.sellenia.wamp.fragment.AggregatedReviewsFragment;
import com.sellenia.wamp.model.popyoular.CriticsFavoritesItem;
import com.sellenia.wamp.service.LocalyticsService;

public class AggregatedReviewsFragmentActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays null when the intent carries no extras; the fragment then gets null, and no screen
        // name or subtitle is set.
        CriticsFavoritesItem criticsFavoritesItem = null;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            criticsFavoritesItem = CriticsFavoritesItem.fromBundle(bundle);
        }

        // The savedInstanceState check keeps a recreated activity from logging the same screen a
        // second time.
        if (savedInstanceState == null && criticsFavoritesItem != null) {
            LocalyticsService.getInstance().setCurrentScreen("Popyoular/" + criticsFavoritesItem.getCriticsFavoritesItemType());
        }

        setContentView(
                AggregatedReviewsFragment.getInstance(getSupportFragmentManager(), criticsFavoritesItem),
                AggregatedReviewsFragment.TAG);

        setTitle(R.string.critics_favorites);
        if (criticsFavoritesItem != null) {
            setSubtitle(criticsFavoritesItem.getTitle());
        }
    }
}
