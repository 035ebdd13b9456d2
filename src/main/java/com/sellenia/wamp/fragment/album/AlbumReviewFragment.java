/*
 * Loads one album's review through an RxJava request on the IO scheduler and renders it on the
 * main thread as linked text with a source line. When the review is missing or the request fails,
 * it shows a placeholder instead. Two flags gate setContent: one is set when the view is bound and
 * the other when a review result is known. Both onActivityCreated and the request's onNext call
 * setContent, so whichever of the two finishes last does the rendering. A review restored from
 * saved state skips the request, and onDestroy cancels any request still running.
 */
package com.sellenia.wamp.fragment.album;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.factory.AlbumFactory;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.AlbumReview;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.util.PlaceholderUtils;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class AlbumReviewFragment extends BaseFragment {

    public static String ARG_ALBUM_ID = "albumId";

    private TextView mReview;

    /**
     * Read from the arguments in onCreate; stays 0 when the fragment has no arguments.
     */
    private int mAlbumId;
    private AlbumReview mAlbumReview;

    private boolean mIsViewInited;
    /**
     * True once a review result is known, whether restored or delivered, even if its text turns
     * out empty; setContent waits on it.
     */
    private boolean mIsAlbumReviewSet;

    private Subscription mSubscription;

    public static AlbumReviewFragment newInstance(int albumId) {
        AlbumReviewFragment fragment = new AlbumReviewFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_ALBUM_ID, albumId);

        fragment.setArguments(args);
        return fragment;
    }

    public AlbumReviewFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mAlbumId = getArguments().getInt(ARG_ALBUM_ID);
        }

        mAlbumReview = AlbumReview.fromBundle(savedInstanceState);
        // A review restored here counts as set, so onResume makes no request and onActivityCreated
        // renders it at once.
        mIsAlbumReviewSet = mAlbumReview != null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A request starts on each resume only while no review is held and no request is pending.
        if (mAlbumReview == null && (mSubscription == null || mSubscription.isUnsubscribed())) {
            mSubscription = AlbumFactory.getInstance().getAlbumReviewObservable(mAlbumId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<AlbumReview>() {
                        @Override
                        public void onNext(AlbumReview albumReview) {
                            mAlbumReview = albumReview;
                            mIsAlbumReviewSet = true;
                            setContent();
                        }

                        @Override
                        public void onError(RestError e) {
                            super.onError(e);
                            // No review is stored on failure, so mAlbumReview stays null and a
                            // later resume requests again once this subscription has ended.
                            if (e.isNetworkError()) {
                                new PlaceholderUtils.Builder(mReview, mPlaceholderContainer)
                                        .setText(R.string.network_error)
                                        .setIcon('i')
                                        .show();
                            } else {
                                new PlaceholderUtils.Builder(mReview, mPlaceholderContainer)
                                        .setText(R.string.no_album_review)
                                        .show();
                            }
                        }
                    });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unsubscribing drops a pending result, so onNext never touches the views of a destroyed
        // fragment.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.album_review, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initView();
        setContent();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the review lets onCreate restore it after recreation without another request.
        AlbumReview.toBundle(outState, mAlbumReview);
    }

    private void initView() {
        mReview = (TextView) getView().findViewById(R.id.albumReview);
        mReview.setVisibility(View.GONE);

        mIsViewInited = true;
    }

    private void setContent() {
        // All three conditions are needed: a bound TextView, a known result, and an attached
        // fragment for getString and getActivity.
        if (mIsViewInited && mIsAlbumReviewSet && isAdded()) {
            // Null, missing or empty review text all fall back to the no-review placeholder.
            if (mAlbumReview == null || mAlbumReview.getReview() == null || mAlbumReview.getReview().equals("")) {
                new PlaceholderUtils.Builder(mReview, mPlaceholderContainer).setText(R.string.no_album_review).show();
            } else {
                SpannableStringBuilder stringBuilder = Utils.getSpannableString(mAlbumReview.getReview(), getActivity());
                // Two newlines separate the review from an attribution line built by formatting
                // the album_review_from string with the source name.
                stringBuilder.append("\n\n").append(String.format(getString(R.string.album_review_from), mAlbumReview.getSourceName()));
                mReview.setText(stringBuilder);
                // Lets links inside the spannable review text respond to taps.
                mReview.setMovementMethod(LinkMovementMethod.getInstance());
                PlaceholderUtils.hide(mReview, mPlaceholderContainer);
            }
        }
    }
}
