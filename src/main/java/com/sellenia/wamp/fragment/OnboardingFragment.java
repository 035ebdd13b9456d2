package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.OnboardingViewPagerAdapter;
import com.sellenia.wamp.view.CirclePageIndicator;

/**
 * First-time tour: the six onboarding pages in a pager with a dot indicator. The last page leaves
 * for the home screen (OnboardingItemFragment).
 */
public class OnboardingFragment extends BaseFragment {
    public static final String TAG = OnboardingFragment.class.getSimpleName();

    private ViewPager mViewPager;
    private CirclePageIndicator mIndicator;

    public static OnboardingFragment newInstance() {
        return new OnboardingFragment();
    }

    /**
     * Adds a new instance only when none is registered under TAG, so a recreated activity keeps the
     * restored one.
     */
    public static OnboardingFragment showInstance(FragmentManager fragmentManager, int containerViewId) {
        OnboardingFragment fragment = (OnboardingFragment) fragmentManager.findFragmentByTag(TAG);

        if (fragment == null) {
            fragment = newInstance();
            fragmentManager.beginTransaction()
                    .replace(containerViewId, fragment, TAG)
                    .commit();
        }

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_onboarding, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mViewPager = (ViewPager) getView().findViewById(R.id.viewPager);
        mIndicator = (CirclePageIndicator) getView().findViewById(R.id.circlePageIndicator);

        // The pages are children of this fragment.
        mViewPager.setAdapter(new OnboardingViewPagerAdapter(getChildFragmentManager()));
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mIndicator.setCurrentPage(position);
            }
        });
        mIndicator.setViewPager(mViewPager);
        mIndicator.setCurrentPage(mViewPager.getCurrentItem());
    }
}
