/*
 * Hosts the search fragment and forwards touch and search callbacks to it. Back first returns to
 * the history view, and only leaves the screen once history is already showing, tagging the
 * cancelled query for analytics. The global search entry is hidden on this screen.
 */
package com.sellenia.wamp;

import android.os.Bundle;
import android.view.Menu;

import com.sellenia.wamp.fragment.search.SearchFragment;
import com.sellenia.wamp.interfaces.OnSearchListener;
import com.sellenia.wamp.interfaces.OnTouchViewListener;
import com.sellenia.wamp.service.LocalyticsService;

public class SearchFragmentActivity extends BaseFragmentActivity implements
        OnTouchViewListener,
        OnSearchListener {

    private SearchFragment mSearchFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSearchFragment = SearchFragment.getInstance(getSupportFragmentManager());
        setContentView(mSearchFragment, SearchFragment.TAG);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides the search field while the navigation drawer is open.
        if (isNavigationDrawerOpen()) {
            mSearchFragment.hideSearchView();
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        if (mSearchFragment == null || mSearchFragment.isHistoryVisible()) {
            // Falls back to an empty query when the fragment or its query is null, so analytics
            // never receives null.
            String query = "";

            if (mSearchFragment != null && mSearchFragment.getSearchQuery() != null) {
                query = mSearchFragment.getSearchQuery();
            }

            LocalyticsService.getInstance().tagEventSearchEntered(query, "Cancel");
            super.onBackPressed();
        } else {
            mSearchFragment.showHistory();
        }
    }

    @Override
    protected boolean shouldHideGlobalSearch() {
        return true;
    }

    @Override
    public void onViewTouched() {
        mSearchFragment.hideKeyboardAndClearFocus();
    }

    @Override
    public void onSearch(String searchString) {
        mSearchFragment.searchFromQuery(searchString);
        mSearchFragment.hideKeyboardAndClearFocus();
    }

    public String getSearchQuery() {
        // Returns an empty string before the fragment exists.
        return mSearchFragment != null ? mSearchFragment.getSearchQuery() : "";
    }
}
