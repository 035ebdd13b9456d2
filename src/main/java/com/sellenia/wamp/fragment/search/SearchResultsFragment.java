/*
 * Base class for the search-results screens; each subclass supplies the adapter and the search
 * itself. newInstance stores the query and an optional result as arguments. onActivityCreated
 * reads them back, builds the adapter and then the view, and either shows the result it already
 * has or starts search(). SearchFragment reads the current result through getSearchResult and
 * gives a reused instance a new query through setSearchQuery.
 */
package com.sellenia.wamp.fragment.search;

import android.os.Bundle;
import android.widget.ProgressBar;

import com.sellenia.wamp.R;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.interfaces.SearchResultListener;
import com.sellenia.wamp.model.SearchResult;
import com.sellenia.wamp.service.LocalyticsService;

/**
 * Displays search results.
 */
public abstract class SearchResultsFragment extends BaseFragment implements SearchResultListener {
    /**
     * Every subclass shares this tag, so at most one results fragment can be found through it at a
     * time.
     */
    public static final String TAG = SearchResultsFragment.class.getSimpleName();

    protected static final String ARG_SEARCH_QUERY = "searchQuery";
    protected static final String ARG_SEARCH_RESULT = "searchResult";
    protected static final int MAX_NUMBER_OF_SEARCH_RESULTS = 30;

    protected SearchResult mSearchResult;
    protected String mSearchQuery;
    protected ProgressBar mProgressBar;

    /**
     * Fills the arguments of the fragment that is passed in; a null searchResult makes that
     * fragment search when its activity is created.
     */
    protected static SearchResultsFragment newInstance(String searchQuery, SearchResult searchResult, SearchResultsFragment searchResultsFragment) {
        Bundle args = new Bundle();
        args.putString(ARG_SEARCH_QUERY, searchQuery);
        args.putSerializable(ARG_SEARCH_RESULT, searchResult);
        searchResultsFragment.setArguments(args);

        return searchResultsFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getArguments() != null) {
            mSearchQuery = getArguments().getString(ARG_SEARCH_QUERY);
            mSearchResult = (SearchResult) getArguments().getSerializable(ARG_SEARCH_RESULT);
        }

        initAdapter();
        initView();

        // do we already have the search result?
        if (mSearchResult != null) {
            // A result that is already known is displayed without a new request.
            onSearchResultRetrieved(mSearchResult);
        } else {
            search();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalyticsService.getInstance().setCurrentScreen("Search Results");
    }

    abstract protected void initAdapter();

    protected void initView() {
        mProgressBar = (ProgressBar) getView().findViewById(R.id.progressBar);
        // Touches on the placeholder area are routed to this fragment's onTouch.
        mPlaceholderContainer.setOnTouchListener(this);
    }

    abstract public void search();

    public SearchResult getSearchResult() {
        return mSearchResult;
    }

    public void setSearchQuery(String searchQuery) {
        mSearchQuery = searchQuery;
    }
}
