/*
 * Shows a list of Track search results, plays a tapped track and offers a context menu for each
 * track. The host hands in results through setTracks(List, boolean), and that call may come before
 * or after the view exists. The list is filled only once both isTracksSet and isViewInited are
 * true, and onActivityCreated repeats the call after initView so results that arrived early are
 * not lost. The scroll position saved in onPause is restored when results are applied again,
 * unless a new search asks to start at the top.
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
import com.sellenia.wamp.SearchFragmentActivity;
import com.sellenia.wamp.adapter.track.TrackArrayAdapter;
import com.sellenia.wamp.factory.MusicFactory;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.interfaces.OnTouchViewListener;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.ContextMenuUtils;
import com.sellenia.wamp.util.PlaceholderUtils;
import com.sellenia.wamp.util.ViewUtils;

import java.util.List;

public class SearchTracksFragment extends BaseFragment {

    /**
     * Set by setTracks(List, boolean) and cleared after the first scroll to the top, so only the
     * first display of a new search jumps to the top; later displays restore the saved position.
     */
    private boolean isNewSearch;
    private boolean isTracksSet;
    private boolean isViewInited;
    private ListView listView;
    private OnTouchViewListener touchViewListener;
    /**
     * Holds the last results handed in by the host; a null list and an empty list both show the
     * no-results placeholder.
     */
    private List<Track> tracks;
    private TrackArrayAdapter<Track> tracksAdapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement OnTouchViewListener; a failed cast is rethrown with a message
        // that names the activity and the required interface.
        try {
            touchViewListener = (OnTouchViewListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getSimpleName() +
                    " must implement " + OnTouchViewListener.class.getSimpleName());
        }
    }

    public static SearchTracksFragment newInstance() {
        return new SearchTracksFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is created once for each fragment instance, and initView attaches it to each
        // newly inflated list view.
        tracksAdapter = new TrackArrayAdapter<>(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must run before setTracks, because setTracks does nothing until isViewInited is
        // set.
        initView();
        setTracks();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved so that a later setTracks without a new search can scroll back to this item and
        // offset.
        putFirstVisiblePosition(listView.getFirstVisiblePosition());
        putViewTop(listView.getChildAt(0));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Track track = tracksAdapter.getItem(adapterMenuInfo.position);
        ContextMenuUtils.createContextMenuForTrack(getActivity().getMenuInflater(), menu, track, getUniqueGroupId());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context item selections go to every fragment in the activity until one returns true; the
        // group id marks menus built here, so items from other menus return false and pass on.
        if (item.getGroupId() != getUniqueGroupId()) {
            return false;
        }

        LocalyticsService.getInstance().setCurrentSection(getSectionName());

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Track track = tracksAdapter.getItem(info.position);

        return ContextMenuUtils.handleTrackContextItem(item.getItemId(), track, getActivity());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        LocalyticsService.getInstance().setCurrentSection(getSectionName());

        Track track = tracksAdapter.getItem(position);
        MusicFactory.getInstance().playTrack(track);

        // The search query is read from the host, so this fragment must be attached to a
        // SearchFragmentActivity.
        LocalyticsService.getInstance().tagEventSearchResultsPage(track.getTrackId(),
                track.getTitle(), "Track", ((SearchFragmentActivity) getActivity()).getSearchQuery());

    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (view.equals(listView)) {
            touchViewListener.onViewTouched();
            // Returning false leaves the touch unconsumed, so the list still scrolls and gets
            // clicks; the host is only notified.
            return false;
        } else {
            return super.onTouch(view, motionEvent);
        }
    }

    public String getSectionName() {
        return "Tracks";
    }

    /**
     * Wires the inflated list to the shared adapter and to this fragment's click, context menu and
     * touch handlers.
     */
    private void initView() {
        listView = (ListView) getView().findViewById(R.id.listView);
        listView.setAdapter(tracksAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnCreateContextMenuListener(this);
        listView.setOnTouchListener(this);
        listView.setVisibility(View.GONE);
        isViewInited = true;
    }

    public void setTracks() {
        // Example: results that arrive before onActivityCreated set isTracksSet, but this check
        // fails until initView runs; onActivityCreated then calls this method again and the
        // results are shown.
        if (isTracksSet && isViewInited) {
            if (tracks == null || tracks.isEmpty()) {
                new PlaceholderUtils.Builder(listView, mPlaceholderContainer)
                        .setText(R.string.no_search_result_tracks)
                        .show();
            } else {
                // The adapter's contents are replaced rather than appended, so repeated calls with
                // the same list show it only once.
                tracksAdapter.clear();
                tracksAdapter.add(tracks);
                tracksAdapter.notifyDataSetChanged();
                PlaceholderUtils.hide(listView, mPlaceholderContainer);

                if (isNewSearch) {
                    ViewUtils.scrollToTop(listView);
                    isNewSearch = false;
                } else {
                    ViewUtils.scrollListToPosition(listView, getFirstVisiblePosition(), getViewTop());
                }
            }
        }
    }

    /**
     * Entry point for the host: stores the results and flags, then applies them at once if the
     * view is ready.
     */
    public void setTracks(List<Track> tracks, boolean isNewSearch) {
        this.tracks = tracks;
        this.isNewSearch = isNewSearch;
        this.isTracksSet = true;
        setTracks();
    }
}
