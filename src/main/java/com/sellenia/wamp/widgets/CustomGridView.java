/*
 * A grid built on HeaderGridView. It either scrolls itself and reports an estimated vertical
 * scroll offset to a listener, or, when scrollable is false, measures to its full content height
 * so an enclosing container does the scrolling. The flag comes from a layout attribute that
 * defaults to true. setScrollable changes it without a new layout, so it takes effect on the next
 * measure and scroll callback.
 */
package com.sellenia.wamp.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.sellenia.wamp.R;

public class CustomGridView extends HeaderGridView {
    private ScrollChangedListener scrollChangedListener;
    private boolean scrollable;

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.CustomGridView);
        scrollable = attributes.getBoolean(R.styleable.CustomGridView_scrollable, true);
        attributes.recycle();

        init();
    }

    private void init() {
        setClipToPadding(false);
        setScrollBarStyle(SCROLLBARS_OUTSIDE_OVERLAY);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public boolean isScrollable() {
        return scrollable;
    }

    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public void setScrollChangedListener(ScrollChangedListener listener) {
        scrollChangedListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (scrollable) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Measure at full content height so the grid does not scroll itself
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);

            ViewGroup.LayoutParams params = getLayoutParams();
            // The measured height is written into the layout params so the parent lays the grid
            // out at that full height.
            params.height = getMeasuredHeight();
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // An empty grid, zero columns or non-scrolling mode skips the listener entirely.
        if (getCount() == 0 || getNumColumns() == 0 || !scrollable) {
            return;
        }

        View childView = getChildAt(0);
        int childHeight = childView != null ? childView.getHeight() : 0;
        int childTop = childView != null ? childView.getTop() : 0;
        // The adapter position of the first visible item divided by the column count gives its
        // row. Position 7 with 3 columns is row 2.
        int firstVisibleIndex = getFirstVisiblePosition() / getNumColumns();

        int offset = getPaddingTop();
        // Both branches equal paddingTop - childTop. At rest, with clipToPadding off, the first
        // row sits at the padding top, and this gives 0.
        if (childTop > 0) {
            offset -= childTop;
        } else {
            offset += Math.abs(childTop);
        }


        // This assumes every row is as tall as the first visible child. Row 2, child height 100,
        // padding 20 and childTop -10 give 200 + 30 = 230.
        int scrolledY = firstVisibleIndex * childHeight + offset;

        if (scrollChangedListener != null) {
            scrollChangedListener.onScrollChanged(scrolledY);
        }
    }

    public interface ScrollChangedListener {
        void onScrollChanged(int scrollY);
    }
}
