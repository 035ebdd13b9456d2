package com.sellenia.wamp;

import android.os.Bundle;

import com.sellenia.wamp.fragment.VideoPlayerFragment;

/**
 * Full-screen video player. The intent extras ("videoId", or "video_list" with
 * "video_start_index") are handed to VideoPlayerFragment as its arguments. This is the only screen
 * that may rotate on phones (see BaseFragmentActivity.onCreate); the fragment itself handles the
 * configuration change, so the activity is not recreated on rotation.
 */
public class VideoPlayerFragmentActivity extends BaseFragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // On recreation the fragment restored under its tag is kept, so this new one is not added.
        setEmptyContentView(VideoPlayerFragment.newInstance(getIntent().getExtras()), VideoPlayerFragment.TAG);
    }

    @Override
    protected boolean shouldHideGlobalSearch()
    {
        return true;
    }

    /**
     * The fragment hides the system bars a while after the window regains focus and cancels that
     * when focus is lost, so focus changes are passed on to it.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        VideoPlayerFragment fragment = (VideoPlayerFragment) getSupportFragmentManager().findFragmentByTag(VideoPlayerFragment.TAG);

        if (fragment != null)
        {
            fragment.onWindowFocusChanged(hasFocus);
        }
    }
}
