/*
 * Provides a paged grid fragment. Subclasses supply loadData, the adapters and item binding, while
 * this class keeps limit, offset and the endless and scrollable flags, shows a progress bar while
 * loading and shows a placeholder on errors. Arguments are read in onCreate. In onActivityCreated,
 * saved state restores the items through setItemsFromBundle, or a fresh load starts; saved state
 * from the navigation stack takes precedence. Results reach setData through the two observers. The
 * JsonList form advances mOffset and finishes the EndlessScroller at the last page, and the
 * scroller calls onLoadMoreData for further pages.
 */
package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.PagingAdapter;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.misc.EndlessScroller;
import com.sellenia.wamp.model.JsonList;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.util.PlaceholderUtils;
import com.sellenia.wamp.widgets.CustomGridView;
import com.sellenia.wamp.widgets.ParallaxLayout;

import java.util.List;

import rx.Subscription;

public abstract class BaseListFragment<T> extends BaseFragment implements EndlessScroller.EndlessScrollerListener {
    /**
     * Bundle keys shared by the fragment arguments, onSaveInstanceState and loadBundleData.
     */
    protected static final String ARG_ENDLESS = "endless";
    protected static final String ARG_ENDLESS_SCROLLER_FINISHED = "endlessScrollerFinished";
    protected static final String ARG_LIMIT = "limit";
    protected static final String ARG_OFFSET = "offset";
    protected static final String ARG_SCROLLABLE = "scrollable";

    /**
     * Page size used when no limit argument or saved limit exists.
     */
    protected static final int DEFAULT_BLOCK_SIZE = 20;
    /**
     * Used by setParallaxHeader(View); setHeader passes 1 instead.
     */
    protected static final int DEFAULT_PARALLAX_FACTOR = 2;

    /**
     * Passes paged results to setData(JsonList) and errors to setError, after the base observer's
     * own error handling.
     */
    protected BaseObserver<JsonList<T>> mJsonListObserver = new BaseObserver<JsonList<T>>() {
        @Override
        public void onNext(JsonList<T> jsonList) {
            setData(jsonList);
        }

        @Override
        public void onError(RestError e) {
            super.onError(e);
            setError(e);
        }
    };


    /**
     * Same for unpaged lists; setData(List) ends paging after this single result.
     */
    protected BaseObserver<List<T>> mListObserver = new BaseObserver<List<T>>() {
        @Override
        public void onNext(List<T> list) {
            setData(list);
        }

        @Override
        public void onError(RestError e) {
            super.onError(e);
            setError(e);
        }
    };

    private void setError(RestError e) {
        // A placeholder is shown only while attached and only when no content is shown, so a
        // failed later page leaves the loaded items in place.
        if (isAdded() && !hasContent()) {
            // Network errors get the network message with the 'i' icon; other errors use
            // getPlaceholderText, which is empty unless overridden.
            if (e.isNetworkError()) {
                new PlaceholderUtils.Builder(mGridView, mPlaceholderContainer)
                        .setText(R.string.network_error).setIcon('i').show();
            } else {
                new PlaceholderUtils.Builder(mGridView, mPlaceholderContainer)
                        .setText(getPlaceholderText()).show();
            }
            // Hides the progress bar and makes the grid visible again.
            stopLoading();
        }
    }

    public String getPlaceholderText() {
        return "";
    }

    protected boolean mEndless;
    protected boolean mScrollable;

    protected CustomGridView mGridView;
    protected EndlessScroller mEndlessScroller;
    protected PagingAdapter mPagingAdapter;
    protected Subscription mSubscription;
    protected ProgressBar mProgressBar;

    protected View mParallaxHeaderView;
    protected int mParallaxFactor;
    protected ParallaxLayout mParallaxLayout;
    protected int mLimit;
    protected int mOffset;

    /**
     * Called for the first load, from onLoadMoreData, and from setNumberOfVisibleItems after
     * mOffset and mLimit have been adjusted.
     */
    protected abstract void loadData();
    /**
     * Restores items from a saved bundle instead of loading them.
     */
    protected abstract void setItemsFromBundle(Bundle bundle);
    protected abstract void setItems(List<T> items);
    /**
     * Decides whether setError shows a placeholder.
     */
    protected abstract boolean hasContent();
    /**
     * Called in onCreate. The EndlessScroller is built only if mPagingAdapter is non-null
     * afterwards, so paging lists must set it here.
     */
    protected abstract void initAdapters();

    public void sortItems(List<T> items) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read before initAdapters, so mLimit, mOffset and the flags are already set
        // when the adapters are created.
        loadBundleData(getArguments());
        initAdapters();

