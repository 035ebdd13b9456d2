/*
 * Shows a one-column list of tracks held in a TrackArrayAdapter, which is wrapped by a
 * PagingAdapter for paged loading, and starts playback from a tapped row or from the whole list.
 * Subclasses supply the play context, its id and the analytics section name used for each play or
 * menu action. setItems appends each loaded page, shows a placeholder when nothing has loaded, and
 * always clears the endless scroller's loading flag. The adapter's tracks are saved into the state
 * bundle and restored through setItemsFromBundle, which starts a fresh load when the bundle holds
 * no tracks.
 */
package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;

import com.sellenia.wamp.adapter.PagingAdapter;
import com.sellenia.wamp.adapter.track.TrackArrayAdapter;
import com.sellenia.wamp.enums.PlayContext;
import com.sellenia.wamp.factory.MusicFactory;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.ContextMenuUtils;
import com.sellenia.wamp.util.PlaceholderUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class TracksFragment<T extends Track> extends BaseListFragment<T> {
    protected TrackArrayAdapter<T> mTracksAdapter;

    public TracksFragment() {
        isStateFul = true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only items tagged with this fragment's group id are handled; for any other item it
        // returns false so normal menu processing can continue.
        if (item.getGroupId() == getUniqueGroupId()) {
            LocalyticsService.getInstance().setCurrentSection(getSectionName());
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            Track track = mTracksAdapter.getItem(info.position);
            return ContextMenuUtils.handleTrackContextItem(item.getItemId(), track, getActivity(), getPlayContext(), getPlayContextId());
        }

        return false;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Track track = mTracksAdapter.getItem(info.position);

        ContextMenuUtils.createContextMenuForTrack(getActivity().getMenuInflater(), menu, track, getUniqueGroupId());
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        LocalyticsService.getInstance().setCurrentSection(getSectionName());

        // Queues the tapped track and every track after it, in list order: tapping position 2 of 5
        // plays items 2, 3 and 4. The subList view is copied into a new ArrayList so the queue is
        // detached from the list it came from.
        List<Track> clickedTracksList = new ArrayList<>(mTracksAdapter.getAllItems().subList(position, mTracksAdapter.getCount()));
        MusicFactory.getInstance().playTracks(clickedTracksList, getPlayContext(), getPlayContextId());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The adapter is only created in initAdapters, so state can be saved before that runs; the
        // null check skips saving in that case.
        if (mTracksAdapter != null) {
            // The raw cast turns List<T> into List<Track>, which Java generics would not allow
            // directly; the elements are already Tracks because T extends Track.
            Track.listToBundle(outState, (List<Track>) (List) mTracksAdapter.getAllItems());
        }
    }

    @Override
    protected void initAdapters() {
        mTracksAdapter = new TrackArrayAdapter<>(getActivity());
        mPagingAdapter = new PagingAdapter(getActivity(), mTracksAdapter);
    }

    @Override
    protected void initView() {
        super.initView();

        // Turns the grid into a plain list: one column, 2 pixels between rows and no padding.
        mGridView.setNumColumns(1);
        mGridView.setVerticalSpacing(2);
        mGridView.setHorizontalSpacing(0);
        mGridView.setPadding(0, 0, 0, 0);
    }

    @Override
    protected void setItems(List<T> items) {
        // Results that arrive after the fragment is detached are dropped, since getActivity would
        // then be null.
        if (!isAdded()) {
            return;
        }

        if (items == null || items.isEmpty()) {
            // An empty page only shows the placeholder when nothing was loaded before; an empty
            // later page leaves the existing rows in place.
            if (mTracksAdapter.getCount() == 0) {
                new PlaceholderUtils.Builder(mGridView, mPlaceholderContainer).setText(getPlaceholderText()).show();

                //Get the height of the ParallaxHeaderView after it is measured and laid out
                if (mParallaxHeaderView != null) {
                    // The header's height is zero until it has been laid out, so the margin is set
                    // from a layout listener.
                    mParallaxHeaderView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Removed first so the margin is set once, not on every later layout
                            // pass.
                            mParallaxHeaderView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mPlaceholderContainer.getLayoutParams();
                            // Pushes the placeholder below the header so the header does not cover
                            // it.
                            params.topMargin = mParallaxHeaderView.getHeight();
                            mPlaceholderContainer.setLayoutParams(params);
                        }
                    });
                }
            }
        } else {
            // Only the new page is sorted before it is appended, so order across pages follows
            // load order.
            sortItems(items);

            mTracksAdapter.add(items);
            // The grid shows the paging adapter, which wraps the track adapter, so that is the
            // adapter notified.
            mPagingAdapter.notifyDataSetChanged();
            mGridView.setSelection(getFirstVisiblePosition());

            PlaceholderUtils.hide(mGridView, mPlaceholderContainer);
        }

        // Cleared on both branches so the endless scroller can request the next page even after an
        // empty result.
        mEndlessScroller.setLoading(false);
    }

    @Override
    protected void setItemsFromBundle(Bundle savedInstanceState) {
        List<T> items = (List<T>) (List) Track.listFromBundle(savedInstanceState);
        // A missing or empty saved list means nothing had loaded, so the arguments are read again
        // and loading starts from scratch.
        if (items != null && !items.isEmpty()) {
            setItems(items);
        } else {
            loadBundleData(getArguments());
            startLoading();
            loadData();
        }
    }

    @Override
    protected boolean hasContent() {
        return mTracksAdapter.getCount() > 0;
    }

    public void playTracks() {
        List<Track> tracks = (List<Track>) (List) mTracksAdapter.getAllItems();
        if (tracks != null) {
            MusicFactory.getInstance().playTracks(tracks, getPlayContext(), getPlayContextId());
        }
    }

    /**
     * Passed with getPlayContextId to MusicFactory to tell where playback began; getSectionName is
     * set on LocalyticsService before each play or menu action.
     */
    public abstract PlayContext getPlayContext();

    public abstract String getPlayContextId();

    public abstract String getSectionName();
}
