/*
 * Supplies a fixed six onboarding pages, creating an OnboardingItemFragment from each position 0
 * to 5 whenever the pager asks for one.
 */
package com.sellenia.wamp.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.sellenia.wamp.fragment.OnboardingItemFragment;

public class OnboardingViewPagerAdapter extends FragmentStatePagerAdapter {
    private static final int COUNT = 6;

    public OnboardingViewPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        return OnboardingItemFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return COUNT;
    }
}
