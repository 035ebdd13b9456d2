/*
 * Shows the user's friends in a grid sorted by name, and a tap opens that friend's user page. Two
 * events must both occur before the grid fills: initView finds the views in onActivityCreated, and
 * the fetch started in onResume delivers data. setFriends checks both flags plus isAdded, so
 * either event can come first. Each resume subscribes again to FriendFactory's observable, and
 * pause and destroy unsubscribe. The first visible position is saved on pause and restored after
 * each fill.
 */
package com.sellenia.wamp.fragment.friends;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.FriendsArrayAdapter;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.comparator.FriendNameComparator;
import com.sellenia.wamp.factory.FriendFactory;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.model.Friend;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.util.PlaceholderUtils;
import com.sellenia.wamp.util.StringUtils;

import java.util.Collections;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class FriendsFragment extends BaseFragment
{
    public static final String TAG = FriendsFragment.class.getSimpleName();

    private GridView mGridView;
    private ProgressBar mProgressBar;
    private FriendsArrayAdapter mAdapter;
    /**
     * Set by initView; until then setFriends does nothing.
     */
    private boolean mIsViewInited;
    private List<Friend> mFriends;
    /**
     * Separates "nothing received yet" from "received null or empty", and the second case shows
     * the placeholder.
     */
    private boolean mIsFriendsRetrieved;
    /**
     * Replaced on every onResume.
     */
    private Subscription mSubscription;

    public FriendsFragment()
    {
    }

    public static Fragment newInstance()
    {
        return new FriendsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Created once per fragment instance, so it outlives view recreation.
        mAdapter = new FriendsArrayAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // initView expects this layout to contain the gridView and progressBar ids.
        return inflater.inflate(R.layout.grid, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        initView();

        // Fills the grid at once if friends were already retrieved; otherwise nothing happens and
        // onNext calls it later.
        setFriends();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved here and restored by setFriends after the next fill.
        putFirstVisiblePosition(mGridView.getFirstVisiblePosition());

        // Stops a running fetch while paused; onResume starts a new one.
        if(mSubscription != null && !mSubscription.isUnsubscribed())
        {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The isUnsubscribed check turns this into a no-op when onPause already cancelled the
        // fetch.
        if(mSubscription != null && !mSubscription.isUnsubscribed())
        {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        mSubscription = FriendFactory.getInstance().getFriendsObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<List<Friend>, List<Friend>>()
                {
                    @Override
                    public List<Friend> call(List<Friend> friends)
                    {
                        if(friends != null)
                        {
                            Collections.sort(friends, new FriendNameComparator(false));
                        }

                        return friends;
                    }
                })
                .subscribe(new BaseObserver<List<Friend>>()
                {
                    @Override
                    public void onNext(List<Friend> friends)
                    {
                        // A null list still counts as retrieved, so setFriends shows the empty
                        // placeholder.
                        mFriends = friends;
                        mIsFriendsRetrieved = true;
                        setFriends();
                    }

                    @Override
                    public void onError(RestError e)
                    {
                        super.onError(e);

                        if(e.isNetworkError())
                        {
                            // Network failures get their own message and icon; every other error
                            // shows the same text as an empty friends list.
                            new PlaceholderUtils.Builder(mGridView, mPlaceholderContainer).setText(R.string.network_error).setIcon('i').show();
                        }
                        else
                        {
                            new PlaceholderUtils.Builder(mGridView, mPlaceholderContainer).setText(StringUtils.format(R.string.friends_placeholder_text_format, new Object[]{StringUtils.getString(R.string.app_name)})).show();
                        }

                        // The grid is not filled on error, and mIsFriendsRetrieved keeps its
                        // previous value.
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * The grid registers this fragment as its click listener in initView; position indexes into
     * mAdapter.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Friend friend = mAdapter.getItem(position);
        NavigationFactory.getInstance().showUser(friend.getUser(), getActivity());
    }

    private void initView()
    {
        mGridView = (GridView) getView().findViewById(R.id.gridView);
        mProgressBar = (ProgressBar)getView().findViewById(R.id.progressBar);

        // The grid stays hidden and the progress bar shows until setFriends runs with data.
        mGridView.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);

        mGridView.setOnItemClickListener(this);
        mIsViewInited = true;
    }

    private void setFriends()
    {
        // isAdded stops a result that arrives after detach from touching views and resources.
        if(mIsViewInited && mIsFriendsRetrieved && isAdded())
        {
            mProgressBar.setVisibility(View.GONE);

            if(mFriends == null || mFriends.isEmpty())
            {
                new PlaceholderUtils.Builder(mGridView, mPlaceholderContainer).setText(StringUtils.format(R.string.friends_placeholder_text_format, new Object[]{StringUtils.getString(R.string.app_name)})).show();
            }
            else
            {
                // Clearing first keeps repeated fetches, one per resume, from duplicating rows.
                mAdapter.clear();
                mAdapter.add(mFriends);
                mGridView.setAdapter(mAdapter);
                PlaceholderUtils.hide(mGridView, mPlaceholderContainer);
                // Restores the position saved in onPause.
                mGridView.setSelection(getFirstVisiblePosition());
            }
        }
    }
}
