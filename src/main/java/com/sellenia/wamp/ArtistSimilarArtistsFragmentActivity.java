/*
 * Shows the full list of artists similar to one artist. The artist is read from the intent extras,
 * the screen is tagged only on a fresh launch, and the list fragment is hosted under its tag with
 * the artist name as title.
 */
package com.sellenia.wamp;

import android.os.Bundle;

import com.sellenia.wamp.fragment.artist.ArtistSimilarArtistsFragmentFull;
import com.sellenia.wamp.model.Artist;
import com.sellenia.wamp.service.LocalyticsService;

public class ArtistSimilarArtistsFragmentActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Only the artist id goes to the fragment; the name is used for the title.
        Artist artist = Artist.fromBundle(extras);

        if (savedInstanceState == null) {
            LocalyticsService.getInstance().setCurrentScreen("Artist Page/Similar");
        }

        setContentView(ArtistSimilarArtistsFragmentFull.getInstance(getSupportFragmentManager(), artist.getArtistId()),
                ArtistSimilarArtistsFragmentFull.TAG);

        setTitle(artist.getArtistName());
    }
}
