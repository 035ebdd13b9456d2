/*
 * Shows the artist page for the "artist_id" extra. It inflates a single-container layout and lets
 * ArtistFragment place itself in R.id.fragmentContainer, tagging the screen only on a fresh
 * launch.
 */
package com.sellenia.wamp;

import android.os.Bundle;

import com.sellenia.wamp.fragment.artist.ArtistFragment;
import com.sellenia.wamp.service.LocalyticsService;

public class ArtistFragmentActivity extends BaseFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // getInt gives 0 when the key is absent from the extras.
        int artistId = extras.getInt("artist_id");

        if (savedInstanceState == null) {
            LocalyticsService.getInstance().setCurrentScreen("Artist Page");
        }

        setContentView(R.layout.single_fragment_layout);
        ArtistFragment.showInstance(getSupportFragmentManager(), artistId, R.id.fragmentContainer);
    }
}
