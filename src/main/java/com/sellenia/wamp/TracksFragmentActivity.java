package com.sellenia.wamp;

import android.os.Bundle;

import com.sellenia.wamp.fragment.EditorialTracksFragment;
import com.sellenia.wamp.service.LocalyticsService;

/**
 * Full, endless track list of one editorial type and path (the "more" target of a genre page).
 * The intent carries "type", "path" and "title"; the title names the list and the subtitle the
 * collection.
 */
public class TracksFragmentActivity extends BaseFragmentActivity
{
    private static final int LIMIT = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        String type = getIntent().getStringExtra("type");
        String path = getIntent().getStringExtra("path");

        // The screen is recorded only on first creation, not on recreation.
        if (savedInstanceState == null)
        {
            LocalyticsService.getInstance().setCurrentScreen(type + "/" + path + "/Tracks");
        }

        setContentView(
                EditorialTracksFragment.getInstance(getSupportFragmentManager(), type, path, true, true, LIMIT),
                EditorialTracksFragment.TAG);
        setTitle(getIntent().getStringExtra("title"));
        setSubtitle(getString(R.string.tracks));
    }
}
