/*
 * Shows up to 20 promotion elements in an endless paged carousel with a circle page indicator,
 * sized from the screen width. onActivityCreated sizes the views and restores the swipe count. It
 * then either rebuilds the pager from elements saved in a Bundle or requests them on an IO thread
 * and receives them on the main thread. setPromotionElements builds the adapters, reopens the page
 * that onPause stored in the activity's intent, and ties page changes to the indicator and to the
 * swipe count. onSaveInstanceState keeps the loaded elements, and onDestroy cancels a pending
 * request.
 */
package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.EndlessViewPagerAdapter;
import com.sellenia.wamp.adapter.PromotionElementViewPagerAdapter;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.cache.ArtworkCache;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.model.PromotionElement;
import com.sellenia.wamp.model.UserSubscription;
import com.sellenia.wamp.module.PromotionModule;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.PlaceholderUtils;
import com.sellenia.wamp.view.CirclePageIndicator;
import com.sellenia.wamp.widgets.EndlessViewPager;

import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PromotionElementsViewPagerFragment extends BaseFragment {

    /**
     * This is the request offset, and also the page opened when the activity's intent holds no
     * saved page.
     */
    private static final int DEFAULT_OFFSET = 0;
    /**
     * Upper limit passed to the request, so the carousel holds at most this many elements.
     */
    private static final int MAX_NUMBER_OF_PROMOTION_ELEMENTS = 20;
    public static final String PROMOTION_ELEMENTS = "promotionElements";
    public static final String SWIPE_COUNT = "swipeCount";
    public final static String TAG = PromotionElementsViewPagerFragment.class.getSimpleName();
    private EndlessViewPager mEndlessViewPager;
    private PromotionElementViewPagerAdapter mAdapter;
    private CirclePageIndicator mIndicator;
    private int mPromotionElementsPerPage;
    private int mPromotionElementWidth;
    private Subscription mSubscription;
    private int mSwipeCount;
    private ProgressBar mProgressBar;
    private LinearLayout mContentContainer;

    public static PromotionElementsViewPagerFragment newInstance() {
        return new PromotionElementsViewPagerFragment();
    }	

	public static void showInstance(FragmentManager fragmentManager, int containerViewId) {
		PromotionElementsViewPagerFragment promotionElementsViewPagerFragment = 
				(PromotionElementsViewPagerFragment) fragmentManager.findFragmentByTag(TAG);
		
		if (promotionElementsViewPagerFragment == null) {            
			promotionElementsViewPagerFragment = PromotionElementsViewPagerFragment.newInstance();
            fragmentManager.beginTransaction()
               	.replace(containerViewId, promotionElementsViewPagerFragment, TAG)
               	.commit();
		}    	
    }

    public PromotionElementsViewPagerFragment() {
        isStateFul = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_promotion_elements, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This must run first, because it sets the pager, indicator, progress bar, containers and
        // element width that setPromotionElements relies on.
        initView();

        if (savedInstanceState != null && savedInstanceState.containsKey(SWIPE_COUNT)) {
            mSwipeCount = savedInstanceState.getInt(SWIPE_COUNT);
        }

        // The base class's fragmentInstanceState wins over savedInstanceState when both are set.
        Bundle args = fragmentInstanceState != null ? fragmentInstanceState : savedInstanceState;

        if (args != null) {
            // A null list means the Bundle holds no saved elements, which leads to a fresh
            // request.
            List<PromotionElement> promotionElements = PromotionElement.listFromBundle(args);

            // If the list is null start the network request
            if (promotionElements == null) {
                getPromotionElements();
            } else {
                // Set the saved promotion elements
                setPromotionElements(promotionElements);
            }
        } else {
            getPromotionElements();
        }
    }

    private void getPromotionElements() {
        // Get all the relevant user information
        UserSession userSession = UserSession.getInstance();
        // The session, its login and the subscription are all dereferenced directly, so a
        // logged-in session with a subscription must exist before this runs.
        UserSubscription userSubscription = userSession.getUserSubscription();
        int userId = userSession.getLogin().getUserId();
        int partnerId = userSession.getSession().getPartnerId();
        String subscriptionType = userSubscription.getSubscription().getType();

        mSubscription = PromotionModule.getInstance()
                .getPromotionElements(
                        userId,
                        subscriptionType,
                        partnerId,
                        DEFAULT_OFFSET,
                        MAX_NUMBER_OF_PROMOTION_ELEMENTS
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<List<PromotionElement>>() {
                    // The result is delivered on the main thread, so setPromotionElements can
                    // touch the views.
                    @Override
                    public void onNext(List<PromotionElement> promotionElements) {
                        setPromotionElements(promotionElements);
                    }

                    @Override
                    public void onError(RestError e) {
                        super.onError(e);
                        // On failure an error placeholder is shown for the content container and
                        // the spinner is hidden; nothing retries the request here.
                        new PlaceholderUtils.Builder(mContentContainer, mPlaceholderContainer)
                                .setText(R.string.network_error_title)
                                .setIcon('i')
                                .show();
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling stops a result that arrives after destruction from reaching views that no
        // longer exist.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The page is saved only once an adapter is set. It goes into the activity's intent rather
        // than the state Bundle, and setPromotionElements reads it back.
        if (mEndlessViewPager != null && mEndlessViewPager.getAdapter() != null) {
            // Save the current item position
            getActivity().getIntent().putExtra("view_pager_current_item", mEndlessViewPager.getCurrentItem());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved until elements have loaded, so a re-creation before then repeats the
        // request.
        if (mAdapter != null) {
            // Save the promotion elements so we don't have to get them again
            PromotionElement.listToBundle(outState, mAdapter.getAllItems());

            // The swipe count survives configuration changes only; any other re-creation starts it
            // again at 0.
            if (getActivity().isChangingConfigurations()) {
                outState.putInt(SWIPE_COUNT, mSwipeCount);
            }
        }
    }

    private void setPromotionElements(List<PromotionElement> promotionElements) {
        mAdapter = new PromotionElementViewPagerAdapter(
                getChildFragmentManager(),
                promotionElements,
                mPromotionElementsPerPage,
                mPromotionElementWidth
        );

        // The endless adapter wraps the paging adapter, so pager positions can run past the
        // indicator's page count; the modulo below maps them back.
        EndlessViewPagerAdapter endlessViewPagerAdapter = new EndlessViewPagerAdapter(getChildFragmentManager(), mAdapter);
        mEndlessViewPager.setAdapter(endlessViewPagerAdapter);

        // Go to the last promotion element that the user viewed
        mEndlessViewPager.setCurrentItem(
                getActivity().getIntent().getIntExtra(
                        "view_pager_current_item",
                        DEFAULT_OFFSET
                )
        );

        // The listener is attached after setCurrentItem, so restoring the saved page is not
        // counted as a swipe.
        mEndlessViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mSwipeCount++;
                LocalyticsService.getInstance().addEventAttribute("Promotions", "Swipe Count", mSwipeCount);
                // Folds the endless position into the indicator's range; for example, position 12
                // with 5 indicator pages shows page 2.
                mIndicator.setCurrentPage(position % mIndicator.getCount());
            }
        });

        mIndicator.setViewPager(mEndlessViewPager);
        int indicatorCount = mIndicator.getCount();
        // With an indicator count of 0 the raw item is used, which avoids a modulo by zero.
        mIndicator.setCurrentPage(indicatorCount > 0
                ? mEndlessViewPager.getCurrentItem() % indicatorCount
                : mEndlessViewPager.getCurrentItem());
        PlaceholderUtils.hide(mContentContainer, mPlaceholderContainer);
        mProgressBar.setVisibility(View.GONE);
    }

    private void initView() {
        // Reference the views we are going to need to adjust
        FrameLayout container = (FrameLayout) getView().findViewById(R.id.container);
        LinearLayout viewPagerContainer = (LinearLayout) getView().findViewById(R.id.viewPagerContainer);
        mContentContainer = (LinearLayout) getView().findViewById(R.id.contentContainer);
        mEndlessViewPager = (EndlessViewPager) getView().findViewById(R.id.viewPager);
        mIndicator = (CirclePageIndicator) getView().findViewById(R.id.circlePageIndicator);
        mProgressBar = (ProgressBar) getView().findViewById(R.id.progressBar);

        // Calculate the promotion element dimensions from the screen width
        mPromotionElementsPerPage = getResources().getInteger(R.integer.promotion_elements_per_page);
        int screenWidth = ArtworkCache.getInstance().getSize(R.dimen.size_screen_width);
        // Integer division drops any remainder. A 1080 pixel screen with 2 elements per page gives
        // 540 each, and with 7 per page gives 154, leaving 2 pixels unused.
        mPromotionElementWidth = screenWidth / mPromotionElementsPerPage;
        // The height keeps a 1.375 width-to-height ratio and is truncated: a width of 540 gives
        // 540 / 1.375 = 392.7, so 392.
        int promotionElementHeight = (int) (mPromotionElementWidth / 1.375f);
        // This is the room below the pager for the indicator, three times the spacing dimension.
        int circlePageIndicatorHeight = ArtworkCache.getInstance().getSize(R.dimen.circle_page_indicator_spacing) * 3;

        // Set the height and width of the views
        container.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, promotionElementHeight + circlePageIndicatorHeight));
        // The outer container holds the pager plus the indicator room, for example 392 + 24 = 416
        // with a spacing of 8. The pager container gets the element height alone.
        viewPagerContainer.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, promotionElementHeight));
    }
}
