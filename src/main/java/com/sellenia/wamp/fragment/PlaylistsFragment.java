/*
 * Generic base for playlist screens on top of BaseListFragment, showing items of type T in a grid
 * or in a one-column list depending on mUseList. initAdapters creates a PlaylistArrayAdapter with
 * the matching item layout and wraps it in a PagingAdapter, and initView shapes the grid for list
 * mode. Taps open a playlist, and long-press menus are built and handled through ContextMenuUtils
 * under this fragment's group id. The adapter's items and the layout flag are saved in the
 * instance state, and setItemsFromBundle either restores those items or falls back to the
 * arguments and a fresh load. Subclasses name the analytics section through getSectionName.
 */
package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.PagingAdapter;
import com.sellenia.wamp.adapter.PlaylistArrayAdapter;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.ContextMenuUtils;
import com.sellenia.wamp.util.PlaceholderUtils;

import java.util.List;

public abstract class PlaylistsFragment<T extends Playlist> extends BaseListFragment<T> {
    protected static final String ARG_USE_LIST = "useList";

    protected PlaylistArrayAdapter<T> mPlaylistsAdapter;
    protected boolean mUseList;

    public PlaylistsFragment() {
        isStateFul = true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context-menu selections are offered to every fragment in turn; matching the group id
        // passed at creation claims only this fragment's items, and returning false lets the
        // others handle theirs.
        if (item.getGroupId() != getUniqueGroupId()) {
            return false;
        }

        LocalyticsService.getInstance().setCurrentSection(getSectionName());

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Playlist playlist = mPlaylistsAdapter.getItem(info.position);

        return ContextMenuUtils.handlePlaylistContextItem(item.getItemId(), playlist, getActivity());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Playlist playlist = mPlaylistsAdapter.getItem(info.position);

        ContextMenuUtils.createContextMenuForPlaylist(getActivity().getMenuInflater(), menu, playlist, getUniqueGroupId());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NavigationFactory.getInstance().showPlaylist(mPlaylistsAdapter.getItem(position), getActivity());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mPlaylistsAdapter != null) {
            Playlist.listToBundle(outState, mPlaylistsAdapter.getAllItems());
        }

        outState.putBoolean(ARG_USE_LIST, mUseList);
    }

    @Override
    protected void initAdapters() {
        // The flag picks only the row layout; the grid itself is adjusted in initView.
        if (mUseList) {
            mPlaylistsAdapter = new PlaylistArrayAdapter<>(getActivity(), R.layout.playlist_list_item);
        } else {
            mPlaylistsAdapter = new PlaylistArrayAdapter<>(getActivity(), R.layout.playlist_grid_item);
        }

        mPagingAdapter = new PagingAdapter(getActivity(), mPlaylistsAdapter);
    }

    @Override
    protected void initView() {
        super.initView();

        // In list mode the grid becomes a single column with 2px row spacing, no column gap and no
        // padding.
        if (mUseList) {
            mGridView.setNumColumns(1);
            mGridView.setVerticalSpacing(2);
            mGridView.setHorizontalSpacing(0);
            mGridView.setPadding(0, 0, 0, 0);
        }
    }

    public abstract String getSectionName();

    @Override
    protected void loadBundleData(Bundle bundle) {
        super.loadBundleData(bundle);

        // A missing key reads as false, which gives the grid layout.
        mUseList = bundle.getBoolean(ARG_USE_LIST);
    }

    @Override
    protected void setItems(List<T> items) {
        // Sorted items are appended, so earlier pages stay, and the scroll position is restored
        // afterwards. The empty placeholder appears only when no items arrived and the adapter is
        // still empty. The loading flag is cleared in every case while the fragment is attached.
        if (isAdded()) {
            if (items != null && !items.isEmpty()) {
                sortItems(items);

                mPlaylistsAdapter.add(items);
                mPagingAdapter.notifyDataSetChanged();
                mGridView.setSelection(getFirstVisiblePosition());
                PlaceholderUtils.hide(mGridView, mPlaceholderContainer);
            } else if (mPlaylistsAdapter.getCount() == 0) {
                new PlaceholderUtils.Builder(mGridView, mPlaceholderContainer)
                        .setText(getPlaceholderText())
                        .show();
            }

            mEndlessScroller.setLoading(false);
        }
    }

    @Override
    protected boolean hasContent() {
        return mPlaylistsAdapter.getCount() > 0;
    }

    @Override
    protected void setItemsFromBundle(Bundle bundle) {
        // The unchecked cast through a raw List turns the restored List<Playlist> into List<T>.
        List<T> items = (List<T>) (List) Playlist.listFromBundle(bundle);

        if (items != null && !items.isEmpty()) {
            setItems(items);
        } else {
            // When there are no saved items, the settings are re-read from the arguments and the
            // data is fetched again with the spinner shown.
            loadBundleData(getArguments());
            startLoading();

            loadData();
        }
    }
}
