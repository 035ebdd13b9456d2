/*
 * Hosts the search box in the action bar and swaps the child container between the search history
 * list and a results fragment. Query text comes in from the SearchView callbacks (submit,
 * suggestion click, and typing while offline) and from searchFromQuery. All of these lead to
 * showSearch, which finds or creates the results fragment by tag and then either drives it
 * directly or puts it into the container. mSearchQuery is the state shared across these paths. It
 * is saved together with the result held by the results fragment, and it is restored in
 * onActivityCreated to decide between history and results. mSearchView exists only after
 * onCreateOptionsMenu has run.
 */
package com.sellenia.wamp.fragment.search;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.SearchSuggestionAdapter;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.enums.SearchKind;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.factory.SearchHistoryFactory;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.interfaces.SearchHistoryClearedListener;
import com.sellenia.wamp.model.SearchHistoryItem;
import com.sellenia.wamp.model.SearchResult;
import com.sellenia.wamp.model.SearchSuggestion;
import com.sellenia.wamp.service.LocalyticsService;

public class SearchFragment extends BaseFragment implements SearchView.OnQueryTextListener {
    /**
     * Fragment-manager tag that getInstance uses to find an instance that is already added.
     */
    public static final String TAG = SearchFragment.class.getSimpleName();

    private static final String STATE_SEARCH_QUERY = "search_query";

    /**
     * Last query passed to showSearch, or the restored one; it is saved in onSaveInstanceState and
     * shown in the search box when the menu is built.
     */
    private String mSearchQuery;
    /**
     * Created in onCreateOptionsMenu and null before then, which is why the keyboard and
     * visibility helpers check it.
     */
    private SearchView mSearchView;
    /**
     * Only ever set from restored state; the live result is read from the results fragment through
     * getSearchResult.
     */
    private SearchResult mSearchResult;
    private SearchSuggestionAdapter mSearchSuggestionAdapter;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    /**
     * Returns the fragment already registered under TAG, or a new one; the caller must add a new
     * instance with TAG for later lookups to find it.
     */
    public static SearchFragment getInstance(FragmentManager fragmentManager) {
        SearchFragment searchFragment = (SearchFragment) fragmentManager.findFragmentByTag(TAG);
        if (searchFragment == null) {
            searchFragment = newInstance();
        }

        return searchFragment;
    }

    public SearchFragment() {
        isStateFul = true;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_search, viewGroup, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu would not run and no search view would be built.
        setHasOptionsMenu(true);

        // Created here so it already exists when onCreateOptionsMenu attaches it to the search
        // view.
        mSearchSuggestionAdapter = new SearchSuggestionAdapter(getActivity());

        // The fragment's own stored state, when present, takes the place of the system bundle.
        if (fragmentInstanceState != null) {
            savedInstanceState = fragmentInstanceState;
        }

        if (savedInstanceState != null) {
            mSearchQuery = savedInstanceState.getString(STATE_SEARCH_QUERY);
            mSearchResult = SearchResult.fromBundle(savedInstanceState);
        }

        // do we have a search query?
        if (mSearchQuery == null || mSearchResult == null) {
            // Both values are needed to show results without a new request; for example, a
            // restored query with no restored result falls back to the history list.
            showHistory();
        } else {
            // Passing a non-null result lets the results fragment display it directly instead of
            // searching again.
            showSearch(mSearchQuery, mSearchResult);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_SEARCH_QUERY, mSearchQuery);
        // The result comes from the results fragment that is currently tagged, so it is null while
        // only the history is shown.
        SearchResult.toBundle(outState, getSearchResult());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // inflate search menu
        inflater.inflate(R.menu.search_actions, menu);

        // The search view needs a context, so the view is built only while the fragment is
        // attached.
        if (getActivity() != null) {
            mSearchView = new SearchView(getActivity());

            // show search view in action bar
            getActionBar().setCustomView(mSearchView);
            // The custom view is shown only after this flag is enabled; setting the view alone is
            // not enough.
            getActionBar().setDisplayShowCustomEnabled(true);

            mSearchView.setQueryHint(getString(R.string.search_hint));
            // Keeps the text field expanded instead of collapsing it to an icon.
            mSearchView.setIconifiedByDefault(false);

            // init with search query text
            mSearchView.setQuery(mSearchQuery, false);

            // listen to changes
            mSearchView.setOnQueryTextListener(this);

            // only add suggestions if logged in
            if (UserSession.getInstance().isLoggedIn()) {
                // add suggestion adapter for auto completion
                mSearchView.setSuggestionsAdapter(mSearchSuggestionAdapter);

                // new search when suggestion is selected
                mSearchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
                    @Override
                    public boolean onSuggestionSelect(int position) {
                        // Returning false leaves highlight handling to the SearchView.
                        return false;
                    }

                    @Override
                    public boolean onSuggestionClick(int position) {
                        // search for query found in the selected suggestion row
                        SearchSuggestion searchSuggestion = mSearchSuggestionAdapter.getSearchSuggestion(position);
                        // Navigates straight to the chosen artist, album, track or playlist
                        // instead of running a text search.
                        handleSearchKind(searchSuggestion.getKind(), searchSuggestion.getId(), searchSuggestion.getSecondaryId());

                        // The suggestion is stored in history asynchronously, so navigation is not
                        // delayed.
                        SearchHistoryFactory.getInstance().addSearchHistoryAsync(new SearchHistoryItem(searchSuggestion));

                        LocalyticsService.getInstance().tagEventSearchEntered(searchSuggestion.getText(), "Suggestion");

                        // Consuming the click stops the SearchView from applying its own default
                        // handling of the selected row.
                        return true;
                    }
                });
            }

