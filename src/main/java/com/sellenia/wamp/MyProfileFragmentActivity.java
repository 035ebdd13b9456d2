package com.sellenia.wamp;

import android.os.Bundle;

import com.sellenia.wamp.fragment.MyProfileFragment;
import com.sellenia.wamp.service.LocalyticsService;

public class MyProfileFragmentActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skipped on recreation from saved state, so a rotation does not report the screen again.
        if (savedInstanceState == null) {
            LocalyticsService.getInstance().setCurrentScreen("My Profile");
        }

        setContentView(MyProfileFragment.getInstance(getSupportFragmentManager()), MyProfileFragment.TAG);
        setTitle(getString(R.string.my_profile));
    }
}
