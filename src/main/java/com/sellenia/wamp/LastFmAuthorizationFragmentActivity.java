/*
 * Hosts the Last.fm authorization fragment under the lastfm title; unlike the neighbouring
 * activities, it reports no analytics screen name.
 */
package com.sellenia.wamp;

import android.os.Bundle;

import com.sellenia.wamp.fragment.LastFmAuthorizationFragment;

public class LastFmAuthorizationFragmentActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LastFmAuthorizationFragment.getInstance(getSupportFragmentManager()), LastFmAuthorizationFragment.TAG);
        setTitle(R.string.lastfm);
    }
}
