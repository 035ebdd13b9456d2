/*
 * Base for tabbed user-profile screens: subclasses build the pager adapter in initAdapter and
 * refresh their views in updateUser. onActivityCreated binds the views first, then setContent
 * attaches the adapter, restores the last tab and either shows the cached user or starts a fetch.
 * The user is fetched by mUserId on the io scheduler and delivered to mObserver on the main
 * thread, which stores it and calls updateUser. The open tab is written into the activity's intent
 * on pause and read back by setContent.
 */
package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellenia.wamp.R;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.model.User;
import com.sellenia.wamp.module.UserModule;
import com.sellenia.wamp.view.SlidingTabLayout;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public abstract class AbstractUserFragment extends BaseFragment
{
    protected ViewPager mViewPager;
    protected FragmentStatePagerAdapter mAdapter;
    protected User mUser;
    /**
     * Not set in this class, but every user fetch uses it.
     */
    protected int mUserId;

    private Subscription mSubscription;
    private SlidingTabLayout mSlidingTabLayout;
    private boolean mIsViewInited;

    private BaseObserver<User> mObserver = new BaseObserver<User>()
    {
        @Override
        public void onNext(User user)
        {
            // A null result keeps the previous mUser, yet updateUser still runs, so subclasses
            // must cope with mUser being null.
            if (user != null) {
                mUser = user;
            }
            updateUser();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_user_profile, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        initView();
        setContent();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // get user data
        if (mSubscription != null && !mSubscription.isUnsubscribed())
        {
            mSubscription.unsubscribe();
        }
        mSubscription = UserModule.getInstance().getUserObservable(mUserId).
                subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribe(mObserver);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // store currently viewed tab
        if (mViewPager != null && mViewPager.getAdapter() != null)
        {
            // Stored on the activity's intent so that setContent can restore the tab when the
            // fragment is built again in the same activity.
            getActivity().getIntent().putExtra("view_pager_current_item", mViewPager.getCurrentItem());
        }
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

    protected void initView()
    {
        mSlidingTabLayout = (SlidingTabLayout) getView().findViewById(R.id.slidingTabs);
        mViewPager = (ViewPager) getView().findViewById(R.id.viewPager);
        // Keeps three pages on each side of the current one alive, so switching tabs does not
        // rebuild them.
        mViewPager.setOffscreenPageLimit(3);

        mIsViewInited = true;
    }

    private void setContent()
    {
        // Requires initView to have run and the fragment to be attached, because getActivity and
        // the views are used below.
        if (mIsViewInited && isAdded())
        {
            initAdapter();

            mViewPager.setAdapter(mAdapter);
            mViewPager.setVisibility(View.VISIBLE);

            // restore last tab
            int currentPosition = getActivity().getIntent().getIntExtra("view_pager_current_item", 0);
            mViewPager.setCurrentItem(currentPosition);

            mSlidingTabLayout.setViewPager(mViewPager);
            mSlidingTabLayout.setVisibility(View.VISIBLE);

            // Shows a user that is already loaded, or starts a fetch only if none is running;
            // onResume then cancels and restarts that fetch anyway.
            if (mUser != null)
            {
                updateUser();
            }
            else if (mSubscription == null || mSubscription.isUnsubscribed())
            {
                // get user data
                mSubscription = UserModule.getInstance().getUserObservable(mUserId).
                        subscribeOn(Schedulers.io()).
                        observeOn(AndroidSchedulers.mainThread()).
                        subscribe(mObserver);
            }
        }
    }

    public abstract void initAdapter();

    public abstract void updateUser();
}
