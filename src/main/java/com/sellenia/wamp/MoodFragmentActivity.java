/*
 * Shows one mood, unpacked from the launching intent's extras, in a mood fragment titled with the
 * mood's name, and on a fresh start reports "moods/" plus the mood's path as the analytics screen.
 */
package com.sellenia.wamp;

import android.os.Bundle;

import com.sellenia.wamp.fragment.MoodFragment;
import com.sellenia.wamp.model.EditorialItem;
import com.sellenia.wamp.service.LocalyticsService;

public class MoodFragmentActivity extends BaseFragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EditorialItem mood = EditorialItem.fromBundle(getIntent().getExtras());

        if (savedInstanceState == null) {
            LocalyticsService.getInstance().setCurrentScreen("moods/" + mood.getPath());
        }

        setContentView(MoodFragment.getInstance(getSupportFragmentManager(), mood), MoodFragment.TAG);
        setTitle(mood.getName());
    }
}
