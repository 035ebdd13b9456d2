/*
 * Shows all genres in a grid, loaded as one list from EditorialModule and fed through the paging
 * adapter of BaseListFragment. Because one response carries every genre, the observer marks the
 * endless scroller finished, fills the adapter and stops loading; on error it shows a
 * network-error placeholder instead. The adapter's items are saved into the instance state under
 * the key TYPE_GENRES, and setItemsFromBundle reads them back. Tapping a genre logs an event and
 * opens its genre page.
 */
package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.GenreArrayAdapter;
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

public class GenresFragment extends BaseListFragment<EditorialItem> {
    public static final String TAG = GenresFragment.class.getSimpleName();
    private static final String TYPE_GENRES = "genres";
    private GenreArrayAdapter mAdapter;
    /**
     * setFinished(true) stops further page requests, since this one list is the whole result.
     */
    private BaseObserver<List<EditorialItem>> mObserver = new BaseObserver<List<EditorialItem>>() {
        @Override
        public void onNext(List<EditorialItem> editorialItems) {
            mEndlessScroller.setFinished(true);
            setItems(editorialItems);
            stopLoading();
        }

        @Override
        public void onError(RestError e) {
            super.onError(e);
            // Replaces the grid with a network-error placeholder and hides the progress bar,
            // because stopLoading is not reached on this path.
            new PlaceholderUtils.Builder(mGridView, mPlaceholderContainer).setText(R.string.network_error).setIcon('i').show();
            mProgressBar.setVisibility(View.GONE);
        }
    };

    public GenresFragment() {
        super();
        // mScrollable is also part of getUniqueFragmentId.
        isStateFul = true;
        mScrollable = true;
    }

    public static GenresFragment getInstance(FragmentManager fm) {
        GenresFragment instance = (GenresFragment) fm.findFragmentByTag(TAG);
        if (instance == null) {
            instance = newInstance();
        }
        return instance;
    }

    public static GenresFragment newInstance() {
        return new GenresFragment();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        EditorialItem editorialItem = mAdapter.getItem(position);
        LocalyticsService.getInstance().tagEventGenresSummary(editorialItem);
        NavigationFactory.getInstance().showGenre(editorialItem, getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the whole adapter list under the same key that setItemsFromBundle reads.
        savedInstanceState.putSerializable(TYPE_GENRES, mAdapter.getAllItems());
    }

    @Override
    protected void initAdapters() {
        mAdapter = new GenreArrayAdapter(getActivity());
        mPagingAdapter = new PagingAdapter(getActivity(), mAdapter);
    }

    @Override
    protected void initView() {
        super.initView();

        mGridView.setNumColumns(getResources().getInteger(R.integer.genre_grid_num_columns));
        mGridView.setVerticalSpacing(0);
        mGridView.setHorizontalSpacing(0);
        mGridView.setPadding(0, 0, 0, 0);
    }

    @Override
    protected void loadData() {
        Observable<List<EditorialItem>> observable = EditorialModule.getInstance().getEditorialItems(TYPE_GENRES);
        mSubscription = observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(mObserver);
    }

    @Override
    protected void setItems(List<EditorialItem> genres) {
        // Items that arrive after the fragment is detached are dropped.
        if (isAdded()) {
            mAdapter.add(genres);

            mPagingAdapter.notifyDataSetChanged();
            mEndlessScroller.setLoading(false);

            // Restores the scroll position that getFirstVisiblePosition returns once the grid has
            // been refreshed.
            mGridView.setSelection(getFirstVisiblePosition());
        }
    }

    @Override
    protected void setItemsFromBundle(Bundle savedInstanceState) {
        // Unchecked cast of the list that onSaveInstanceState stored under TYPE_GENRES.
        List<EditorialItem> editorialItems = (List<EditorialItem>) savedInstanceState.get(TYPE_GENRES);
        setItems(editorialItems);
    }

    @Override
    protected boolean hasContent() {
        return mAdapter.getCount() > 0;
    }

    @Override
    public String getUniqueFragmentId() {
        // For example, with a base id X, mEndless false and mScrollable true, the result is
        // "X__false_true".
        return String.format("%s_%s", super.getUniqueFragmentId(), "_" + mEndless + "_" + mScrollable);
    }
}
