/*
 * Shows an artist's full track list. The artist is rebuilt from the intent extras, the screen is
 * tagged only when there is no saved state, and the tracks fragment is hosted under its tag with
 * the artist name as title.
 */
package com.sellenia.wamp;

import android.os.Bundle;

import com.sellenia.wamp.fragment.artist.ArtistTracksFragmentFull;
import com.sellenia.wamp.model.Artist;
import com.sellenia.wamp.service.LocalyticsService;

public class ArtistTracksFragmentActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        Artist artist = Artist.fromBundle(extras);

        if (savedInstanceState == null) {
            LocalyticsService.getInstance().setCurrentScreen("Artist Page/Tracks");
        }

        setContentView(ArtistTracksFragmentFull.getInstance(getSupportFragmentManager(), artist.getArtistId()),
                ArtistTracksFragmentFull.TAG);

        setTitle(artist.getArtistName());
    }
}
