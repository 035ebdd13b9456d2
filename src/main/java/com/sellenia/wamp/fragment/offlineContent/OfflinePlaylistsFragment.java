/*
 * Shows the playlists stored for offline use in a grid, sorted by a choice saved in
 * SecurePreferences under "sort_offline_playlists". onActivityCreated wires the grid to the
 * adapter. loadData fetches the list from PlaylistModule, sorts it and hands it to setItems, which
 * fills the adapter or shows a placeholder. loadData runs on every resume, after a sort change, a
 * delete, a rename or a confirmed removal, and whenever the shared add-to-playlist helper reports
 * a playlist through addToPlaylistObserver. That observer is registered in onResume and cleared in
 * onPause, so the helper only notifies this fragment while it is resumed.
 */
package com.sellenia.wamp.fragment.offlineContent;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.PlaylistArrayAdapter;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.comparator.PlaylistNameComparator;
import com.sellenia.wamp.comparator.PlaylistOfflineDateAddedComparator;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.factory.DialogFactory;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.factory.PlaylistFactory;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.interfaces.SortChangedListener;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.module.PlaylistModule;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.ContextMenuUtils;
import com.sellenia.wamp.util.PlaceholderUtils;
import com.sellenia.wamp.util.SecurePreferences;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class OfflinePlaylistsFragment extends BaseFragment implements SortChangedListener {

    /**
     * Stored values of "sort_offline_playlists"; only these two map to comparators, and loadData
     * resets any other value to SORT_DATE_ADDED.
     */
    private static final int SORT_DATE_ADDED = 0;
    private static final int SORT_ASCENDING = 1;

    private PlaylistArrayAdapter<Playlist> playlistsAdapter;

    private GridView gridView;
    private ProgressBar progressBar;

    /**
     * Set by initView; setItems does nothing until it is true, since gridView and progressBar are
     * unset before that.
     */
    private boolean isViewInited;

    public static OfflinePlaylistsFragment newInstance() {
        return new OfflinePlaylistsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Built once in onCreate with the playlist grid item layout and reattached to each new
        // grid in initView.
        playlistsAdapter = new PlaylistArrayAdapter<>(getActivity(), R.layout.playlist_grid_item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.grid, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the first visible position with the base fragment so setItems can scroll back to
        // it after the next load.
        putFirstVisiblePosition(gridView.getFirstVisiblePosition());
        // Detaches this fragment's observer from the shared helper, so a paused fragment is not
        // asked to reload.
        PlaylistFactory.getInstance().getAddToPlaylistHelper().setAddToPlaylistObserver(null);
    }

    public String getSectionName() {
        return "Playlists";
    }

    @Override
    public void onResume() {
        super.onResume();
        loadData();
        // Registered after the load starts; from here on, a playlist reported by the
        // add-to-playlist helper triggers another loadData.
        PlaylistFactory.getInstance().getAddToPlaylistHelper().setAddToPlaylistObserver(addToPlaylistObserver);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Playlist playlist = playlistsAdapter.getItem(info.position);
        ContextMenuUtils.createContextMenuForPlaylist(getActivity().getMenuInflater(), menu, playlist, getUniqueGroupId());

        // Rename and delete are made visible only when the session is online and the playlist's
        // profile id matches the logged-in user's id; otherwise their visibility is left as
        // createContextMenuForPlaylist set it.
        if (!UserSession.getInstance().isOffline() && playlist.getProfileId() == UserSession.getInstance().getLogin().getUserId()) {
            menu.findItem(R.id.action_rename).setVisible(true);
            menu.findItem(R.id.action_delete).setVisible(true);
        }

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Android offers a context item to each fragment; returning false for another fragment's
        // group id leaves the item for that fragment.
        if (item.getGroupId() != getUniqueGroupId()) {
            return false;
        }

        LocalyticsService.getInstance().setCurrentSection(getSectionName());

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final Playlist playlist = playlistsAdapter.getItem(info.position);

        boolean consumed;

        if (item.getItemId() == R.id.action_delete) {
            // Any value emitted by the delete dialog reloads the list.
            DialogFactory.getInstance().showDeleteUserPlaylistDialog(getActivity().getSupportFragmentManager(), playlist, new BaseObserver<Void>() {
                @Override
                public void onNext(Void aVoid) {
                    loadData();
                }
            });

            LocalyticsService.getInstance().tagEventContextMenuSummary("Delete", playlist.getUuid(), playlist.getPlaylistName(), "Playlist");

            consumed = true;
        } else if (item.getItemId() == R.id.action_rename) {
            // The emitted playlist is not used; the whole list is reloaded so the new name is
            // sorted into place.
            DialogFactory.getInstance().showRenamePlaylistDialog(getActivity().getSupportFragmentManager(), playlist, new BaseObserver<Playlist>() {
                @Override
                public void onNext(Playlist playlist) {
                    loadData();
                }
            });

            LocalyticsService.getInstance().tagEventContextMenuSummary("Rename", playlist.getUuid(), playlist.getPlaylistName(), "Playlist");

            consumed = true;
        } else if (item.getItemId() == R.id.action_remove_from_offline) {
            // Reloads only when the dialog reports true, so a cancelled removal leaves the grid as
            // it was.
            DialogFactory.getInstance().showRemoveFromOfflineDialog(getActivity().getSupportFragmentManager(), playlist, new BaseObserver<Boolean>() {
                @Override
                public void onNext(Boolean aBoolean) {
                    if (aBoolean) {
                        loadData();
                    }
                }
            });

            LocalyticsService.getInstance().tagEventContextMenuSummary("Remove From Offline", playlist.getUuid(), playlist.getPlaylistName(), "Playlist");

            consumed = true;
        } else {
            // Other actions go to the shared playlist handler, whose result decides whether the
            // item counts as consumed.
            consumed = ContextMenuUtils.handlePlaylistContextItem(item.getItemId(), playlist, getActivity());
        }

        return consumed;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.offline_content_actions, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        LocalyticsService.getInstance().setCurrentSection("Action Bar");

        boolean consumed;

        if (menuItem.getItemId() == R.id.action_sort) {
            LocalyticsService.getInstance().tagEventContextMenuSummary("Sort", "Screen");

            // Passes this fragment as SortChangedListener, so onSortChanged reloads with the
            // stored order.
            DialogFactory.getInstance().showSortOfflinePlaylistsDialog(getActivity().getSupportFragmentManager(), this);
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(menuItem);
        }

        return consumed;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        NavigationFactory.getInstance().showPlaylist(playlistsAdapter.getItem(position), getActivity());
    }

    private void initView() {
        gridView = (GridView) getView().findViewById(R.id.gridView);
        progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);

        progressBar.setVisibility(View.VISIBLE);
        gridView.setVisibility(View.GONE);

        gridView.setAdapter(playlistsAdapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnCreateContextMenuListener(this);

        isViewInited = true;
    }

    private void loadData() {
        Observable<List<Playlist>> observable = PlaylistModule.getInstance().getOfflinePlaylistsObservable();
        // Since map comes after observeOn, only the fetch runs on an io thread; the preference
        // read and sort run on the main thread.
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<List<Playlist>, List<Playlist>>() {
                    @Override
                    public List<Playlist> call(List<Playlist> playlists) {
                        Comparator<Playlist> comparator;
                        // Read on each load, so the dialog's saved choice applies on the next
                        // loadData.
                        int sortBy = SecurePreferences.getInstance().getInt("sort_offline_playlists", SORT_DATE_ADDED);
                        switch (sortBy) {
                            case SORT_DATE_ADDED: {
                                comparator = new PlaylistOfflineDateAddedComparator(true);
                                break;
                            }
                            case SORT_ASCENDING: {
                                comparator = new PlaylistNameComparator<>(false);
                                break;
                            }
                            default: {
                                // Example: a stored value of 2 has no case here, so 0 is written
                                // back and date-added ordering is used from then on.
                                SecurePreferences.getInstance().putInt("sort_offline_playlists", SORT_DATE_ADDED).apply();
                                comparator = new PlaylistOfflineDateAddedComparator(true);
                            }
                        }

                        // A null list skips the sort and reaches setItems, which shows the empty
                        // placeholder.
                        if (playlists != null) {
                            Collections.sort(playlists, comparator);
                        }

                        return playlists;
                    }
                })
                .subscribe(new BaseObserver<List<Playlist>>() {
                    @Override
                    public void onNext(List<Playlist> playlists) {
                        setItems(playlists);
                    }
                });
    }

    private void setItems(List<Playlist> playlists) {
        // Drops a result that arrives before initView or after the fragment has been detached.
        if (isViewInited && isAdded()) {
            progressBar.setVisibility(View.GONE);

            if (playlists == null || playlists.isEmpty()) {
                new PlaceholderUtils.Builder(gridView, mPlaceholderContainer)
                        .setText(R.string.no_offline_playlists)
                        .show();
            } else {
                // Cleared first, so a reload replaces the previous items instead of appending to
                // them.
                playlistsAdapter.clear();
                playlistsAdapter.add(playlists);
                playlistsAdapter.notifyDataSetChanged();
                PlaceholderUtils.hide(gridView, mPlaceholderContainer);
                gridView.setSelection(getFirstVisiblePosition());
            }
        }
    }

    /**
     * Kept as a field so the same instance is registered with the helper in onResume and replaced
     * with null in onPause.
     */
    BaseObserver<Playlist> addToPlaylistObserver = new BaseObserver<Playlist>() {
        @Override
        public void onNext(Playlist playlist) {
            loadData();
        }
    };

    @Override
    public void onSortChanged() {
        loadData();
    }
}
