/*
 * Shows the aggregated reviews for one album as a list, with a header showing the score and the
 * review count. Each onResume cancels any earlier request and fetches again. onActivityCreated
 * builds the list and shows a progress bar. setReviews renders only once both the views exist and
 * a response has arrived, in either order, and shows a placeholder when there is no review list.
 * The list's scroll position is stored on pause and restored when the view is built again.
 */
package com.sellenia.wamp.fragment.album;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.PopyoularReviewArrayAdapter;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.factory.AlbumFactory;
import com.sellenia.wamp.factory.FontFactory;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.model.popyoular.AggregatedReview;
import com.sellenia.wamp.util.PlaceholderUtils;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AlbumPopyoularFragment extends BaseFragment {
    /**
     * Used as the key both in the fragment arguments and in the saved instance state.
     */
    public static String ARG_ALBUM_ID = "albumId";

    private AggregatedReview mAggregatedReview;
    private Subscription mSubscription;

    private int mAlbumId;

    private TextView mPopscore;
    private TextView mNrOfReviews;

    private ListView mListView;
    private PopyoularReviewArrayAdapter mPopyoularReviewArrayAdapter;

    private ProgressBar mProgressBar;

    private boolean mIsViewInited;
    /**
     * Tells "no response yet" apart from a response that is null, which setReviews turns into the
     * placeholder.
     */
    private boolean mIsAggregatedReviewSet;

    public static AlbumPopyoularFragment newInstance(int albumId) {
        AlbumPopyoularFragment fragment = new AlbumPopyoularFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_ALBUM_ID, albumId);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mPopyoularReviewArrayAdapter = new PopyoularReviewArrayAdapter(getActivity());

        if (savedInstanceState != null) {
            mAlbumId = savedInstanceState.getInt(ARG_ALBUM_ID);
        }

        // Read after the saved state, so the arguments win when both hold an id.
        if (getArguments() != null) {
            mAlbumId = getArguments().getInt(ARG_ALBUM_ID);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cancels an earlier request so only the latest response reaches setReviews.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
        mSubscription = AlbumFactory.getInstance().getPopyoularAggregatedReviewObservable(mAlbumId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<AggregatedReview>() {
                    @Override
                    public void onNext(AggregatedReview aggregatedReview) {
                        mAggregatedReview = aggregatedReview;
                        mIsAggregatedReviewSet = true;
                        setReviews();
                    }
                });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the first visible row and the top of the first child; initView passes them to
        // setSelectionFromTop.
        putFirstVisiblePosition(mListView.getFirstVisiblePosition());
        putViewTop(mListView.getChildAt(0));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(ARG_ALBUM_ID, mAlbumId);
    }

    private void initView() {
        // Inflated without a parent because it is added to the list as a header view below.
        RelativeLayout listHeader = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.popyoular_review_list_header, null, false);
        mPopscore = (TextView) listHeader.findViewById(R.id.popscore);
        mNrOfReviews = (TextView) listHeader.findViewById(R.id.nrOfReviews);

        mListView = (ListView) getView().findViewById(R.id.listView);
        mProgressBar = (ProgressBar) getView().findViewById(R.id.progressBar);

        mPopscore.setTypeface(FontFactory.getInstance().getRobotoRegular());
        mNrOfReviews.setTypeface(FontFactory.getInstance().getRobotoLight());

        // The progress bar shows until setReviews runs with a response.
        mProgressBar.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);

        // On older platform versions ListView accepts header views only before setAdapter, so the
        // order matters.
        mListView.addHeaderView(listHeader);
        mListView.setAdapter(mPopyoularReviewArrayAdapter);
        mListView.setSelectionFromTop(getFirstVisiblePosition(), getViewTop());
        mListView.setSelector(android.R.color.transparent);

        mIsViewInited = true;

        // Covers a response that arrived before the views existed.
        setReviews();
    }

    public void setReviews() {
        if (mIsViewInited && mIsAggregatedReviewSet && isAdded()) {
            // The progress bar is hidden whether or not reviews exist.
            mProgressBar.setVisibility(View.GONE);

            if (mAggregatedReview != null && mAggregatedReview.getReviews() != null) {
                // The header texts come from format strings filled with the score and the count
                // from the collection info.
                mPopscore.setText(String.format(getString(R.string.popyoular_review_header_popscore), mAggregatedReview.getCollectionInfo().getPopScore()));
                mNrOfReviews.setText(String.format(getString(R.string.popyoular_review_header_nr_of_reviews), mAggregatedReview.getCollectionInfo().getCount()));

                // The list is replaced, not appended to, so refetching on each resume does not
                // duplicate rows.
                mPopyoularReviewArrayAdapter.clear();
                mPopyoularReviewArrayAdapter.add(mAggregatedReview.getReviews());
                mPopyoularReviewArrayAdapter.notifyDataSetChanged();

                PlaceholderUtils.hide(mListView, mPlaceholderContainer);
            } else {
                // Shows the no-reviews placeholder when the response or its review list is null.
                new PlaceholderUtils.Builder(mListView, mPlaceholderContainer)
                        .setText(R.string.no_album_reviews)
                        .show();
            }
        }
    }
}
