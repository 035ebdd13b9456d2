/*
 * Hosts a tabbed ViewPager of MyMusicViewPagerAdapter pages under a SlidingTabLayout. The view is
 * built in onActivityCreated: views are looked up first, then the adapter, the current page and
 * the tabs are set. On pause, the selected page is written into the hosting activity's intent as
 * an extra. setContent reads it back, falling back to the adapter's default page, so the tab
 * survives the fragment being recreated within the same activity.
 */
package com.sellenia.wamp.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.MyMusicViewPagerAdapter;
import com.sellenia.wamp.view.SlidingTabLayout;

public class MyMusicFragment extends BaseFragment {

    public static final String TAG = MyMusicFragment.class.getSimpleName();

    private SlidingTabLayout mSlidingTabLayout;
    private ViewPager mViewPager;

    /**
     * Returns the fragment registered under TAG, or a new unattached instance that the caller must
     * add.
     */
    public static MyMusicFragment getInstance(FragmentManager fragmentManager) {
        MyMusicFragment myMusicFragment = (MyMusicFragment) fragmentManager.findFragmentByTag(TAG);

        if (myMusicFragment == null) {
            myMusicFragment = newInstance();
        }

        return myMusicFragment;
    }

    public static MyMusicFragment newInstance() {
        return new MyMusicFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.simple_view_pager, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        setContent();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Skips saving when the pager or its adapter has not been set yet, for example if the
        // fragment pauses before setContent has run.
        if (isViewPagerAvailable()) {
            Intent intent = getActivity().getIntent();
            // The value is kept on the activity's intent rather than in the fragment's state, so
            // it lives as long as that activity does.
            intent.putExtra("view_pager_current_item", mViewPager.getCurrentItem());
        }
    }

    private boolean isViewPagerAvailable() {
        return mViewPager != null && mViewPager.getAdapter() != null;
    }

    private void initView() {
        mSlidingTabLayout = (SlidingTabLayout) getView().findViewById(R.id.slidingTabs);
        mViewPager = (ViewPager) getView().findViewById(R.id.viewPager);
        // Keeps three pages on each side of the current one alive instead of recreating them on
        // swipe.
        mViewPager.setOffscreenPageLimit(3);
    }

    private void setContent() {
        MyMusicViewPagerAdapter adapter = new MyMusicViewPagerAdapter(getChildFragmentManager(), getResources(), true);
        mViewPager.setAdapter(adapter);
        mViewPager.setVisibility(View.VISIBLE);

        // Restore ViewPager's current item saved in onPause
        int currentItem = getActivity().getIntent().getIntExtra("view_pager_current_item", adapter.getDefaultItem());
        // Must follow setAdapter, since the pager can only select a page its adapter provides.
        mViewPager.setCurrentItem(currentItem);

        // The tab strip is attached after the adapter and current page are set, so it shows the
        // pages and the selected tab.
        mSlidingTabLayout.setViewPager(mViewPager);
        mSlidingTabLayout.setVisibility(View.VISIBLE);
    }
}