        if (mPagingAdapter != null) {
            mEndlessScroller = new EndlessScroller(mPagingAdapter, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.grid, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // State kept in the navigation stack by BaseFragment replaces the system's saved state.
        if (fragmentInstanceState != null)
            savedInstanceState = fragmentInstanceState;

        if (savedInstanceState != null) {
            if (mEndlessScroller != null) {
                mEndlessScroller.setFinished(savedInstanceState.getBoolean(ARG_ENDLESS_SCROLLER_FINISHED));
            }
            // Saved flags, limit and offset override the values read from the arguments in
            // onCreate.
            loadBundleData(savedInstanceState);
        }

        // Runs after the bundles are loaded, because initView needs mScrollable.
        initView();

        // load fresh items when there is no saved state, or for scrollable lists that are not endless;
        // otherwise restore the items from the saved state
        if (!mEndless && mScrollable || savedInstanceState == null) {
            // A fresh load resets everything from the arguments. For example, a scrollable,
            // non-endless list with limit 20 and no offset argument reloads 20 items from offset
            // 0, even when state was saved.
            loadBundleData(getArguments());
            startLoading();
            loadData();
        } else {
            setItemsFromBundle(savedInstanceState);

            // A restored non-endless list adjusts to the limit in the arguments, which may differ
            // from the saved one.
            if (!mEndless && getArguments() != null) {
                int newLimit = getArguments().getInt(ARG_LIMIT, DEFAULT_BLOCK_SIZE);
                setNumberOfVisibleItems(newLimit);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mScrollable) {
            if (mGridView != null) {
                // Only scrollable grids record their position, and it goes onto the activity
                // intent through BaseFragment.
                putFirstVisiblePosition(mGridView.getFirstVisiblePosition());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops a pending request from delivering results after the fragment is destroyed.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public void onLoadMoreData() {
        // The scroller can call this for any list, but only endless lists fetch another page.
        if (mEndless) {
            loadData();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These values are read back by loadBundleData, and the finished flag by
        // onActivityCreated.
        outState.putBoolean(ARG_ENDLESS, mEndless);

        if (mEndlessScroller != null) {
            outState.putBoolean(ARG_ENDLESS_SCROLLER_FINISHED, mEndlessScroller.isFinished());
        }

        outState.putInt(ARG_LIMIT, mLimit);
        outState.putInt(ARG_OFFSET, mOffset);
        outState.putBoolean(ARG_SCROLLABLE, mScrollable);
    }

    protected void initView() {
        mParallaxLayout = (ParallaxLayout) getView().findViewById(R.id.parallaxLayout);
        mGridView = (CustomGridView) getView().findViewById(R.id.gridView);
        mProgressBar = (ProgressBar) getView().findViewById(R.id.progressBar);

        if (mParallaxHeaderView != null) {
            // The header is applied only if setHeader or setParallaxHeader ran before initView.
            mParallaxLayout.setParallaxHeader(mParallaxHeaderView, mParallaxFactor);
        }

        // set scroll state before the adapter
        mGridView.setScrollable(mScrollable);
        mGridView.setAdapter(mPagingAdapter);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnCreateContextMenuListener(this);
        // The scroller is null when there is no paging adapter.
        mGridView.setOnScrollListener(mEndlessScroller);
    }

    protected void loadBundleData(Bundle bundle) {
        if (bundle != null) {
            mEndless = bundle.getBoolean(ARG_ENDLESS);
            // A missing limit falls back to 20; a missing offset or flag falls back to 0 or false.
            mLimit = bundle.getInt(ARG_LIMIT, DEFAULT_BLOCK_SIZE);
            mOffset = bundle.getInt(ARG_OFFSET);
            mScrollable = bundle.getBoolean(ARG_SCROLLABLE);
        }
    }

    protected void setData(JsonList<T> jsonList) {
        if (jsonList != null) {
            // The offset advances by the response's limit, not by the number of items received.
            mOffset += jsonList.getLimit();
        }

        // stop paging when not endless or when the last page has been reached
        if (!mEndless || jsonList == null || (jsonList.getOffset() + jsonList.getLimit() >= jsonList.getTotalNumberOfItems())) {
            // For example, offset 40, limit 20 and 55 items in total give 60 >= 55, so paging
            // stops.
            mEndlessScroller.setFinished(true);
        }

        // A null response passes null to setItems.
        setItems(jsonList != null ? jsonList.getItems() : null);
        stopLoading();
    }

    protected void setData(List<T> items) {
        // A plain list is one complete result, so paging always ends.
        mEndlessScroller.setFinished(true);
        setItems(items);
        stopLoading();
    }

    protected void setNumberOfVisibleItems(int limit) {
        if (mPagingAdapter != null && mPagingAdapter.getAdapter() != null) {
            // When fewer items are loaded than wanted, only the missing ones are fetched: with 20
            // loaded at mLimit 20 and limit 30, mOffset becomes 20 and mLimit becomes 10 before
            // loadData. When more items are loaded than wanted, the adapter is limited to limit
            // items. An equal count changes nothing.
            if (mPagingAdapter.getAdapter().getTotalItemsCount() < limit) {
                if (limit != mLimit) {
                    mOffset = mLimit;
                    mLimit = limit - mLimit;
                    loadData();
                }
            } else if (mPagingAdapter.getAdapter().getTotalItemsCount() > limit) {
                mPagingAdapter.getAdapter().setNumberOfVisibleItems(limit);
                mPagingAdapter.notifyDataSetChanged();
            }
        }
    }

    public void setHeader(View headerView) {
        // Same as setParallaxHeader with factor 1.
        setParallaxHeader(headerView, 1);
    }

    public void setParallaxHeader(View headerView) {
        setParallaxHeader(headerView, DEFAULT_PARALLAX_FACTOR);
    }

    public void setParallaxHeader(View headerView, int parallaxFactor) {
        // Only stored here; initView applies it, so the call must come before the view is created.
        mParallaxHeaderView = headerView;
        mParallaxFactor = parallaxFactor;
    }

    /**
     * Both views come from initView, so this and stopLoading must not run before it.
     */
    public void startLoading() {
        mGridView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void stopLoading() {
        mGridView.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
    }
}
