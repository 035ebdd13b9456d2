/*
 * Draws one dot per pager page in a single row, filling the dot at mCurrentPage with the selected
 * color and the rest with translucent gray. setViewPager supplies the pager that getCount reads
 * for both drawing and measuring. Nothing here listens to the pager, so the caller must call
 * setCurrentPage as pages change. When the adapter is an EndlessViewPagerAdapter, the count is its
 * real count, so a looping pager still shows one dot per distinct page.
 */
package com.sellenia.wamp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.EndlessViewPagerAdapter;
import com.sellenia.wamp.cache.ArtworkCache;

public class CirclePageIndicator extends View {

    private final Paint mPaintDefault = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintSelected = new Paint(Paint.ANTI_ALIAS_FLAG);

    private int mRadius;
    private int mSpacing;

    private ViewPager mViewPager;
    private int mCurrentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mPaintDefault.setColor(Color.GRAY);
        // Alpha 102 out of 255 leaves the unselected dots at about 40% opacity.
        mPaintDefault.setAlpha(102);

        mPaintSelected.setColor(getResources().getColor(R.color.circle_page_indicator_selected));

        // Radius and spacing are read once, at construction, and shared by onDraw and onMeasure.
        mRadius = ArtworkCache.getInstance().getSize(R.dimen.circle_page_indicator_radius);
        mSpacing = ArtworkCache.getInstance().getSize(R.dimen.circle_page_indicator_spacing);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mViewPager != null) {
            int count = getCount();
            if (count > 0) {

                for (int i = 0; i < count; i++) {

                    // Dot centers sit at r + i * (2r + spacing). With r 5 and spacing 4, the
                    // centers fall at 5, 19 and 33.
                    int x = mRadius;
                    if (i > 0) {
                        x += (mRadius * 2 + mSpacing) * i;
                    }
                    int y = mRadius;

                    // Positions are compared as 0 to count - 1, so a position outside that range
                    // highlights no dot.
                    if (i == mCurrentPage) {
                        canvas.drawCircle(x, y, mRadius, mPaintSelected);
                    } else {
                        canvas.drawCircle(x, y, mRadius, mPaintDefault);
                    }
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (mViewPager != null) {
            // With 3 dots, r 5 and spacing 4, the width is 30 + 8 = 38, which is exactly the right
            // edge of the last dot (33 + 5). The incoming specs are not consulted.
            int desiredWidth = mRadius * 2 * getCount() + mSpacing * (getCount() - 1);
            int desiredHeight = mRadius * 2;
            setMeasuredDimension(desiredWidth, desiredHeight);
        } else {
            setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public int getCount() {
        if (mViewPager != null && mViewPager.getAdapter() != null) {
            if (mViewPager.getAdapter() instanceof EndlessViewPagerAdapter) {
                return ((EndlessViewPagerAdapter) mViewPager.getAdapter()).getRealCount();
            } else {
                return mViewPager.getAdapter().getCount();
            }
        }

        // No pager or no adapter gives 0, and then onDraw draws nothing.
        return 0;
    }

    public void setCurrentPage(int position) {
        mCurrentPage = position;
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        invalidate();
    }
}
