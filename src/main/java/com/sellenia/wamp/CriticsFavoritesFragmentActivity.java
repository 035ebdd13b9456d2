/*
 * Critics' favorites shown as a tabbed view pager in the base view-pager layout, with sliding tabs
 * bound to the pager. The selected page is written into the launching Intent on pause, so a later
 * launch with that Intent reopens the same tab.
 */
package com.sellenia.wamp;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.sellenia.wamp.adapter.CriticsFavoritesViewPagerAdapter;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.view.SlidingTabLayout;

public class CriticsFavoritesFragmentActivity extends BaseFragmentActivity
{
    private ViewPager viewPager;
    private SlidingTabLayout slidingTabLayout;
    private CriticsFavoritesViewPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null)
        {
            // Reported as the current screen only on a fresh start, not when recreated with saved
            // state.
            LocalyticsService.getInstance().setCurrentScreen("Popyoular");
        }

        setDefaultContentView();
        setTitle(R.string.critics_favorites);
        initView();
        setContent();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Skipped when setContent attached no adapter, since there is then no page to remember.
        if (viewPager != null && viewPager.getAdapter() != null)
        {
            getIntent().putExtra("view_pager_current_item", viewPager.getCurrentItem());
        }
    }

    private void initView()
    {
        slidingTabLayout = (SlidingTabLayout) findViewById(R.id.slidingTabs);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
    }

    private void setContent()
    {
        // isActivityPaused is false during the first onCreate, so on first creation the adapter is
        // attached here.
        if (!isActivityPaused)
        {
            adapter = new CriticsFavoritesViewPagerAdapter(getSupportFragmentManager(), getResources());
            viewPager.setAdapter(adapter);
            viewPager.setVisibility(View.VISIBLE);
            // Falls back to the adapter's default page when the Intent holds no saved page.
            viewPager.setCurrentItem(getIntent().getIntExtra("view_pager_current_item", adapter.getDefaultItem()));
            slidingTabLayout.setViewPager(viewPager);
            slidingTabLayout.setVisibility(View.VISIBLE);
        }
    }
}
