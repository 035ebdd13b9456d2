/*
 * Shows editorial mood items in a grid and opens a mood's detail screen when one is tapped.
 * loadData asks EditorialModule for the "moods" items on an io thread and delivers them to
 * mObserver on the main thread. On success the observer marks the endless scroller finished, hands
 * the list to setItems and stops loading. On failure it shows a network-error placeholder. The
 * adapter's items are saved under the same "moods" key in onSaveInstanceState, and
 * setItemsFromBundle reads them back and passes them through setItems as well.
 */
package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.MoodArrayAdapter;
import com.sellenia.wamp.adapter.PagingAdapter;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.model.EditorialItem;
import com.sellenia.wamp.module.EditorialModule;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.PlaceholderUtils;

import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MoodsFragment extends BaseListFragment<EditorialItem> {

    public static final String TAG = MoodsFragment.class.getSimpleName();

    /**
     * Used both as the editorial type requested from EditorialModule and as the bundle key for
     * saved items, so the two always stay in step.
     */
    private static final String TYPE_MOODS = "moods";

    private MoodArrayAdapter mAdapter;

    /**
     * Shared observer for loadData. On error it does not call setItems, so the grid keeps whatever
     * it already holds and the placeholder is shown over it.
     */
    protected BaseObserver<List<EditorialItem>> mObserver = new BaseObserver<List<EditorialItem>>() {
        @Override
        public void onNext(List<EditorialItem> items) {
            // Marked finished before setItems runs, because setItems then clears the scroller's
            // loading flag.
            mEndlessScroller.setFinished(true);
            setItems(items);
            stopLoading();
        }

        @Override
        public void onError(RestError restError) {
            super.onError(restError);

            new PlaceholderUtils.Builder(mGridView, mPlaceholderContainer)
                    .setText(R.string.network_error)
                    .setIcon('i')
                    .show();

            mProgressBar.setVisibility(View.GONE);
        }
    };

    public MoodsFragment() {
        // Set in the no-argument constructor so that it also holds for instances the framework
        // recreates through this constructor.
        isStateFul = true;
    }

    /**
     * Returns the fragment already registered under TAG, or a new instance that is not yet
     * attached and that the caller must add itself. When an existing fragment is found, the
     * scrollable argument is ignored.
     */
    public static MoodsFragment getInstance(FragmentManager fragmentManager, boolean scrollable) {
        MoodsFragment moodsFragment = (MoodsFragment) fragmentManager.findFragmentByTag(TAG);

        if (moodsFragment == null) {
            moodsFragment = newInstance(scrollable);
        }

        return moodsFragment;
    }

    public static MoodsFragment newInstance(boolean scrollable) {
        MoodsFragment f = new MoodsFragment();
        Bundle args = new Bundle();
        args.putBoolean("scrollable", scrollable);
        f.setArguments(args);
        return f;
    }

    /**
     * Commits a replace only when no fragment with TAG exists. If one exists, nothing happens,
     * even when scrollable differs from the existing one's argument.
     */
    public static void showInstance(FragmentManager fm, boolean scrollable, int containerViewId) {
        MoodsFragment moodsFragment = (MoodsFragment) fm.findFragmentByTag(TAG);

        if (moodsFragment == null) {
            moodsFragment = newInstance(scrollable);

            fm.beginTransaction()
                    .replace(containerViewId, moodsFragment, TAG)
                    .commit();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        EditorialItem editorialItem = mAdapter.getItem(position);
        LocalyticsService.getInstance().tagEventMoodsSummary(editorialItem);
        NavigationFactory.getInstance().showMood(editorialItem, getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored as a Serializable under TYPE_MOODS, which is the key setItemsFromBundle reads
        // back.
        outState.putSerializable(TYPE_MOODS, mAdapter.getAllItems());
    }

    @Override
    protected void initAdapters() {
        mAdapter = new MoodArrayAdapter(getActivity());
        // The paging adapter wraps mAdapter, so change notifications are sent through
        // mPagingAdapter rather than mAdapter.
        mPagingAdapter = new PagingAdapter(getActivity(), mAdapter);
    }

    @Override
    protected void initView() {
        super.initView();

        mGridView.setNumColumns(getResources().getInteger(R.integer.mood_grid_num_columns));
        mGridView.setVerticalSpacing(0);
        mGridView.setHorizontalSpacing(0);
        mGridView.setPadding(0, 0, 0, 0);
    }

    @Override
    protected void loadData() {
        Observable<List<EditorialItem>> observable = EditorialModule.getInstance().getEditorialItems(TYPE_MOODS);
        mSubscription = observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mObserver);
    }

    @Override
    protected void setItems(List<EditorialItem> items) {
        // Results that arrive after the fragment is detached are dropped instead of touching the
        // adapter or views.
        if (isAdded()) {
            // Appends to the adapter without clearing it first, so the list is added to any items
            // already present.
            mAdapter.add(items);
            mPagingAdapter.notifyDataSetChanged();

            mEndlessScroller.setLoading(false);

            // Reapplies the first visible position after the data change so the grid keeps its
            // scroll place.
            mGridView.setSelection(getFirstVisiblePosition());
        }
    }

    @Override
    protected void setItemsFromBundle(Bundle bundle) {
        // Unchecked cast. A bundle without the key yields null, and that null is passed on to
        // setItems.
        List<EditorialItem> editorialItems = (List<EditorialItem>) bundle.get(TYPE_MOODS);
        setItems(editorialItems);
    }

    @Override
    protected boolean hasContent() {
        return mAdapter.getCount() > 0;
    }

    @Override
    public String getUniqueFragmentId() {
        // For example, if the base id is "X", mEndless is true and mScrollable is false, the
        // result is "X__true_false": the format adds one underscore and the second argument
        // already begins with another.
        return String.format("%s_%s", super.getUniqueFragmentId(), "_" + mEndless + "_" + mScrollable);
    }
}
