/*
 * Shows the album part of a search result as a grid. Results can arrive through setAlbums(List,
 * boolean) before the view exists, so that call only stores the list and flags it, and setAlbums()
 * draws only once both isAlbumsSet and isViewInited are true. Whichever of the data call and
 * onActivityCreated comes last therefore does the drawing. A new search scrolls to the top once,
 * while later redraws return to the first visible position saved in onPause. Taps open the album
 * and log it with the query of the hosting SearchFragmentActivity. Grid touches go to the
 * OnTouchViewListener that onAttach requires.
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
import com.sellenia.wamp.adapter.AlbumArrayAdapter;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.interfaces.OnTouchViewListener;
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.ContextMenuUtils;
import com.sellenia.wamp.util.PlaceholderUtils;
import com.sellenia.wamp.util.ViewUtils;

import java.util.List;

public class SearchAlbumsFragment extends BaseFragment {

    private AlbumArrayAdapter<Album> albumsAdapter;
    private GridView gridView;

    private List<Album> albums;
    /**
     * Becomes true once any album list, even null, has been handed over, separating no data yet
     * from no albums.
     */
    private boolean isAlbumsSet;
    /**
     * Consumed by the first draw and then cleared, so later redraws restore the saved position
     * instead of jumping to the top.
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

    public static SearchAlbumsFragment newInstance() {
        return new SearchAlbumsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        albumsAdapter = new AlbumArrayAdapter<>(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initView();
        // Draws albums that arrived before the view existed; with no data yet it returns at once.
        setAlbums();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved so that a later redraw without a new search can scroll back to this row.
        putFirstVisiblePosition(gridView.getFirstVisiblePosition());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.grid, container, false);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Album album = albumsAdapter.getItem(info.position);
        ContextMenuUtils.createContextMenuForAlbum(getActivity().getMenuInflater(), menu, album, getUniqueGroupId());
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != getUniqueGroupId()) {
            return false;
        }

        // Save this action to Localytics.
        LocalyticsService.getInstance().setCurrentSection(getSectionName());

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Album album = albumsAdapter.getItem(info.position);
        return ContextMenuUtils.handleAlbumContextItem(item.getItemId(), album, getActivity());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Album album = albumsAdapter.getItem(position);
        NavigationFactory.getInstance().showAlbum(album, getActivity());

        // The cast requires the host to be a SearchFragmentActivity; any other host throws
        // ClassCastException on the first tap.
        LocalyticsService.getInstance().tagEventSearchResultsPage(album.getAlbumId(), album.getTitle(), "Album", ((SearchFragmentActivity) getActivity()).getSearchQuery());

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (v.equals(gridView)) {
            touchViewListener.onViewTouched();
            // Returning false leaves the touch to the grid so scrolling and item clicks still
            // work; touches on other views go to BaseFragment.
            return false;
        } else {
            return super.onTouch(v, event);
        }
    }

    private String getSectionName() {
        return "Albums";
    }

    private void initView() {
        gridView = (GridView) getView().findViewById(R.id.gridView);
        gridView.setAdapter(albumsAdapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnCreateContextMenuListener(this);
        gridView.setOnTouchListener(this);
        // Stays hidden until setAlbums passes it to PlaceholderUtils.
        gridView.setVisibility(View.GONE);

        isViewInited = true;
    }

    public void setAlbums() {
        if (!isAlbumsSet || !isViewInited) {
            return;
        }

        // A null or empty list shows the no-albums placeholder and skips the scroll handling
        // entirely.
        if (albums == null || albums.isEmpty()) {
            new PlaceholderUtils.Builder(gridView, mPlaceholderContainer)
                    .setText(R.string.no_search_result_albums)
                    .show();
        } else {
            albumsAdapter.clear();
            albumsAdapter.add(albums);
            albumsAdapter.notifyDataSetChanged();
            PlaceholderUtils.hide(gridView, mPlaceholderContainer);

            // Example: setAlbums(list, true) before the view exists only stores; onActivityCreated
            // then draws, scrolls to the top and clears the flag, so any further draw of the same
            // list returns to the position saved in onPause.
            if (isNewSearch) {
                ViewUtils.scrollToTop(gridView);
                isNewSearch = false;
            } else {
                ViewUtils.scrollToPosition(gridView, getFirstVisiblePosition());
            }
        }
    }

    public void setAlbums(List<Album> albums, boolean isNewSearch) {
        this.albums = albums;
        this.isNewSearch = isNewSearch;
        isAlbumsSet = true;
        setAlbums();
    }

}
