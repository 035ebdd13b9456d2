package com.sellenia.wamp;

import android.os.Bundle;

import com.sellenia.wamp.fragment.EditorialAlbumsFragment;
import com.sellenia.wamp.service.LocalyticsService;

/**
 * Full, endless album list of one editorial type and path (the "more" target of a genre page).
 * The intent carries "type", "path" and "title"; the title names the list and the subtitle the
 * collection.
 */
public class AlbumsFragmentActivity extends BaseFragmentActivity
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
            LocalyticsService.getInstance().setCurrentScreen(type + "/" + path + "/Albums");
        }

        setContentView(
                EditorialAlbumsFragment.getInstance(getSupportFragmentManager(), type, path, true, true, LIMIT),
                EditorialAlbumsFragment.TAG);
        setTitle(getIntent().getStringExtra("title"));
        setSubtitle(getString(R.string.albums));
    }
}
