/*
 * Lets callers use real item indices while the pager sits at large virtual positions, when the
 * adapter is an EndlessViewPagerAdapter. setCurrentItem shifts a real index forward by one hundred
 * cycles, and getCurrentItem folds the virtual position back with a modulo.
 */
package com.sellenia.wamp.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.sellenia.wamp.adapter.EndlessViewPagerAdapter;

public class EndlessViewPager extends ViewPager {
    private final static int NR_OF_BACK_CYCLES = 100;

    public EndlessViewPager(Context context) {
        super(context);
    }

    public EndlessViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCurrentItem(int item) {
        if (getAdapter() instanceof EndlessViewPagerAdapter) {
            EndlessViewPagerAdapter adapter = (EndlessViewPagerAdapter) getAdapter();
            // Indices at or above the real count are passed through unchanged, as already-virtual
            // positions.
            super.setCurrentItem(item < adapter.getRealCount() ? (getOffsetAmount() + (item % getAdapter().getCount())) : item);
        } else {
            super.setCurrentItem(item);
        }
    }

    @Override
    public int getCurrentItem() {
        if (getAdapter() instanceof EndlessViewPagerAdapter) {
            EndlessViewPagerAdapter adapter = (EndlessViewPagerAdapter) getAdapter();
            // With 5 real items, virtual position 503 gives 503 % 5 = 3. An empty adapter gives 0
            // rather than dividing by zero.
            return adapter.getRealCount() > 0 ? (super.getCurrentItem() % adapter.getRealCount()) : 0;
        } else {
            return super.getCurrentItem();
        }
    }

    private int getOffsetAmount() {
        EndlessViewPagerAdapter adapter = (EndlessViewPagerAdapter) getAdapter();
        // With 5 real items the offset is 500, which leaves 100 full cycles to swipe back through.
        return adapter.getRealCount() * NR_OF_BACK_CYCLES;
    }
}
