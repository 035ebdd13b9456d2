package com.sellenia.wamp.misc;

import android.widget.AbsListView;

import com.sellenia.wamp.adapter.PagingAdapter;

/**
 * Asks for the next page when the user scrolls within VISIBLE_THRESHOLD items of the end. It stays
 * idle while loading or finished.
 */
public class EndlessScroller implements AbsListView.OnScrollListener
{
    private EndlessScrollerListener mListener;

    // The minimum amount of items to have below your current scroll position before loading more.
    private static final int VISIBLE_THRESHOLD = 10;
    /**
     * Starts true, so no load fires until the owner calls setLoading(false) after the first page.
     */
    private boolean mLoading = true;

    private boolean mFinished = false;
    private PagingAdapter mPagingAdapter;

    public interface EndlessScrollerListener
    {
        void onLoadMoreData();
    }

    public EndlessScroller(PagingAdapter pagingAdapter, EndlessScrollerListener listener)
    {
        mPagingAdapter = pagingAdapter;
        mListener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // For example, with 50 total items, 10 visible and the first visible at 30, 40 <= 40
        // triggers a load.
        if (!mFinished && !mLoading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + VISIBLE_THRESHOLD))
        {
            // Here we need to set this flag because onScroll will be called on each scroll callback
            // until it is disabled again.
            mLoading = true;

            // Send call for more data.
            loadMoreData();
        }
    }

    public boolean isFinished()
    {
        return mFinished;
    }

    private void loadMoreData()
    {
        // Switch the PagingAdapter to its loading state.
        mPagingAdapter.setState(0);

        // Notify the listener to load more data.
        mListener.onLoadMoreData();
    }

    public void setFinished(boolean finished)
    {
        mFinished = finished;

        // Switch the PagingAdapter to its finished or loading state.
        mPagingAdapter.setState(finished ? 1 : 0);
    }

    public void setLoading(boolean loading)
    {
        mLoading = loading;
    }
}
