/*
 * Shows the welcome screen: an endless swipeable pager of info pages with a circle indicator, plus
 * signup and login buttons that call the host activity through ILoginFragmentActivity.
 * onActivityCreated builds the adapters on the child fragment manager, then initView binds the
 * views and buttons, and setContent attaches the pager and indicator. onPause stores the current
 * pager position as an extra on the activity's Intent, and setContent reads it back, so the
 * position is kept when the fragment is rebuilt within the same activity.
 */
package com.sellenia.wamp.fragment.login;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.EndlessViewPagerAdapter;
import com.sellenia.wamp.adapter.WelcomeInfoViewPagerAdapter;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.interfaces.ILoginFragmentActivity;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.view.CirclePageIndicator;
import com.sellenia.wamp.widgets.EndlessViewPager;

public class WelcomeFragment extends BaseFragment {
    public static final String TAG = WelcomeFragment.class.getSimpleName();

    private WelcomeInfoViewPagerAdapter mAdapter;
    private EndlessViewPagerAdapter mEndlessAdapter;
    private EndlessViewPager mEndlessViewPager;
    private boolean mIsViewInited;
    private ILoginFragmentActivity mListener;

    public static WelcomeFragment newInstance() {
        return new WelcomeFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach with a message naming the activity, since the button handlers call
        // mListener without a null check.
        try {
            mListener = (ILoginFragmentActivity) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement " + ILoginFragmentActivity.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_welcome, container, false);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // setup adapters with the child fragment manager
        mAdapter = new WelcomeInfoViewPagerAdapter(getChildFragmentManager());
        // The endless adapter wraps the info adapter; both use the child fragment manager because
        // the pages are fragments nested in this one.
        mEndlessAdapter = new EndlessViewPagerAdapter(getChildFragmentManager(), mAdapter);

        // initView must run first because setContent depends on mIsViewInited and the bound pager.
        initView();
        setContent();
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalyticsService.getInstance().setCurrentScreen("Welcome Page");
    }

    @Override
    public void onPause() {
        super.onPause();

        // save current view pager item
        if (mEndlessViewPager != null && mEndlessViewPager.getAdapter() != null) {
            // The position goes onto the activity's Intent, not the instance bundle; setContent
            // reads the same key.
            getActivity().getIntent().putExtra("view_pager_current_item", mEndlessViewPager.getCurrentItem());
        }
    }

    private void initView() {
        Button signupButton = (Button) getView().findViewById(R.id.signupButton);
        Button loginButton = (Button) getView().findViewById(R.id.loginButton);
        mEndlessViewPager = (EndlessViewPager) getView().findViewById(R.id.viewPager);

        signupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onShowSignup();
            }
        });

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onShowLogin();
            }
        });

        mIsViewInited = true;
    }

    @SuppressWarnings("ConstantConditions")
    private void setContent() {
        // Skips setup until the views are bound and the fragment is attached, since getView and
        // getActivity are used below.
        if (mIsViewInited && isAdded() && mEndlessViewPager != null) {
            final CirclePageIndicator indicator = (CirclePageIndicator) getView().findViewById(R.id.circlePageIndicator);

            mEndlessViewPager.setAdapter(mEndlessAdapter);
            // With no stored extra the pager starts at the adapter's default item.
            mEndlessViewPager.setCurrentItem(getActivity().getIntent().getIntExtra("view_pager_current_item", mAdapter.getDefaultFragment()));
            mEndlessViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Pager positions can exceed the page count; the modulo maps them to a dot,
                    // e.g. position 10 with 4 dots selects dot 2.
                    indicator.setCurrentPage(position % indicator.getCount());
                }
            });
            indicator.setViewPager(mEndlessViewPager);
            // Sets the dot for the starting position, because no page-selected callback fires for
            // it.
            indicator.setCurrentPage(mEndlessViewPager.getCurrentItem() % indicator.getCount());
        }
    }
}
