/*
 * Runs a search over offline content and lists the matching tracks. search() rejects a null or
 * empty query, shows the progress bar, hides the placeholder and list, then passes the query to
 * MiscFactory with this fragment as the callback. onSearchResultRetrieved later fills the adapter
 * or shows a no-results placeholder. The list's scroll position is saved in onPause and reapplied
 * in initView. Every touch is reported to the host activity, which onAttach requires to implement
 * OnTouchViewListener. Taps play a track, and long presses build and handle a track menu through
 * ContextMenuUtils.
 */
package com.sellenia.wamp.fragment.search;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.track.TrackArrayAdapter;
import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.factory.MusicFactory;
import com.sellenia.wamp.interfaces.OnTouchViewListener;
import com.sellenia.wamp.model.SearchResult;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.ContextMenuUtils;
import com.sellenia.wamp.util.PlaceholderUtils;

import java.util.List;

public class OfflineSearchResultsFragment extends SearchResultsFragment {

    private OnTouchViewListener mTouchViewListener;
    private TrackArrayAdapter<Track> mTracksAdapter;
    private ListView mListView;

    public static SearchResultsFragment newInstance(String searchQuery, SearchResult searchResult) {
        return newInstance(searchQuery, searchResult, new OfflineSearchResultsFragment());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Failing at attach time turns a host without the listener into a clear error here,
        // instead of a later NullPointerException in onTouch.
        try {
            mTouchViewListener = (OnTouchViewListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement " +
                    OnTouchViewListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_offline_search_results, container, false);
    }

    @Override
    public void initAdapter() {
        // The adapter starts empty; its items arrive only through onSearchResultRetrieved.
        mTracksAdapter = new TrackArrayAdapter<>(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list is still null if the view was never initialised, so there is no position to
        // keep.
        if (mListView != null) {
            putFirstVisiblePosition(mListView.getFirstVisiblePosition());
            // Stores the first child's top offset as well as its index, so that
            // setSelectionFromTop in initView can return to the same pixel offset rather than only
            // the same row.
            putViewTop(mListView.getChildAt(0));
        }
    }

    @Override
    protected void initView() {
        super.initView();

        mListView = (ListView) getView().findViewById(R.id.listView);
        mListView.setOnItemClickListener(this);
        mListView.setOnCreateContextMenuListener(this);
        mListView.setOnTouchListener(this);
        mListView.setAdapter(mTracksAdapter);
        mListView.setSelectionFromTop(getFirstVisiblePosition(), getViewTop());
        // Starts hidden and stays so until onSearchResultRetrieved passes it to PlaceholderUtils.
        mListView.setVisibility(View.GONE);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Track track = mTracksAdapter.getItem(info.position);
        // Items are tagged with this fragment's group id so that onContextItemSelected can tell
        // its own items from those of other fragments.
        ContextMenuUtils.createContextMenuForTrack(getActivity().getMenuInflater(), menu, track, getUniqueGroupId());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item selections are offered to each fragment in turn, so returning false for a
        // foreign group lets the fragment that built the menu handle it.
        if (item.getGroupId() != getUniqueGroupId()) {
            return false;
        }

        // Save this action to Localytics.
        LocalyticsService.getInstance().setCurrentSection(getSectionName());

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Track track = mTracksAdapter.getItem(info.position);
        return ContextMenuUtils.handleTrackContextItem(item.getItemId(), track, getActivity());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Save this action to Localytics.
        LocalyticsService.getInstance().setCurrentSection(getSectionName());

        Track track = mTracksAdapter.getItem(position);
        MusicFactory.getInstance().playTrack(track);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        mTouchViewListener.onViewTouched();
        // Returns false for the list itself so it still scrolls and reports clicks; touches on any
        // other view are consumed after the activity is notified.
        return !v.equals(mListView);
    }

    @Override
    public void onSearchResultRetrieved(SearchResult searchResult) {
        // The search can finish after the user has left; with no live activity the views are left
        // untouched.
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        mSearchResult = searchResult;
        mProgressBar.setVisibility(View.GONE);

        List<Track> list = searchResult.getTracks();
        // A null or empty track list shows the offline no-results text in place of the list.
        if (list == null || list.isEmpty()) {
            new PlaceholderUtils.Builder(mListView, mPlaceholderContainer)
                    .setText(R.string.search_help_no_offline_results)
                    .show();
        } else {
            // Clearing first makes each result replace the previous one instead of appending to
            // it.
            mTracksAdapter.clear();
            mTracksAdapter.add(list);
            mTracksAdapter.notifyDataSetChanged();
            PlaceholderUtils.hide(mListView, mPlaceholderContainer);
        }
    }

    public String getSectionName() {
        return "Tracks";
    }

    @Override
    public void search() {
        // An empty query starts no search and leaves the current views as they are.
        if (mSearchQuery == null || mSearchQuery.equals("")) {
            return;
        }

        mProgressBar.setVisibility(View.VISIBLE);
        mPlaceholderContainer.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);

        MiscFactory.getInstance().searchOfflineContent(mSearchQuery, MAX_NUMBER_OF_SEARCH_RESULTS, this);
    }

}
