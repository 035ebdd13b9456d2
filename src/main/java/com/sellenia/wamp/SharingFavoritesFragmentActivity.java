/*
 * Shows the sharing-favorites fragment under its own title.
 */
package com.sellenia.wamp;

import android.os.Bundle;

import com.sellenia.wamp.fragment.SharingFavoritesFragment;

public class SharingFavoritesFragmentActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(SharingFavoritesFragment.getInstance(getSupportFragmentManager()), SharingFavoritesFragment.TAG);
        setTitle(R.string.sharing_favorites);
    }
}
