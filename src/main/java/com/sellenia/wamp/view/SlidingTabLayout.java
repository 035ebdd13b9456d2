package com.sellenia.wamp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellenia.wamp.R;

/**
 * Tab strip for a ViewPager: one tab per page, titled with the adapter's page title, and a bar in
 * the selected colour under the current tab that follows the swipe. Tapping a tab shows its page.
 * The strip scrolls sideways when the tabs are wider than the view.
 *
 * The tabs are built from the adapter set on the pager at setViewPager, so the pager needs its
 * adapter first. Page changes are passed on to the listener given to setOnPageChangeListener.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    private static final int TAB_PADDING_DP = 16;
    private static final int TAB_TEXT_SIZE_SP = 14;
    private static final int INDICATOR_HEIGHT_DP = 3;

    /**
     * Text of the tabs other than the current one is drawn at this opacity.
     */
    private static final float UNSELECTED_TAB_ALPHA = 0.6f;

    private final TabStrip mTabStrip;
    private final int mTabPadding;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mOnPageChangeListener;

    private final ViewPager.OnPageChangeListener mPageChangeListener = new ViewPager.OnPageChangeListener() {
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (position >= 0 && position < mTabStrip.getChildCount()) {
                mTabStrip.setIndicatorPosition(position, positionOffset);
                scrollToTab(position, positionOffset);
            }

            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // A page chosen without a swipe, e.g. by a tab tap or setCurrentItem, moves the bar
            // here.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.setIndicatorPosition(position, 0f);
                scrollToTab(position, 0f);
            }
            selectTab(position);

            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;

            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    };

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setHorizontalScrollBarEnabled(false);
        // The strip always fills the view, so a few tabs share its whole width.
        setFillViewport(true);

        float density = getResources().getDisplayMetrics().density;
        mTabPadding = (int) (TAB_PADDING_DP * density);

        mTabStrip = new TabStrip(context, (int) (INDICATOR_HEIGHT_DP * density),
                getResources().getColor(R.color.circle_page_indicator_selected));
        addView(mTabStrip, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mOnPageChangeListener = listener;
    }

    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
        }

        mViewPager = viewPager;
        mTabStrip.removeAllViews();

        if (viewPager != null) {
            viewPager.addOnPageChangeListener(mPageChangeListener);
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        PagerAdapter adapter = mViewPager.getAdapter();

        if (adapter == null) {
            return;
        }

        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;

            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine(true);
            tab.setAllCaps(true);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_TEXT_SIZE_SP);
            tab.setPadding(mTabPadding, 0, mTabPadding, 0);
            tab.setText(adapter.getPageTitle(i));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    mViewPager.setCurrentItem(position);
                }
            });

            // Equal weights spread the tabs over the strip when they fit; otherwise they keep
            // their own widths and the strip scrolls.
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1f));
        }

        int currentItem = mViewPager.getCurrentItem();
        mTabStrip.setIndicatorPosition(currentItem, 0f);
        selectTab(currentItem);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Tab positions are known only after layout.
        if (mViewPager != null) {
            scrollToTab(mViewPager.getCurrentItem(), 0f);
        }
    }

    private void selectTab(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            View tab = mTabStrip.getChildAt(i);
            tab.setSelected(i == position);
            tab.setAlpha(i == position ? 1f : UNSELECTED_TAB_ALPHA);
        }
    }

    /**
     * Scrolls so the tab (moved on by the swipe offset) starts one tab padding from the left edge.
     */
    private void scrollToTab(int position, float positionOffset) {
        View tab = mTabStrip.getChildAt(position);

        if (tab == null) {
            return;
        }

        int scrollX = tab.getLeft() + (int) (positionOffset * tab.getWidth()) - mTabPadding;
        scrollTo(Math.max(0, scrollX), 0);
    }

    /**
     * The row of tabs, drawing the bar under the current tab. During a swipe the bar moves between
     * the current tab and the next one by the swipe offset.
     */
    private static class TabStrip extends LinearLayout {
        private final Paint mIndicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int mIndicatorHeight;

        private int mIndicatorPosition;
        private float mIndicatorOffset;

        TabStrip(Context context, int indicatorHeight, int indicatorColor) {
            super(context);

            setOrientation(HORIZONTAL);
            setWillNotDraw(false);

            mIndicatorHeight = indicatorHeight;
            mIndicatorPaint.setColor(indicatorColor);
        }

        void setIndicatorPosition(int position, float offset) {
            mIndicatorPosition = position;
            mIndicatorOffset = offset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            View tab = getChildAt(mIndicatorPosition);

            if (tab == null) {
                return;
            }

            int left = tab.getLeft();
            int right = tab.getRight();

            View nextTab = getChildAt(mIndicatorPosition + 1);
            if (mIndicatorOffset > 0f && nextTab != null) {
                left += (int) (mIndicatorOffset * (nextTab.getLeft() - left));
                right += (int) (mIndicatorOffset * (nextTab.getRight() - right));
            }

            canvas.drawRect(left, getHeight() - mIndicatorHeight, right, getHeight(), mIndicatorPaint);
        }
    }
}
