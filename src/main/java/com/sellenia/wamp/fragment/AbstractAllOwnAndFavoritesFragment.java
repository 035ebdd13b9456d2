/*
 * Shows the user's own and favorite playlists from a list handed in through the arguments bundle,
 * without fetching anything itself. sortItems orders the list by an int stored in
 * SecurePreferences under mSortKey. Context-menu and action-bar actions open dialogs from
 * DialogFactory, or start an add-to-favorites call, and send their results to the observers of a
 * PlaylistDelegate set with setPlaylistDelegate. That delegate must be set before any of those
 * actions runs. It is also the listener of the create-playlist dialog; the listener is removed in
 * onPause and attached again in onResume.
 */
package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.comparator.PlaylistNameComparator;
import com.sellenia.wamp.comparator.PlaylistRegisteredDateAndFavoritePlaylistDateAddedComparator;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.factory.DialogFactory;
import com.sellenia.wamp.factory.PlaylistFactory;
import com.sellenia.wamp.fragment.dialog.CreateNewPlaylistDialog;
import com.sellenia.wamp.interfaces.SortChangedListener;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.ContextMenuUtils;
import com.sellenia.wamp.util.SecurePreferences;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public abstract class AbstractAllOwnAndFavoritesFragment<T extends Playlist> extends PlaylistsFragment<T> implements SortChangedListener
{
    /**
     * Key of the serializable playlist list that loadBundleData casts to List<T>.
     */
    protected static final String ARG_LIST = "list";
    protected static final String ARG_SHOW_CREATE_NEW_PLAYLIST = "showCreateNewPlaylist";

    /**
     * Sort modes stored as an int under mSortKey; sortItems resets any other stored value to
     * SORT_DATE_ADDED.
     */
    protected static final int SORT_DATE_ADDED = 0;
    protected static final int SORT_ASCENDING = 1;

    /**
     * Preference key for the sort mode; it is not assigned in this class, but sortItems reads it
     * and may write to it.
     */
    protected String mSortKey;

    protected List<T> mPlaylists;

    protected CreateNewPlaylistDialog mCreateNewPlaylistDialog;

    /**
     * Supplies the observers for delete, rename, favorite changes and create; it stays null until
     * setPlaylistDelegate is called.
     */
    private OwnAndFavoritePlaylistsFragment.PlaylistDelegate mPlaylistDelegate;
    private boolean mShowCreateNewPlaylist;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        if (mShowCreateNewPlaylist)
        {
            // reattach the listener to a dialog that is already shown
            mCreateNewPlaylistDialog = (CreateNewPlaylistDialog) getActivity().getSupportFragmentManager().findFragmentByTag("createNewPlaylistDialog");
            if (mCreateNewPlaylistDialog != null) {
                mCreateNewPlaylistDialog.setListener(mPlaylistDelegate);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Playlist playlist = mPlaylistsAdapter.getItem(adapterMenuInfo.position);
        ContextMenuUtils.createContextMenuForPlaylist(getActivity().getMenuInflater(), menu, playlist, getUniqueGroupId());

        // Rename and delete are made visible only when the playlist's profile id equals the
        // logged-in user's id.
        if (playlist.getProfileId() == UserSession.getInstance().getLogin().getUserId())
        {
            menu.findItem(R.id.action_rename).setVisible(true);
            menu.findItem(R.id.action_delete).setVisible(true);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context selections are offered to every fragment, so items from other groups return
        // false to let their own fragment handle them.
        if (item.getGroupId() != getUniqueGroupId())
        {
            return false;
        }

        LocalyticsService.getInstance().setCurrentSection(getSectionName());
        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        Playlist playlist = mPlaylistsAdapter.getItem(adapterMenuInfo.position);

        String action;
        switch (item.getItemId())
        {
            case R.id.action_delete:
                action = "Delete";
                DialogFactory.getInstance().showDeleteUserPlaylistDialog(getActivity().getSupportFragmentManager(), playlist, mPlaylistDelegate.playlistDeletedObserver);
                break;
            case R.id.action_rename:
                action = "Rename";
                DialogFactory.getInstance().showRenamePlaylistDialog(getActivity().getSupportFragmentManager(), playlist, mPlaylistDelegate.ownPlaylistsObserver);
                break;
            case R.id.action_remove_from_favorites:
                action = "Remove From Favorites";
                DialogFactory.getInstance().showRemoveFromFavoritesDialog(getActivity().getSupportFragmentManager(), playlist, mPlaylistDelegate.playlistRemovedFromFavoritesObserver);
                break;
            case R.id.action_add_to_favorites:
                action = "Add To Favorites";
                // Adding to favorites has no confirmation dialog: the call runs on the io
                // scheduler and reports to the delegate's observer on the main thread.
                PlaylistFactory.getInstance().getAddPlaylistToFavoritesObservable(playlist).
                        subscribeOn(Schedulers.io()).
                        observeOn(AndroidSchedulers.mainThread()).
                        subscribe(mPlaylistDelegate.playlistAddedToFavoritesObserver);
                break;
            default:
                // Other item ids go to the shared helper and return early, so no summary event is
                // tagged for them.
                return ContextMenuUtils.handlePlaylistContextItem(item.getItemId(), playlist, getActivity());
        }

        LocalyticsService.getInstance().tagEventContextMenuSummary(action, playlist.getUuid(), playlist.getPlaylistName(), "Playlist");

        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The item may be missing from the menu, hence the null check before changing its
        // visibility.
        MenuItem createPlaylistItem = menu.findItem(R.id.action_create_playlist);

        if (createPlaylistItem != null)
        {
            createPlaylistItem.setVisible(mShowCreateNewPlaylist);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        String action;
        LocalyticsService.getInstance().setCurrentSection("Action Bar");

        switch (item.getItemId())
        {
            case R.id.action_create_playlist:
                action = "Create Playlist";
                // The reference is kept so that onPause and onResume can detach and reattach the
                // delegate as listener.
                mCreateNewPlaylistDialog = DialogFactory.getInstance().showCreateNewPlaylistDialog(getActivity().getSupportFragmentManager(), "");
                mCreateNewPlaylistDialog.setListener(mPlaylistDelegate);
                break;
            case R.id.action_sort:
                action = "Sort";
                DialogFactory.getInstance().showSortOwnAndFavoritePlaylistsDialog(getActivity().getSupportFragmentManager(), this);
                break;
            default:
                // Unhandled items go to the superclass and skip the analytics event.
                return super.onOptionsItemSelected(item);
        }

        LocalyticsService.getInstance().tagEventContextMenuSummary(action, "Screen");

        return true;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Attaches the delegate again to a dialog that stayed open while the fragment was paused.
        if (mCreateNewPlaylistDialog != null)
        {
            mCreateNewPlaylistDialog.setListener(mPlaylistDelegate);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (mCreateNewPlaylistDialog != null)
        {
            // Detached so the dialog does not call the delegate while the fragment is paused;
            // onResume restores the listener.
            mCreateNewPlaylistDialog.removeListener();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved so that mShowCreateNewPlaylist can be restored from the bundle and decide whether
        // the create item is shown.
        outState.putBoolean(ARG_SHOW_CREATE_NEW_PLAYLIST, mShowCreateNewPlaylist);
    }

    @Override
    public String getSectionName()
    {
        return "Playlists";
    }

    @Override
    protected boolean hasContent()
    {
        return mPlaylistsAdapter.getCount() > 0;
    }

    @Override
    public void sortItems(List<T> items)
    {
        Comparator<T> comparator;

        // A stored 1 selects name order (comparator built with false); a stored 5 hits the
        // default, which writes 0 back and falls back to date order.
        switch (SecurePreferences.getInstance().getInt(mSortKey, SORT_DATE_ADDED))
        {
            case SORT_DATE_ADDED:
                comparator = new PlaylistRegisteredDateAndFavoritePlaylistDateAddedComparator<>(true);
                break;
            case SORT_ASCENDING:
                comparator = new PlaylistNameComparator<>(false);
                break;
            default:
                SecurePreferences.getInstance().putInt(mSortKey, SORT_DATE_ADDED).apply();
                comparator = new PlaylistRegisteredDateAndFavoritePlaylistDateAddedComparator<>(true);
                break;
        }

        // The adapter is emptied here; this method only reorders items in place and adds nothing
        // back to the adapter.
        mPlaylistsAdapter.clear();
        Collections.sort(items, comparator);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void loadBundleData(Bundle bundle)
    {
        super.loadBundleData(bundle);
        mPlaylists = (List<T>) bundle.getSerializable(ARG_LIST);
        mShowCreateNewPlaylist = bundle.getBoolean(ARG_SHOW_CREATE_NEW_PLAYLIST);
    }

    @Override
    protected void loadData()
    {
        // The whole list is already in memory, so the endless scroller is marked finished to stop
        // further page loads.
        mEndlessScroller.setFinished(true);
        setItems(mPlaylists);
        stopLoading();
    }

    @Override
    public void onSortChanged()
    {
        // After the sort setting changes, passes the adapter's current items back to setItems.
        setItems(mPlaylistsAdapter.getAllItems());
    }

    /**
     * Must be called before any context or options action, because those actions dereference the
     * delegate without a null check.
     */
    public void setPlaylistDelegate(OwnAndFavoritePlaylistsFragment.PlaylistDelegate playlistDelegate) {
        mPlaylistDelegate = playlistDelegate;
    }

    public void setPlaylists(List<T> playlists)
    {
        // Replaces the list and redisplays it straight away through loadData, which shows it
        // without a fetch.
        mPlaylists = playlists;
        mPlaylistsAdapter.clear();
        loadData();
    }
}
