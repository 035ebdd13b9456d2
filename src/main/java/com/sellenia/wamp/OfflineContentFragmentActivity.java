/*
 * Hosts a tabbed pager of offline content pages whose adapter depends on whether the user is
 * logged in. The requested page travels in the intent's view_pager_current_item extra. onPause
 * writes the current page into the activity's intent, setContent reads it when it builds the
 * pager, and onNewIntent moves a running pager to the page a new intent asks for.
 */
package com.sellenia.wamp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.sellenia.wamp.adapter.OfflineContentViewPagerAdapter;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.offline.DownloadManager;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.view.SlidingTabLayout;

public class OfflineContentFragmentActivity extends BaseFragmentActivity {

    private ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabLayout;
    private OfflineContentViewPagerAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            LocalyticsService.getInstance().setCurrentScreen("Offline Content");
        }

        setDefaultContentView();
        setTitle(R.string.offline_content);
        initView();
        setContent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // change view pager's current view when activity is already running
        if (mViewPager != null && mAdapter != null) {
            // A missing extra selects page 0 here, whereas setContent uses -1 as its default and
            // then applies its own fallbacks.
            mViewPager.setCurrentItem(intent.getIntExtra("view_pager_current_item", 0));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mViewPager != null && mViewPager.getAdapter() != null) {
            getIntent().putExtra("view_pager_current_item", mViewPager.getCurrentItem());
        }
    }

    private void initView() {
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.slidingTabs);
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
    }

    private void setContent() {
        // The pager is built only when the base class does not mark the activity as paused.
        if (!isActivityPaused) {
            // -1 means no page was requested.
            int itemId = getIntent().getIntExtra("view_pager_current_item", -1);

            if (UserSession.getInstance().isLoggedIn()) {
                mAdapter = new OfflineContentViewPagerAdapter(getSupportFragmentManager(), getResources(), true);
                // show the download queue when no page was requested and a track is downloading
                if ((itemId == -1) && (DownloadManager.getInstance().getCurrentTrack() != null)) {
                    // Example: a logged-in user with no extra and a track downloading gets -1
                    // replaced by the download queue page, while an extra of 0 keeps page 0.
                    itemId = OfflineContentViewPagerAdapter.DOWNLOAD_QUEUE_FRAGMENT;
                }
                // Only the logged-in adapter keeps two pages on each side of the current one
                // alive.
                mViewPager.setOffscreenPageLimit(2);
            } else {
                mAdapter = new OfflineContentViewPagerAdapter(getSupportFragmentManager(), getResources(), false);
            }

            mViewPager.setAdapter(mAdapter);
            // A negative index, that is no request and no active download, falls back to page 0.
            mViewPager.setCurrentItem(itemId > -1 ? itemId : 0);
            mViewPager.setVisibility(View.VISIBLE);

            mSlidingTabLayout.setViewPager(mViewPager);
            mSlidingTabLayout.setVisibility(View.VISIBLE);
        }
    }
}
