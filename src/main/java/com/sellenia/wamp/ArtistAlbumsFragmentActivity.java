/*
 * Lists an artist's albums. The artist is rebuilt from the intent extras, and an optional
 * "album_filter" string is passed to the full album list fragment, which is hosted under its tag
 * with the artist name as title.
 */
package com.sellenia.wamp;

import android.os.Bundle;

import com.sellenia.wamp.fragment.artist.ArtistAlbumsFragmentFull;
import com.sellenia.wamp.model.Artist;
import com.sellenia.wamp.service.LocalyticsService;

public class ArtistAlbumsFragmentActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        Artist artist = Artist.fromBundle(extras);

        // getStringExtra yields null when no filter was supplied, and that null is passed on to
        // the fragment as is.
        String filter = getIntent().getStringExtra("album_filter");

        if (savedInstanceState == null) {
            LocalyticsService.getInstance().setCurrentScreen("Artist Page/Albums");
        }

        setContentView(
                ArtistAlbumsFragmentFull.getInstance(getSupportFragmentManager(), artist.getArtistId(), filter),
                ArtistAlbumsFragmentFull.TAG);

        setTitle(artist.getArtistName());
    }
}
