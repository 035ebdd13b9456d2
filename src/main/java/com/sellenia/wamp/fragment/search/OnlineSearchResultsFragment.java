/*
 * Runs an online search and shows the results as tabbed pages of a ViewPager, filled by
 * SearchViewPagerAdapter and labelled by a SlidingTabLayout. search() checks the network first:
 * without it a network-error placeholder replaces the progress bar, and with it MiscFactory
 * performs the search and calls back onSearchResultRetrieved. The selected tab is kept in an extra
 * of the activity's intent, written in onPause and read when results are shown, so it outlives
 * this fragment's view.
 */
package com.sellenia.wamp.fragment.search;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.SearchViewPagerAdapter;
import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.model.SearchResult;
import com.sellenia.wamp.util.NetworkUtils;
import com.sellenia.wamp.util.PlaceholderUtils;
import com.sellenia.wamp.view.SlidingTabLayout;

public class OnlineSearchResultsFragment extends SearchResultsFragment {

    private SearchViewPagerAdapter mAdapter;
    private ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabLayout;

    public static SearchResultsFragment newInstance(String searchQuery, SearchResult searchResult) {
        return newInstance(searchQuery, searchResult, new OnlineSearchResultsFragment());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_online_search_results, container, false);
    }

    @Override
    protected void initAdapter() {
        // The child fragment manager is used because the adapter's pages are managed as fragments
        // nested inside this one.
        mAdapter = new SearchViewPagerAdapter(getChildFragmentManager(), getResources());
    }

    @Override
    public void onPause() {
        super.onPause();

        // The pager gets an adapter only after a non-empty result is shown; the check keeps an
        // empty pager's item 0 from overwriting the saved tab.
        if (mViewPager != null && mViewPager.getAdapter() != null) {
            getActivity().getIntent().putExtra("view_pager_current_item", mViewPager.getCurrentItem());
        }
    }

    @Override
    protected void initView() {
        super.initView();

        mSlidingTabLayout = (SlidingTabLayout) getView().findViewById(R.id.slidingTabs);
        mViewPager = (ViewPager) getView().findViewById(R.id.viewPager);
        mSlidingTabLayout.setVisibility(View.GONE);
        // Keeps up to three pages on each side of the current one alive, so switching tabs does
        // not rebuild them.
        mViewPager.setOffscreenPageLimit(3);
        mViewPager.setVisibility(View.GONE);
    }

    @Override
    public void onSearchResultRetrieved(SearchResult searchResult) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        mSearchResult = searchResult;
        mProgressBar.setVisibility(View.GONE);

        try {
            // && binds tighter than ||, so the placeholder shows when the result is null or all
            // four lists are empty. A null list throws, and the catch below shows the placeholder.
            if (searchResult == null || searchResult.getAlbums().isEmpty() && searchResult.getArtists().isEmpty() && searchResult.getPlaylist().isEmpty() && searchResult.getTracks().isEmpty()) {
                new PlaceholderUtils.Builder(mViewPager, mPlaceholderContainer)
                        .setText(R.string.search_help_no_results)
                        .show();
                mSlidingTabLayout.setVisibility(View.GONE);
            } else {
                mAdapter.setSearchResults(searchResult);
                mViewPager.setAdapter(mAdapter);
                // Falls back to the adapter's default tab when no tab has been saved, as on the
                // first result.
                mViewPager.setCurrentItem(getActivity().getIntent().getIntExtra("view_pager_current_item", mAdapter.getDefaultItem()));
                // Runs after setAdapter so the tab strip is bound to a pager that already has its
                // pages.
                mSlidingTabLayout.setViewPager(mViewPager);
                mSlidingTabLayout.setVisibility(View.VISIBLE);
                PlaceholderUtils.hide(mViewPager, mPlaceholderContainer);
            }

        } catch (Exception e) {
            // Any other failure while binding also ends on the no-results placeholder with the
            // tabs hidden.
            e.printStackTrace();
            new PlaceholderUtils.Builder(mViewPager, mPlaceholderContainer)
                    .setText(R.string.search_help_no_results)
                    .show();
            mSlidingTabLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void search() {
        if (mSearchQuery == null || mSearchQuery.equals("")) {
            return;
        }

        mProgressBar.setVisibility(View.VISIBLE);
        mPlaceholderContainer.setVisibility(View.GONE);
        mSlidingTabLayout.setVisibility(View.GONE);
        mViewPager.setVisibility(View.GONE);

        // When offline no request is made, so the progress bar is hidden again here because no
        // callback will arrive to hide it.
        if (NetworkUtils.isConnected()) {
            MiscFactory.getInstance().search(mSearchQuery, MAX_NUMBER_OF_SEARCH_RESULTS, this);
        } else {
            new PlaceholderUtils.Builder(mViewPager, mPlaceholderContainer).setText(R.string.network_error).setIcon('i').show();
            mProgressBar.setVisibility(View.GONE);
        }
    }

}
