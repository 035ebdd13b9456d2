/*
 * A FrameLayout that holds a CustomGridView as its first child and one header view drawn over it.
 * The header is pushed upward as the grid scrolls. onMeasure measures the header once and adds its
 * height to the grid's top padding, so grid content starts below the header. The grid reports its
 * scroll offset through onScrollChanged, which stores it and requests a layout. onLayout then
 * places the header from that offset. setParallaxHeader installs the header at index 1 and
 * registers this layout as the grid's scroll listener.
 */
package com.sellenia.wamp.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ParallaxLayout extends FrameLayout implements CustomGridView.ScrollChangedListener {

    private View mHeaderView;
    private CustomGridView mGridView;
    /**
     * Divisor applied to the scroll offset for the header's top edge. setParallaxFactor keeps it
     * at 1 or more, so the division never hits zero.
     */
    private int mParallaxFactor = 1;
    /**
     * Header height already added to the grid's top padding. A value of 0 means no padding has
     * been added yet.
     */
    private int mHeaderHeight;
    /**
     * Last scroll offset reported by the grid. It is read by onLayout.
     */
    private int mOffset;

    public ParallaxLayout(Context context) {
        super(context);
    }

    public ParallaxLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ParallaxLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // A third child is refused, so the limit is the grid plus one header.
        if (getChildCount() > 1) {
            throw new IllegalStateException("ParallaxLayout can host only two direct children");
        }

        // Children are sorted by type, not by index, so any view that is not a grid becomes the
        // header.
        if (child instanceof CustomGridView) {
            mGridView = (CustomGridView) child;
        } else {
            mHeaderView = child;
        }
        super.addView(child, index, params);
    }

    @Override
    protected void onFinishInflate() {
        if (getChildCount() == 0 || !(getChildAt(0) instanceof CustomGridView)) {
            throw new IllegalStateException("ParallaxLayout must have CustomGridView as it's first child");
        }
        super.onFinishInflate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();

        final int parentLeft = getPaddingLeft();
        final int parentTop = getPaddingTop();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {

                final int width = child.getMeasuredWidth();
                final int height = child.getMeasuredHeight();

                LayoutParams lp = (LayoutParams) child.getLayoutParams();

                int childLeft = parentLeft + lp.leftMargin;
                int childTop;
                int childRight = childLeft + width;
                int childBottom;
                if (child.equals(mHeaderView))  {
                    // The top moves by offset/factor while the bottom moves by the full offset.
                    // With factor 2 and offset 100, the top rises 50 and the bottom 100, so the
                    // header becomes 50 pixels shorter.
                    childTop = parentTop + lp.topMargin - mOffset/mParallaxFactor;
                    childBottom = parentTop + lp.topMargin + height - mOffset;
                } else {
                    childTop = parentTop + lp.topMargin;
                    childBottom = childTop + height;
                }
                child.layout(childLeft, childTop, childRight, childBottom);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each header is measured only once. The mHeaderHeight > 0 guard keeps later passes from
        // adding the header height to the grid's top padding again.
        if (getChildCount() == 2 && mHeaderHeight <= 0) {
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
            mHeaderHeight = mHeaderView.getMeasuredHeight();

            // The header height goes on top of the existing padding instead of replacing it.
            // setParallaxHeader subtracts the same amount when it swaps the header.
            mGridView.setPadding(mGridView.getPaddingLeft(), mGridView.getPaddingTop() + mHeaderHeight, mGridView.getPaddingRight(), mGridView.getPaddingBottom());
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onScrollChanged(int offset) {
        mOffset = offset;
        int parallaxedHeight = offset / mParallaxFactor;
        // Once offset/factor passes the header height, no further layout is requested, so the
        // header stays where the last layout placed it.
        if (parallaxedHeight <= mHeaderHeight) {
            requestLayout();
        }
    }

    public void setParallaxFactor(int factor) {
        mParallaxFactor = Math.max(factor, 1);
    }

    public void setParallaxHeader(View header) {
        // Replacing a header first takes back the padding the old header added and resets the
        // height. The next measure pass then measures and pads for the new header.
        if (getChildAt(1) != null) {
            removeViewAt(1);
            if (mHeaderHeight > 0) {
                mGridView.setPadding(mGridView.getPaddingLeft(), mGridView.getPaddingTop() - mHeaderHeight, mGridView.getPaddingRight(), mGridView.getPaddingBottom());
            }
            mHeaderHeight = 0;
        }
        addView(header, 1);

        if (mGridView != null) {
            // Without a grid child, no scroll listener is registered and the header never moves.
            mGridView.setScrollChangedListener(this);
        }
    }

    public void setParallaxHeader(View header, int factor) {
        setParallaxFactor(factor);
        setParallaxHeader(header);
    }
}
