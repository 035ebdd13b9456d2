package com.sellenia.wamp;

import android.os.Bundle;

import com.sellenia.wamp.fragment.MyMusicFragment;
import com.sellenia.wamp.service.LocalyticsService;

public class MyMusicFragmentActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skipped on recreation from saved state, so a rotation does not report the screen again.
        if (savedInstanceState == null) {
            LocalyticsService.getInstance().setCurrentScreen("My Music");
        }

        setContentView(MyMusicFragment.getInstance(getSupportFragmentManager()), MyMusicFragment.TAG);
        setTitle(R.string.my_music);
    }
}
