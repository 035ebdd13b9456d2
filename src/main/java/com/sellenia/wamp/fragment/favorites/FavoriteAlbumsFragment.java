/*
 * Lists the favorite albums of one user, either the signed-in user or another, and lets them be
 * sorted, removed or acted on from a context menu. The user id travels in the fragment arguments
 * and is saved with the instance state; it selects which albums loadData fetches, which
 * placeholder text is shown, and which preference key holds the sort order, so the user's own list
 * and a friend's list keep separate orders. Loaded albums are ordered by sortItems using the value
 * stored under that key, and a change made in the sort dialog comes back through onSortChanged,
 * which sorts the current items again.
 */
package com.sellenia.wamp.fragment.favorites;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AdapterView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.cache.RuntimeCache;
import com.sellenia.wamp.comparator.AlbumArtistComparator;
import com.sellenia.wamp.comparator.AlbumReleaseDateComparator;
import com.sellenia.wamp.comparator.AlbumTitleComparator;
import com.sellenia.wamp.comparator.FavoriteAlbumDateAddedComparator;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.factory.DialogFactory;
import com.sellenia.wamp.fragment.AlbumsFragment;
import com.sellenia.wamp.interfaces.SortChangedListener;
import com.sellenia.wamp.model.FavoriteAlbum;
import com.sellenia.wamp.module.AlbumModule;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.ContextMenuUtils;
import com.sellenia.wamp.util.SecurePreferences;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FavoriteAlbumsFragment extends AlbumsFragment<FavoriteAlbum> implements SortChangedListener {

    /**
     * The same key is used in the arguments and in the saved state.
     */
    private static final String ARG_USER_ID = "userId";

    /**
     * Sort codes stored in SecurePreferences under mSortKey; sortItems maps each to a comparator.
     */
    private static final int SORT_DATE_ADDED = 0;
    private static final int SORT_ASCENDING = 1;
    private static final int SORT_ARTIST = 2;
    private static final int SORT_RELEASE_DATE = 3;

    private int mUserId;
    private String mSortKey;

    public static FavoriteAlbumsFragment newInstance(int userId) {

        FavoriteAlbumsFragment fragment = new FavoriteAlbumsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_USER_ID, userId);
        // Turns off endless loading and turns on scrolling; both flags also feed
        // getUniqueFragmentId.
        args.putBoolean("endless", false);
        args.putBoolean("scrollable", true);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Compares against the signed-in user so that own and friends' favorites keep their sort
        // orders under different keys.
        mSortKey = (mUserId == UserSession.getInstance().getLogin().getUserId())
                ? "sort_favorite_albums"
                : "sort_friends_favorite_albums";
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean ret;

        // Returns false for items of another group, leaving them to the other handlers that
        // receive the same context menu selection.
        if (item.getGroupId() != getUniqueGroupId()) {
            ret = false;
        } else {
            LocalyticsService.getInstance().setCurrentSection(getSectionName());

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            final FavoriteAlbum favoriteAlbum = mAlbumsAdapter.getItem(info.position);

            if (item.getItemId() == R.id.action_remove_from_favorites) {
                DialogFactory.getInstance().showRemoveFromFavoritesDialog(getActivity().getSupportFragmentManager(), favoriteAlbum, new BaseObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean result) {
                        // After a confirmed removal the adapter is emptied and refilled from
                        // RuntimeCache's favorite albums.
                        if (result) {
                            mAlbumsAdapter.clear();
                            setData(RuntimeCache.getInstance().getFavoriteAlbums());
                        }
                    }
                });

                // Tagged as soon as the dialog is shown, whatever the user then answers.
                LocalyticsService.getInstance().tagEventContextMenuSummary("Remove From Favorites", favoriteAlbum.getAlbumId(), favoriteAlbum.getTitle(), "Album");

                ret = true;
            } else {
                // Every other action goes to the shared album handler, whose result is returned as
                // is.
                ret = ContextMenuUtils.handleAlbumContextItem(item.getItemId(), favoriteAlbum, getActivity());
            }
        }
        return ret;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.sort_actions, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        LocalyticsService.getInstance().setCurrentSection("Action Bar");

        if (item.getItemId() == R.id.action_sort) {
            LocalyticsService.getInstance().tagEventContextMenuSummary("Sort", "Screen");

            // The dialog is given this fragment as its SortChangedListener and the key that holds
            // the chosen order.
            DialogFactory.getInstance().showSortFavoriteAlbumsDialog(getActivity().getSupportFragmentManager(), this, mSortKey);
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved under the same key as the argument, so loadBundleData finds the id in a bundle of
        // either kind.
        outState.putInt(ARG_USER_ID, mUserId);
    }

    @Override
    public String getPlaceholderText() {
        return (mUserId == UserSession.getInstance().getLogin().getUserId()) ? getString(R.string.no_favorite_albums) : getString(R.string.no_shared_albums);
    }

    @Override
    public String getSectionName() {
        return "Albums";
    }

    @Override
    public String getUniqueFragmentId() {
        // With a base id of "base", user 42 and the flags set by newInstance, this gives
        // "base__42_false_true".
        return String.format("%s_%s", super.getUniqueFragmentId(), "_" + mUserId + "_" + mEndless + "_" + mScrollable);
    }

    @Override
    protected void loadBundleData(Bundle bundle) {
        super.loadBundleData(bundle);
        mUserId = bundle.getInt(ARG_USER_ID);
    }

    @Override
    protected void loadData() {
        // Fetched on the io scheduler and delivered on the main thread to mListObserver; the
        // subscription is kept in mSubscription.
        mSubscription = AlbumModule.getInstance().getFavoriteAlbums(mUserId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mListObserver);
    }

    @Override
    public void sortItems(List<FavoriteAlbum> items) {
        Comparator<FavoriteAlbum> comparator = null;

        // Reads the stored order, using date added when nothing is stored.
        switch (SecurePreferences.getInstance().getInt(mSortKey, SORT_DATE_ADDED)) {
            case SORT_DATE_ADDED:
                comparator = new FavoriteAlbumDateAddedComparator(true);
                break;
            case SORT_ASCENDING:
                comparator = new AlbumTitleComparator<>(false);
                break;
            case SORT_ARTIST:
                comparator = new AlbumArtistComparator<>(false);
                break;
            case SORT_RELEASE_DATE:
                comparator = new AlbumReleaseDateComparator<>(true);
                break;
            default:
                // Unknown stored sort order: reset it to date added
                SecurePreferences.getInstance().putInt(mSortKey, SORT_DATE_ADDED).apply();
                comparator = new FavoriteAlbumDateAddedComparator(true);
                break;
        }

        // Sorts in place and leaves the adapter empty, so the caller is the one that fills it with
        // the sorted items.
        mAlbumsAdapter.clear();
        Collections.sort(items, comparator);
    }

    @Override
    public void onSortChanged() {
        // Sorts the adapter's current items again with the newly stored order, without fetching
        // them.
        setItems(mAlbumsAdapter.getAllItems());
    }
}
