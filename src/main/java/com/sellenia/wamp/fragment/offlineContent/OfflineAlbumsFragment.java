/*
 * Shows the albums stored for offline use in a grid, sorted by a choice saved in SecurePreferences
 * under "sort_offline_albums". onActivityCreated wires the grid to the adapter. Every resume, sort
 * change or confirmed removal then calls loadData, which fetches the list from AlbumModule, sorts
 * it and hands it to setItems to fill the adapter or show a placeholder. The scroll position is
 * handed to the base fragment on pause and restored after each fill. Menu actions are routed
 * through DialogFactory, NavigationFactory and ContextMenuUtils, with events tagged in
 * LocalyticsService.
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
import com.sellenia.wamp.adapter.AlbumArrayAdapter;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.comparator.AlbumArtistComparator;
import com.sellenia.wamp.comparator.AlbumOfflineDateAddedComparator;
import com.sellenia.wamp.comparator.AlbumReleaseDateComparator;
import com.sellenia.wamp.comparator.AlbumTitleComparator;
import com.sellenia.wamp.factory.DialogFactory;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.interfaces.SortChangedListener;
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.module.AlbumModule;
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

public class OfflineAlbumsFragment extends BaseFragment implements SortChangedListener {

    /**
     * Stored values of the "sort_offline_albums" preference; loadData maps each to a comparator,
     * and any other stored value is reset to SORT_DATE_ADDED.
     */
    private static final int SORT_DATE_ADDED = 0;
    private static final int SORT_ASCENDING = 1;
    private static final int SORT_ARTIST = 2;
    private static final int SORT_RELEASE_DATE = 3;

    /**
     * Created once in onCreate, so it outlives view recreation and is reattached to each new grid
     * in initView.
     */
    private AlbumArrayAdapter<Album> albumsAdapter;

    private GridView gridView;
    private ProgressBar progressBar;

    /**
     * Set by initView; setItems ignores results until it is true, because gridView and progressBar
     * are unset before then.
     */
    private boolean isViewInited;

    public static OfflineAlbumsFragment newInstance() {
        return new OfflineAlbumsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu to be called, which adds the sort action.
        setHasOptionsMenu(true);

        albumsAdapter = new AlbumArrayAdapter<>(getActivity());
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

        // Hands the first visible grid position to the base fragment; setItems scrolls to the
        // value from getFirstVisiblePosition after the next reload.
        putFirstVisiblePosition(gridView.getFirstVisiblePosition());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, so albums added or removed elsewhere appear when the user
        // returns.
        loadData();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // The position from the menu info indexes the adapter, so the menu is built for the
        // long-pressed album.
        Album album = albumsAdapter.getItem(info.position);
        ContextMenuUtils.createContextMenuForAlbum(getActivity().getMenuInflater(), menu, album, getUniqueGroupId());

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Android offers a context item to each fragment in turn; returning false for another
        // fragment's group id leaves the item for that fragment.
        if (item.getGroupId() != getUniqueGroupId()) {
            return false;
        }

        LocalyticsService.getInstance().setCurrentSection(getSectionName());

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final Album album = albumsAdapter.getItem(info.position);

        boolean consumed;

        if (item.getItemId() == R.id.action_remove_from_offline) {
            // The list is reloaded only when the dialog reports true, so a cancelled dialog leaves
            // the grid unchanged.
            DialogFactory.getInstance().showRemoveFromOfflineDialog(getActivity().getSupportFragmentManager(), album, new BaseObserver<Boolean>() {
                @Override
                public void onNext(Boolean aBoolean) {
                    if (aBoolean) {
                        loadData();
                    }
                }
            });

            LocalyticsService.getInstance().tagEventContextMenuSummary("Remove From Offline", album.getAlbumId(), album.getTitle(), "Album");

            consumed = true;
        } else {
            consumed = ContextMenuUtils.handleAlbumContextItem(item.getItemId(), album, getActivity());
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

            // This fragment is passed as the SortChangedListener, so onSortChanged reloads with
            // the newly stored order.
            DialogFactory.getInstance().showSortOfflineAlbumsDialog(getActivity().getSupportFragmentManager(), this);
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(menuItem);
        }

        return consumed;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        NavigationFactory.getInstance().showAlbum(albumsAdapter.getItem(position), getActivity());
    }

    private String getSectionName() {
        return "Albums";
    }

    private void initView() {
        gridView = (GridView) getView().findViewById(R.id.gridView);
        progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);

        progressBar.setVisibility(View.VISIBLE);
        // The grid stays hidden behind the progress bar until data arrives.
        gridView.setVisibility(View.GONE);

        gridView.setAdapter(albumsAdapter);
        gridView.setOnItemClickListener(this);
        gridView.setOnCreateContextMenuListener(this);

        isViewInited = true;
    }

    private void loadData() {
        Observable<List<Album>> observable = AlbumModule.getInstance().getOfflineAlbumsObservable();
        // Because map comes after observeOn, only the fetch runs on an io thread; the preference
        // read and the sort below run on the main thread.
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<List<Album>, List<Album>>() {
                    @Override
                    public List<Album> call(List<Album> albums) {
                        Comparator<Album> comparator;
                        // Read on every load, so a choice saved by the sort dialog takes effect on
                        // the next loadData.
                        int sortBy = SecurePreferences.getInstance().getInt("sort_offline_albums", SORT_DATE_ADDED);
                        switch (sortBy) {
                            case SORT_DATE_ADDED: {
                                comparator = new AlbumOfflineDateAddedComparator(true);
                                break;
                            }
                            case SORT_ASCENDING: {
                                comparator = new AlbumTitleComparator<>(false);
                                break;
                            }
                            case SORT_ARTIST: {
                                comparator = new AlbumArtistComparator<>(false);
                                break;
                            }
                            case SORT_RELEASE_DATE: {
                                comparator = new AlbumReleaseDateComparator<>(true);
                                break;
                            }
                            default: {
                                // Example: a stored value of 7 matches no case, so 0 is written
                                // back and the date-added comparator is used, which keeps later
                                // loads on a known case.
                                SecurePreferences.getInstance().putInt("sort_offline_albums", SORT_DATE_ADDED).apply();
                                comparator = new AlbumOfflineDateAddedComparator(true);
                            }
                        }

                        // A null list is passed on unsorted, and setItems shows the empty
                        // placeholder for it.
                        if (albums != null) {
                            Collections.sort(albums, comparator);
                        }

                        return albums;
                    }
                })
                .subscribe(new BaseObserver<List<Album>>() {
                    @Override
                    public void onNext(List<Album> albums) {
                        setItems(albums);
                    }
                });
    }

    private void setItems(List<Album> albums) {
        // A result that arrives before initView or after the fragment is detached is dropped.
        if (isViewInited && isAdded()) {
            progressBar.setVisibility(View.GONE);

            if (albums == null || albums.isEmpty()) {
                new PlaceholderUtils.Builder(gridView, mPlaceholderContainer)
                        .setText(R.string.no_offline_albums)
                        .show();
            } else {
                // The old items are cleared first, so a reload replaces the list rather than
                // appending to it.
                albumsAdapter.clear();
                albumsAdapter.add(albums);
                albumsAdapter.notifyDataSetChanged();
                PlaceholderUtils.hide(gridView, mPlaceholderContainer);
                gridView.setSelection(getFirstVisiblePosition());
            }
        }
    }

    @Override
    public void onSortChanged() {
        loadData();
    }
}
