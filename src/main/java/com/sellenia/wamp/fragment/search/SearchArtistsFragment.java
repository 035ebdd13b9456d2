/*
 * Shows the artist part of a search result as a grid, with the same deferred drawing as the album
 * grid. setArtists(List, boolean) stores the list and marks it as set, while initView marks the
 * view as ready. setArtists() draws only when both flags hold, so the later of the data call and
 * onActivityCreated fills the grid. A new search scrolls to the top once; other redraws go back to
 * the first visible position saved in onPause. Taps open the artist and log it with the current
 * query, and grid touches are reported through the OnTouchViewListener that onAttach demands.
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
import android.widget.GridView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.SearchFragmentActivity;
import com.sellenia.wamp.adapter.ArtistArrayAdapter;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.interfaces.OnTouchViewListener;
import com.sellenia.wamp.model.Artist;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.ContextMenuUtils;
import com.sellenia.wamp.util.PlaceholderUtils;
import com.sellenia.wamp.util.ViewUtils;

import java.util.List;

public class SearchArtistsFragment extends BaseFragment {

    private ArtistArrayAdapter<Artist> artistsAdapter;
    private GridView gridView;

    private List<Artist> artists;
    /**
     * True once any list has been handed over, null included, so an empty result can still show
     * its placeholder.
     */
    private boolean isArtistsSet;
    /**
     * Read and cleared by the first draw, so only that draw scrolls to the top.
     */
    private boolean isNewSearch;
    private boolean isViewInited;

    private OnTouchViewListener touchViewListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            touchViewListener = (OnTouchViewListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement " + OnTouchViewListener.class.getSimpleName());
        }
    }

    public static SearchArtistsFragment newInstance() {
        return new SearchArtistsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        artistsAdapter = new ArtistArrayAdapter<>(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initView();
        // Draws artists that were handed over before the view existed; without data it returns
        // immediately.
        setArtists();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Kept so a redraw that is not a new search can scroll back to the same row.
        putFirstVisiblePosition(gridView.getFirstVisiblePosition());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.grid, container, false);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Artist artist = artistsAdapter.getItem(info.position);
        ContextMenuUtils.createContextMenuForArtist(getActivity().getMenuInflater(), menu, artist, getUniqueGroupId());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != getUniqueGroupId()) {
            return false;
        }

        // Save this action to Localytics.
        LocalyticsService.getInstance().setCurrentSection(getSectionName());

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Artist artist = artistsAdapter.getItem(info.position);
        return ContextMenuUtils.handleArtistContextItem(item.getItemId(), artist, getActivity());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Artist artist = artistsAdapter.getItem(position);
        NavigationFactory.getInstance().showArtist(artist, getActivity());
        // The cast assumes the host is a SearchFragmentActivity; any other host throws
        // ClassCastException here.
        LocalyticsService.getInstance().tagEventSearchResultsPage(artist.getArtistId(), artist.getArtistName(), "Artist", ((SearchFragmentActivity) getActivity()).getSearchQuery());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.equals(gridView)) {
            touchViewListener.onViewTouched();
            // Returning false lets the grid still scroll and report item clicks after the activity
            // is told of the touch; other views are handled by BaseFragment.
            return false;
        } else {
            return super.onTouch(v, event);
        }
    }

    private void initView() {
        gridView = (GridView) getView().findViewById(R.id.gridView);
        // Zeroing the spacing and padding lets artist cells touch each other and the grid edges,
        // while the album grid built from the same layout keeps the layout's own values.
        gridView.setVerticalSpacing(0);
        gridView.setHorizontalSpacing(0);
        gridView.setPadding(0, 0, 0, 0);
        gridView.setAdapter(artistsAdapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnCreateContextMenuListener(this);
        gridView.setOnTouchListener(this);
        // Hidden until setArtists passes it to PlaceholderUtils.
        gridView.setVisibility(View.GONE);

        isViewInited = true;
    }

    private String getSectionName() {
        return "Artists";
    }

    public void setArtists() {
        if (!isArtistsSet || !isViewInited) {
            return;
        }

        // A null or empty list shows the no-artists placeholder and leaves the scroll position
        // alone.
        if (artists == null || artists.isEmpty()) {
            new PlaceholderUtils.Builder(gridView, mPlaceholderContainer)
                    .setText(R.string.no_search_result_artists)
                    .show();
        } else {
            artistsAdapter.clear();
            artistsAdapter.add(artists);
            artistsAdapter.notifyDataSetChanged();
            PlaceholderUtils.hide(gridView, mPlaceholderContainer);

            // Example: setArtists(list, true) arrives first and only stores; onActivityCreated
            // then draws, scrolls to the top and clears the flag, so recreating the view later
            // restores the saved row instead.
            if (isNewSearch) {
                ViewUtils.scrollToTop(gridView);
                isNewSearch = false;
            } else {
                ViewUtils.scrollToPosition(gridView, getFirstVisiblePosition());
            }
        }
    }

    public void setArtists(List<Artist> artists, boolean isNewSearch) {
        this.artists = artists;
        this.isNewSearch = isNewSearch;
        isArtistsSet = true;
        setArtists();
    }
}
