/*
 * Shows the settings fragment with its title and tags the screen only on a fresh start, not on a
 * restore. Activity results are forwarded to FacebookFactory, so flows started from settings can
 * complete there.
 */
package com.sellenia.wamp;

import android.content.Intent;
import android.os.Bundle;

import com.sellenia.wamp.factory.FacebookFactory;
import com.sellenia.wamp.fragment.SettingsFragment;
import com.sellenia.wamp.service.LocalyticsService;

public class SettingsFragmentActivity extends BaseFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            LocalyticsService.getInstance().setCurrentScreen("Settings");
        }

        setContentView(SettingsFragment.getInstance(getSupportFragmentManager()), SettingsFragment.TAG);
        setTitle(R.string.settings);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on; the factory decides from requestCode whether it belongs to
        // it.
        FacebookFactory.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }
}
