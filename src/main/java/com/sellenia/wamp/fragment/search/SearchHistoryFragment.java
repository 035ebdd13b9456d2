/*
 * Shows the stored search history as a list and turns a tap into navigation or a new query search.
 * The host activity has to provide the touch and search callbacks; onAttach checks this and fails
 * right away if they are missing. Once the activity has been created, the list is bound and the
 * history is requested asynchronously for the current online or offline mode. The items arrive in
 * onSearchHistoryRetrieved, which replaces the contents of the adapter. clearSearchHistory empties
 * the displayed list only.
 */
package com.sellenia.wamp.fragment.search;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.SearchHistoryArrayAdapter;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.factory.SearchHistoryFactory;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.interfaces.OnSearchListener;
import com.sellenia.wamp.interfaces.OnTouchViewListener;
import com.sellenia.wamp.interfaces.SearchHistoryRetrievedListener;
import com.sellenia.wamp.model.SearchHistoryItem;
import com.sellenia.wamp.service.LocalyticsService;

import java.util.List;

/**
 * Displays a list of search history.
 */
public class SearchHistoryFragment extends BaseFragment implements SearchHistoryRetrievedListener {
    /**
     * SearchFragment uses this tag to find this fragment.
     */
    public static final String TAG = SearchHistoryFragment.class.getSimpleName();

    private SearchHistoryArrayAdapter mSearchHistoryArrayAdapter;
    private ListView mListView;

    /**
     * Set once initView has bound the list; setContent loads nothing until then.
     */
    private boolean mIsViewInited;
    private OnTouchViewListener mTouchViewListener;
    private OnSearchListener mSearchListener;

    public static SearchHistoryFragment newInstance() {
        return new SearchHistoryFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            mTouchViewListener = (OnTouchViewListener) activity;
        } catch (ClassCastException e) {
            // The cast failure is rethrown with a message that names the activity and the missing
            // interface.
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement " + OnTouchViewListener.class.getSimpleName());
        }

        try {
            mSearchListener = (OnSearchListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement " + OnSearchListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.fragment_search_history, viewGroup, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created before initView, which attaches it to the list.
        mSearchHistoryArrayAdapter = new SearchHistoryArrayAdapter(getActivity());
        initView();
        setContent();
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalyticsService.getInstance().setCurrentScreen("Search");
    }

    private void initView() {
        mListView = (ListView) getView().findViewById(R.id.listView);
        mListView.setAdapter(mSearchHistoryArrayAdapter);
        // Taps are routed to onItemClick below.
        mListView.setOnItemClickListener(this);

        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mTouchViewListener.onViewTouched();
                // Returning false lets the list keep scrolling and handling clicks after the host
                // has been notified.
                return false;
            }
        });

        mIsViewInited = true;
    }

    private void setContent() {
        // has init been done and is fragment added to activity?
        if (mIsViewInited && isAdded()) {
            // The offline flag picks which history is loaded; the result is delivered to
            // onSearchHistoryRetrieved.
            SearchHistoryFactory.getInstance().getSearchHistoryAsync(this, UserSession.getInstance().isOffline());
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        SearchHistoryItem searchHistoryItem = mSearchHistoryArrayAdapter.getItem(position);
        // Items with no search type are ignored and are not tracked.
        if (searchHistoryItem != null && searchHistoryItem.getSearchType() != null) {
            try {
                switch (searchHistoryItem.getSearchType()) {

                    case ARTIST:
                        NavigationFactory.getInstance().showArtist(Integer.parseInt(searchHistoryItem.getId()), getActivity());
                        break;

                    case ALBUM:
                        NavigationFactory.getInstance().showAlbum(Integer.parseInt(searchHistoryItem.getId()), getActivity());
                        break;

                    case TRACK:
                        NavigationFactory.getInstance().showAlbumTrack(searchHistoryItem.getSecondaryId(), Integer.parseInt(searchHistoryItem.getId()), getActivity());
                        break;

                    case PLAYLIST:
                        NavigationFactory.getInstance().showPlaylist(searchHistoryItem.getId(), getActivity());
                        break;

                    case QUERY:
                        // A plain query entry runs its text again as a new search through the host
                        // activity.
                        mSearchListener.onSearch(searchHistoryItem.getText());
                        break;
                }
            } catch (NumberFormatException e) {
                // A non-numeric id skips navigation, but the tap is still tagged below.
                e.printStackTrace();
            }

            LocalyticsService.getInstance().tagEventSearchEntered(searchHistoryItem.getText(), "Recent Search");
        }
    }

    @Override
    public void onSearchHistoryRetrieved(List<SearchHistoryItem> searchHistoryList) {
        // The list is cleared first, so a null list leaves it empty.
        mSearchHistoryArrayAdapter.clear();
        if (searchHistoryList != null) {
            mSearchHistoryArrayAdapter.add(searchHistoryList);
        }
    }

    public void clearSearchHistory() {
        // SearchFragment calls this after the stored history has been cleared, so the list empties
        // without another fetch.
        mSearchHistoryArrayAdapter.clear();
    }
}
