/*
 * Hosts the what's-new home fragment under its title and reports its analytics screen only on a
 * fresh start. Unlike the analytics call, the push registration attempt runs on every creation,
 * including recreations with saved state.
 */
package com.sellenia.wamp;

import android.os.Bundle;

import com.sellenia.wamp.fragment.home.HomeFragment;
import com.sellenia.wamp.push.PushManager;
import com.sellenia.wamp.service.LocalyticsService;

public class HomeFragmentActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState ==null) {
            LocalyticsService.getInstance().setCurrentScreen("Whats New");
        }

        setContentView(HomeFragment.getInstance(getSupportFragmentManager()), HomeFragment.TAG);
        setTitle(R.string.whats_new);

        // try to register for push notifications
        PushManager.getInstance().tryRegister();
    }
}
