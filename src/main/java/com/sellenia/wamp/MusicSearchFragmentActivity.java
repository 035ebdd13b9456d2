/*
 * Hosts a tabbed view pager of music search pages supplied by its adapter. On pause, the current
 * page is stored in the activity's own intent, and it is read back when the pager is built, so the
 * pager returns to that page instead of the adapter's default. When a search finishes with music
 * found, the pager switches to page 1 and passes the result to the history fragment there.
 */
package com.sellenia.wamp;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.sellenia.wamp.adapter.MusicSearchViewPagerAdapter;
import com.sellenia.wamp.fragment.musicSearch.MusicSearchHistoryFragment;
import com.sellenia.wamp.interfaces.MusicSearchFinishedListener;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.view.SlidingTabLayout;

public class MusicSearchFragmentActivity extends BaseFragmentActivity implements MusicSearchFinishedListener {

    private ViewPager viewPager;
    private SlidingTabLayout slidingTabLayout;
    private MusicSearchViewPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            LocalyticsService.getInstance().setCurrentScreen("Audio Search");
        }

        setDefaultContentView();
        setTitle(R.string.music_search);
        initView();
        setContent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (viewPager != null && viewPager.getAdapter() != null) {
            // Stores the page in the intent's view_pager_current_item extra, which setContent
            // reads when it builds the pager again.
            getIntent().putExtra("view_pager_current_item", viewPager.getCurrentItem());
        }
    }

    private void initView() {
        slidingTabLayout = (SlidingTabLayout) findViewById(R.id.slidingTabs);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
    }

    private void setContent() {
        adapter = new MusicSearchViewPagerAdapter(getSupportFragmentManager(), getResources());
        viewPager.setAdapter(adapter);
        viewPager.setVisibility(View.VISIBLE);
        // Uses the page saved by onPause if the extra is present, otherwise the adapter's default
        // page.
        viewPager.setCurrentItem(getIntent().getIntExtra("view_pager_current_item", adapter.getDefaultItem()));

        slidingTabLayout.setViewPager(viewPager);
        slidingTabLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // On page 1, the page a successful search switches to, back returns to the default page
        // instead of closing; any other page closes as usual.
        if (viewPager.getCurrentItem() == 1) {
            viewPager.setCurrentItem(adapter.getDefaultItem());
        } else {
            super.onBackPressed();
        }
    }

    // MusicSearchFinishedListener

    @Override
    public void onMusicSearchFinished(boolean foundMusic) {
        if (foundMusic) {
            // Page 1 is cast to the history fragment and given the same result; when no music was
            // found, nothing changes.
            viewPager.setCurrentItem(1);
            ((MusicSearchHistoryFragment) adapter.instantiateItem(viewPager, 1)).onMusicSearchFinished(foundMusic);
        }
    }
}
