/*
 * Binds the tab strip and view pager of an ArtistBaseFragment into mSlidingTabLayout and
 * mViewPager. If either view is missing or has the wrong type, ButterKnife fails with the quoted
 * field name, and reset clears both.
 */
package com.sellenia.wamp.fragment.artist;

import android.view.View;

import butterknife.ButterKnife;

import com.sellenia.wamp.R;

public class ArtistBaseFragment$$ViewInjector<T extends ArtistBaseFragment>
        implements ButterKnife.Injector<T> {
    @Override
    public void inject(ButterKnife.Finder finder, T target, Object source) {
        View view;
        // Both views must be in the inflated layout, since initView uses them together.
        view = finder.findRequiredView(source, R.id.slidingTabs, "field 'mSlidingTabLayout'");
        target.mSlidingTabLayout = finder.castView(view, R.id.slidingTabs, "field 'mSlidingTabLayout'");
        view = finder.findRequiredView(source, R.id.viewPager, "field 'mViewPager'");
        target.mViewPager = finder.castView(view, R.id.viewPager, "field 'mViewPager'");
    }

    @Override
    public void reset(T target) {
        target.mSlidingTabLayout = null;
        target.mViewPager = null;
    }
}
