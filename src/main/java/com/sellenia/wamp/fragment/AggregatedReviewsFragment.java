/*
 * Shows a grid of albums built from aggregated critic reviews for one CriticsFavoritesItem, which
 * is rebuilt from the arguments in onCreate. onActivityCreated binds the grid, shows the progress
 * bar and subscribes to the reviews request. The resulting map's values are sorted by score into
 * mAggregatedReviews and pushed to the adapter by setListItems. A null result or an error shows a
 * network-error placeholder instead. The scroll position is saved in onPause and reapplied by
 * stopLoading, and taps and context actions both resolve to the album behind the tapped review.
 */
package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.AggregatedReviewArrayAdapter;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.comparator.AggregatedReviewScoreComparator;
import com.sellenia.wamp.factory.AlbumFactory;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.model.popyoular.AggregatedReview;
import com.sellenia.wamp.model.popyoular.CriticsFavoritesItem;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.ContextMenuUtils;
import com.sellenia.wamp.util.PlaceholderUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AggregatedReviewsFragment extends BaseFragment {
    public final static String TAG = AggregatedReviewsFragment.class.getSimpleName();

    protected Subscription mSubscription;
    private AggregatedReviewArrayAdapter mAggregatedReviewsAdapter;
    private List<AggregatedReview> mAggregatedReviews;
    private CriticsFavoritesItem mCriticsFavoritesItem;

    private GridView mGridView;
    private ProgressBar mProgressBar;

    /**
     * Reuses a fragment already registered under TAG; in that case the passed item is ignored and
     * the existing one keeps its own arguments.
     */
    public static AggregatedReviewsFragment getInstance(FragmentManager fm, CriticsFavoritesItem criticsFavoritesItem)
    {
        AggregatedReviewsFragment fragment = (AggregatedReviewsFragment) fm.findFragmentByTag(TAG);
        if (fragment == null)
        {
            fragment = AggregatedReviewsFragment.newInstance(criticsFavoritesItem);
        }
        return fragment;
    }

    public static AggregatedReviewsFragment newInstance(CriticsFavoritesItem criticsFavoritesItem)
    {
        AggregatedReviewsFragment fragment = new AggregatedReviewsFragment();
        Bundle args = new Bundle();
        // The item is written into the arguments so that onCreate can rebuild it after the
        // fragment is recreated.
        CriticsFavoritesItem.toBundle(args, criticsFavoritesItem);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.aggregated_reviews_grid, container, false);
    }

    @Override
    public String getUniqueFragmentId()
    {
        // Adds the item type to the base id, so fragments for different types get different ids;
        // this dereferences mCriticsFavoritesItem, which is null when there were no arguments.
        return String.format("%s_%s",
                super.getUniqueFragmentId(),
                mCriticsFavoritesItem.getCriticsFavoritesItemType());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, both the item and the adapter stay null and later calls would fail.
        if (getArguments() != null) {
            mCriticsFavoritesItem = CriticsFavoritesItem.fromBundle(getArguments());
            mAggregatedReviewsAdapter = new AggregatedReviewArrayAdapter(getActivity(), mCriticsFavoritesItem.getCriticsFavoritesItemType());
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The saved position is read back by stopLoading when the grid is shown again.
        putFirstVisiblePosition(mGridView.getFirstVisiblePosition());
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (mSubscription != null && !mSubscription.isUnsubscribed())
        {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();

        // Hides the grid and shows the progress bar until the request succeeds or fails.
        startLoading();
        mSubscription = AlbumFactory.getInstance().getPopyoularAggregatedReviewsObservable(mCriticsFavoritesItem).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(new BaseObserver<Map<Integer, AggregatedReview>>() {
                    @Override
                    public void onNext(Map<Integer, AggregatedReview> aggregatedReviews) {
                        // A null map is handled as a failed request, showing the placeholder;
                        // super.onError receives null in that case.
                        if (aggregatedReviews == null) {
                            onError(null);
                        } else {
                            // The map keys are dropped; only the values are ordered, by the score
                            // comparator built with true and the item type.
                            List<AggregatedReview> aggregatedReviewsList = new ArrayList<>(aggregatedReviews.values());
                            Collections.sort(aggregatedReviewsList, new AggregatedReviewScoreComparator(true, mCriticsFavoritesItem.getCriticsFavoritesItemType()));
                            mAggregatedReviews = aggregatedReviewsList;
                            setListItems();

                        }
                    }

                    @Override
                    public void onError(RestError e) {
                        super.onError(e);
                        new PlaceholderUtils.Builder(mGridView, mPlaceholderContainer).
                                setText(R.string.network_error).
                                setIcon('i').
                                show();
                        // stopLoading is not called on failure, so the grid is left hidden from
                        // startLoading while the placeholder is shown.
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Album album = mAggregatedReviewsAdapter.getItem(adapterMenuInfo.position).getAlbum();
        ContextMenuUtils.createContextMenuForAlbum(getActivity().getMenuInflater(), menu, album, getUniqueGroupId());
        // The album items are added before the superclass gets the menu.
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Selections from other fragments' groups return false so that those fragments can handle
        // them.
        if (item.getGroupId() != getUniqueGroupId())
        {
            return false;
        }

        LocalyticsService.getInstance().setCurrentSection(getSectionName());
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Album album = mAggregatedReviewsAdapter.getItem(adapterMenuInfo.position).getAlbum();
        // Every album action is handled by the shared helper, and its result is returned
        // unchanged.
        return ContextMenuUtils.handleAlbumContextItem(item.getItemId(), album, getActivity());
    }

    private String getSectionName() {
        // Analytics section, e.g. "Albums/" followed by the item type.
        return "Albums/" + mCriticsFavoritesItem.getCriticsFavoritesItemType();
    }

    private void initView()
    {
        mGridView = (GridView) getView().findViewById(R.id.gridView);
        mProgressBar = (ProgressBar) getView().findViewById(R.id.progressBar);

        mGridView.setAdapter(mAggregatedReviewsAdapter);
        // This fragment receives both grid taps (onItemClick) and context-menu creation.
        mGridView.setOnItemClickListener(this);
        mGridView.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        NavigationFactory.getInstance().showAlbum(mAggregatedReviewsAdapter.getItem(position).getAlbum(), getActivity());
    }

    public void setListItems()
    {
        mAggregatedReviewsAdapter.clear();
        // Clearing first makes the call replace the adapter's contents rather than append to them.
        mAggregatedReviewsAdapter.add(mAggregatedReviews);
        mAggregatedReviewsAdapter.notifyDataSetChanged();
        // Removes any placeholder left by an earlier failed load.
        PlaceholderUtils.hide(mGridView, mPlaceholderContainer);
        stopLoading();
    }

    protected void startLoading()
    {
        mGridView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    protected void stopLoading()
    {
        mGridView.setVisibility(View.VISIBLE);
        // Scrolls back to the position saved in onPause.
        mGridView.setSelection(getFirstVisiblePosition());
        mProgressBar.setVisibility(View.GONE);
    }
}
