/*
 * Shows one artist's tweets in a list. The artist id travels through the fragment arguments, and
 * onActivityCreated sets up the list and adapter before it starts the load. The tweets are fetched
 * on an I/O thread and delivered on the main thread into the adapter. The progress bar stays
 * visible until tweets arrive or a placeholder replaces it. The scroll position is stored on pause
 * and reapplied after tweets are added, and tapping a tweet opens its status page in a viewing
 * activity.
 */
package com.sellenia.wamp.fragment.artist;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnItemClick;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.TweetAdapter;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.factory.ArtistFactory;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.util.PlaceholderUtils;
import com.twitter.sdk.android.core.models.Tweet;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ArtistTweetFragment extends BaseFragment {
    /**
     * Filled with the author's screen name first and the tweet id string second.
     */
    private static final String TWITTER_LINK_FORMAT = "http://twitter.com/%s/status/%s";

    @InjectView(R.id.listView)
    protected ListView mListView;
    @InjectView(R.id.progressBar)
    protected ProgressBar mProgressBar;

    private TweetAdapter mAdapter;
    private Subscription mSubscription;

    /**
     * The id is stored under "artist_id", the same key loadData reads back.
     */
    public static ArtistTweetFragment newInstance(int artistId) {
        ArtistTweetFragment fragment = new ArtistTweetFragment();

        Bundle args = new Bundle();
        args.putInt("artist_id", artistId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.list, container, false);
        // Binding here sets mListView and mProgressBar before onActivityCreated uses them.
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initView must run first because setTweets adds into the adapter it creates.
        initView();
        loadData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved here so that setTweets can put the list back at the same scroll spot when it fills
        // it again.
        saveListViewPositions();
    }

    private void saveListViewPositions() {
        putFirstVisiblePosition(mListView.getFirstVisiblePosition());
        putViewTop(mListView.getChildAt(0));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unsubscribing stops any further callbacks into this fragment once it is destroyed.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    @OnItemClick(R.id.listView)
    protected void onItemSelected(int position) {
        // The clicked position indexes straight into the adapter to find the tweet.
        Tweet tweet = mAdapter.getItem(position);
        String url = String.format(TWITTER_LINK_FORMAT, tweet.user.screenName, tweet.idStr);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    private void initView() {
        int padding = getResources().getDimensionPixelSize(R.dimen.baseline);
        mListView.setPadding(padding, padding, padding, padding);
        mListView.setDividerHeight(padding);

        mProgressBar.setVisibility(View.VISIBLE);

        mAdapter = new TweetAdapter(getActivity());
        mListView.setAdapter(mAdapter);
    }

    private void loadData() {
        // Without arguments no request is made, and the progress bar set visible in initView stays
        // shown.
        if (getArguments() != null) {
            int artistId = getArguments().getInt("artist_id");

            // observeOn puts the callbacks on the main thread and subscribeOn moves the request to
            // an I/O thread; their order in the chain does not change that.
            mSubscription = ArtistFactory.getTweetsObservable(artistId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(new BaseObserver<List<Tweet>>() {

                        @Override
                        public void onNext(List<Tweet> tweets) {
                            super.onNext(tweets);
                            setTweets(tweets);
                        }

                        @Override
                        public void onCompleted(boolean haveResult) {
                            // haveResult false means the stream finished without delivering
                            // tweets, which shows the no-tweets placeholder rather than the
                            // network error.
                            if (!haveResult) {
                                setError(false);
                            }
                        }

                        @Override
                        public void onError(RestError e) {
                            super.onError(e);
                            // Only network errors get the network-error placeholder; any other
                            // error shows the no-tweets text.
                            setError(e.isNetworkError());
                        }
                    });
        }
    }

    private void setTweets(List<Tweet> tweets) {
        // Tweets are appended to whatever the adapter already holds.
        mAdapter.add(tweets);
        mAdapter.notifyDataSetChanged();

        // Reapplies the first visible position and top offset saved in onPause.
        mListView.setSelectionFromTop(getFirstVisiblePosition(), getViewTop());

        mProgressBar.setVisibility(View.GONE);
    }

    private void setError(boolean networkError) {
        mProgressBar.setVisibility(View.GONE);

        // Network errors get the error text plus an icon; every other case shows only the
        // no-tweets text.
        if (networkError) {
            new PlaceholderUtils.Builder(mListView, mPlaceholderContainer)
                    .setText(R.string.network_error)
                    .setIcon('i')
                    .show();

        } else {
            new PlaceholderUtils.Builder(mListView, mPlaceholderContainer)
                    .setText(R.string.no_artist_tweets)
                    .show();
        }
    }
}