            // style text color
            SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) mSearchView.findViewById(R.id.search_src_text);
            // The text field inside the SearchView is looked up by its id so that its text and
            // hint colours can be changed.
            searchAutoComplete.setTextColor(getResources().getColor(R.color.white));
            searchAutoComplete.setHintTextColor(getResources().getColor(R.color.white_60));

            // show keyboard if search query is not populated
            if (mSearchQuery == null || mSearchQuery.equals("")) {
                // An empty box gets focus and the keyboard; a restored query hides the keyboard so
                // the results are not covered.
                showKeyboardAndRequestFocus();
            } else {
                hideKeyboardAndClearFocus();
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The section is set before any event is tagged, so the tag below is attributed to the
        // action bar.
        LocalyticsService.getInstance().setCurrentSection("Action Bar");

        boolean consumeEvent;

        switch (menuItem.getItemId()) {
            case R.id.action_clear_search_history:
                LocalyticsService.getInstance().tagEventContextMenuSummary("Clear Search History", "Screen");
                SearchHistoryFactory.getInstance().clearSearchHistoryAsync(new SearchHistoryClearedListener() {
                    @Override
                    public void onSearchHistoryCleared() {
                        // update list instead of requesting a new one
                        FragmentManager fragmentManager = getFragmentManager();
                        // The callback can arrive after this fragment has been detached, when
                        // there is no fragment manager to query.
                        if (fragmentManager == null) {
                            return;
                        }
                        SearchHistoryFragment searchHistoryFragment = (SearchHistoryFragment) fragmentManager.findFragmentByTag(SearchHistoryFragment.TAG);
                        if (searchHistoryFragment != null) {
                            // Clears the displayed list in place, so the history does not have to
                            // be fetched again.
                            searchHistoryFragment.clearSearchHistory();
                        }
                    }
                });
                consumeEvent = true;
                break;

            default:
                consumeEvent = super.onOptionsItemSelected(menuItem);
                break;
        }

        return consumeEvent;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        boolean consumeEvent = false;
        // Searches run live only while offline; online, this returns false and typing does nothing
        // until submit. For example, typing "ab" offline searches "a" and then "ab", and clearing
        // the box brings the history back.
        if (UserSession.getInstance().isOffline()) {

            if (newText == null || newText.equals("")) {
                // show search history
                SearchHistoryFragment searchHistoryFragment = (SearchHistoryFragment) getFragmentManager().findFragmentByTag(SearchHistoryFragment.TAG);
                if (searchHistoryFragment == null) {
                    searchHistoryFragment = SearchHistoryFragment.newInstance();
                }
                // The history is put in under its tag, so clear-history and isHistoryVisible can
                // find it later.
                getFragmentManager().beginTransaction().replace(R.id.searchFragmentContainer, searchHistoryFragment, SearchHistoryFragment.TAG).commit();
            } else {
                search(newText);
            }

            consumeEvent = true;

        }
        return consumeEvent;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // search
        search(query);
        // hide keyboard
        hideKeyboardAndClearFocus();

        // add to search history
        SearchHistoryFactory.getInstance().addSearchHistoryAsync(new SearchHistoryItem(query, UserSession.getInstance().isOffline()));

        LocalyticsService.getInstance().tagEventSearchEntered(query, "Search Button");

        // Returning true tells the SearchView the submit has been handled.
        return true;
    }

    public String getSearchQuery() {
        return mSearchQuery;
    }

    /**
     * Returns null when no results fragment is registered under its tag.
     */
    public SearchResult getSearchResult() {
        SearchResultsFragment searchResultsFragment = (SearchResultsFragment) getFragmentManager().findFragmentByTag(SearchResultsFragment.TAG);
        return searchResultsFragment != null ? searchResultsFragment.getSearchResult() : null;
    }

    /**
     * Artist, album and track ids are parsed as integers, while playlist ids are passed on as
     * strings; albumId is used only for TRACK, and any other kind does nothing. For example, TRACK
     * with id "42" and albumId 7 calls showAlbumTrack(7, 42, ...).
     */
    public void handleSearchKind(SearchKind searchKind, String id, int albumId) {
        switch (searchKind) {
            case ARTIST:
                NavigationFactory.getInstance().showArtist(Integer.parseInt(id), getActivity());
                break;
            case ALBUM:
                NavigationFactory.getInstance().showAlbum(Integer.parseInt(id), getActivity());
                break;
            case TRACK:
                NavigationFactory.getInstance().showAlbumTrack(albumId, Integer.parseInt(id), getActivity());
                break;
            case PLAYLIST:
                NavigationFactory.getInstance().showPlaylist(id, getActivity());
                break;
            default:
                break;
        }
    }

    public void hideKeyboardAndClearFocus() {
        // Calls getActivity without a null check, so the fragment must be attached.
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && mSearchView != null) {
            inputMethodManager.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
            mSearchView.clearFocus();
        }
    }

    public void hideSearchView() {
        if (mSearchView != null) {
            mSearchView.setVisibility(View.GONE);
        }
    }

    public void showKeyboardAndRequestFocus() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && mSearchView != null) {
            inputMethodManager.showSoftInput(mSearchView, 0);
            mSearchView.requestFocus();
        }
    }

    /**
     * Passing a null result makes showSearch start a new request rather than show stored results.
     */
    public void search(String searchQuery) {
        resetViewPagerCurrentItem();
        showSearch(searchQuery, null);
    }

    private void resetViewPagerCurrentItem() {
        // reset the stored view pager position
        getActivity().getIntent().removeExtra("view_pager_current_item");
    }

    /**
     * mSearchView must already exist, because it is used without a null check. The listener is
     * taken off while the text is set so that onQueryTextChange does not run a second,
     * offline-only search.
     */
    public void searchFromQuery(String query) {
        // don't listen to changes when the text is set from a query
        mSearchView.setOnQueryTextListener(null);
        mSearchView.setQuery(query, false);
        mSearchView.setOnQueryTextListener(this);

        // search
        search(query);
    }

    /**
     * Reuses the history fragment registered under its tag if there is one; otherwise a new one is
     * created.
     */
    public void showHistory() {
        // show the history fragment
        SearchHistoryFragment searchHistoryFragment = (SearchHistoryFragment) getFragmentManager().findFragmentByTag(SearchHistoryFragment.TAG);
        if (searchHistoryFragment == null) {
            searchHistoryFragment = SearchHistoryFragment.newInstance();
        }
        getFragmentManager().beginTransaction().replace(R.id.searchFragmentContainer, searchHistoryFragment, SearchHistoryFragment.TAG).commit();
    }

    public boolean isHistoryVisible() {
        SearchHistoryFragment searchHistoryFragment = (SearchHistoryFragment) getFragmentManager().findFragmentByTag(SearchHistoryFragment.TAG);
        // Returns false when no history fragment is registered.
        return searchHistoryFragment != null && searchHistoryFragment.isVisible();
    }

    /**
     * Cases: with no results fragment, a new one is made, either offline or online depending on
     * the current session, and it carries the query and result as arguments. An existing fragment
     * is reused whatever its variant, and it gets the new query only when searchResult is null. A
     * visible fragment is then fed directly; otherwise the container is replaced and the
     * fragment's onActivityCreated shows or searches.
     */
    public void showSearch(String searchQuery, SearchResult searchResult) {
        // This is stored first so that onSaveInstanceState keeps the latest query.
        mSearchQuery = searchQuery;

        // show search results fragment
        SearchResultsFragment searchResultsFragment = (SearchResultsFragment) getFragmentManager().findFragmentByTag(SearchResultsFragment.TAG);
        if (searchResultsFragment == null) {
            if (UserSession.getInstance().isOffline()) {
                searchResultsFragment = OfflineSearchResultsFragment.newInstance(searchQuery, searchResult);
            } else {
                searchResultsFragment = OnlineSearchResultsFragment.newInstance(searchQuery, searchResult);
            }
        } else if (searchResult == null) {
            searchResultsFragment.setSearchQuery(searchQuery);
        }

        if (searchResultsFragment.isVisible()) {
            if (searchResult != null) {
                searchResultsFragment.onSearchResultRetrieved(searchResult);
            } else {
                searchResultsFragment.search();
            }
        } else {
            getFragmentManager().beginTransaction().replace(R.id.searchFragmentContainer, searchResultsFragment, SearchResultsFragment.TAG).commit();
        }

    }
}
