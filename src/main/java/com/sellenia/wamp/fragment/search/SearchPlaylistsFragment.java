/*
 * Displays the playlist part of a search result in a grid. Items can be tapped to open a playlist,
 * and the grid shows a placeholder when there are no playlists and restores the scroll position.
 * Data is pushed in through setPlaylists(list, isNewSearch), which may arrive before or after the
 * view exists. The isPlaylistsSet and isViewInited flags gate the no-argument setPlaylists so that
 * binding happens once both are true, whichever comes last. Context-menu items are tagged with
 * this fragment's group id so that menus from other fragments are ignored. The host activity must
 * implement OnTouchViewListener, and tapping an item also requires it to be a
 * SearchFragmentActivity.
 */
package com.sellenia.wamp.fragment.search;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.SearchFragmentActivity;
import com.sellenia.wamp.adapter.PlaylistArrayAdapter;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.interfaces.OnTouchViewListener;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.ContextMenuUtils;
import com.sellenia.wamp.util.PlaceholderUtils;
import com.sellenia.wamp.util.ViewUtils;

import java.util.List;

public class SearchPlaylistsFragment extends BaseFragment {
    private GridView gridView;

    /**
     * True once initView has bound the grid.
     */
    private boolean isViewInited;
    /**
     * True once data has been supplied, even if that data is an empty list.
     */
    private boolean isPlaylistsSet;

    private List<Playlist> playlists;
    /**
     * Decides whether the next bind scrolls to the top or restores the saved position.
     */
    private boolean isNewSearch;
    private OnTouchViewListener touchViewListener;
    private PlaylistArrayAdapter<Playlist> playlistsAdapter;

    public static SearchPlaylistsFragment newInstance() {
        return new SearchPlaylistsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            touchViewListener = (OnTouchViewListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement " + OnTouchViewListener.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so that initView can attach it later.
        playlistsAdapter = new PlaylistArrayAdapter<>(getActivity(), R.layout.playlist_grid_item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        setPlaylists();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position is saved here so that a later bind for the same search can scroll back to
        // it.
        putFirstVisiblePosition(gridView.getFirstVisiblePosition());
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        return layoutInflater.inflate(R.layout.grid, viewGroup, false);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // show context menu for selected playlist
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Playlist selectedPlaylist = playlistsAdapter.getItem(adapterMenuInfo.position);

        MenuInflater menuInflater = getActivity().getMenuInflater();
        // The group id marks these menu items as belonging to this fragment.
        ContextMenuUtils.createContextMenuForPlaylist(menuInflater, menu, selectedPlaylist, getUniqueGroupId());
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (menuItem.getGroupId() != getUniqueGroupId()) {
            // Items from another fragment's menu return false, so that fragment can handle them.
            return false;
        }

        LocalyticsService.getInstance().setCurrentSection(getSectionName());

        // get selected playlist
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        Playlist selectedPlaylist = playlistsAdapter.getItem(adapterMenuInfo.position);

        return ContextMenuUtils.handlePlaylistContextItem(menuItem.getItemId(), selectedPlaylist, getActivity());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Playlist playlist = playlistsAdapter.getItem(position);
        NavigationFactory.getInstance().showPlaylist(playlist, getActivity());
        // The query for tracking is read from the host activity, which must be a
        // SearchFragmentActivity.
        LocalyticsService.getInstance().tagEventSearchResultsPage(playlist.getUuid(), playlist.getPlaylistName(), "Playlist", (( SearchFragmentActivity )getActivity() ).getSearchQuery());
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (view.equals(gridView)) {
            // Returns false so that the grid still scrolls after the host has been told about the
            // touch.
            touchViewListener.onViewTouched();
            return false;
        } else {
            return super.onTouch(view, motionEvent);
        }
    }

    public String getSectionName() {
        return "Playlists";
    }

    private void initView() {
        gridView = (GridView) getView().findViewById(R.id.gridView);
        gridView.setAdapter(playlistsAdapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnCreateContextMenuListener(this);
        gridView.setOnTouchListener(this);
        // The grid starts hidden.
        gridView.setVisibility(View.GONE);

        isViewInited = true;
    }

    public void setPlaylists() {
        // Does nothing until both data and view exist; whichever of the two arrives second
        // triggers the bind.
        if (!isPlaylistsSet || !isViewInited) {
            return;
        }

        if (playlists == null || playlists.isEmpty()) {
            // With null or empty data, only the placeholder call is made and the adapter is left
            // as it is.
            new PlaceholderUtils.Builder(gridView, mPlaceholderContainer)
                    .setText(R.string.no_search_result_playlists)
                    .show();
        } else {
            playlistsAdapter.clear();
            playlistsAdapter.add(playlists);
            playlistsAdapter.notifyDataSetChanged();

            PlaceholderUtils.hide(gridView, mPlaceholderContainer);

            // For example, a new search scrolls to the top and clears the flag, so a later rebind
            // of the same data restores the saved first visible position instead.
            if (isNewSearch) {
                ViewUtils.scrollToTop(gridView);
                isNewSearch = false;
            } else {
                ViewUtils.scrollToPosition(gridView, getFirstVisiblePosition());
            }
        }
    }

    /**
     * Binds at once if the view is ready; otherwise onActivityCreated binds later.
     */
    public void setPlaylists(List<Playlist> playlists, boolean isNewSearch) {
        this.playlists = playlists;
        this.isNewSearch = isNewSearch;

        isPlaylistsSet = true;

        setPlaylists();
    }
}
