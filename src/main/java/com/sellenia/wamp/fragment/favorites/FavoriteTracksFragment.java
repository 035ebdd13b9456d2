/*
 * Lists a user's favorite tracks with a sort menu and a per-track context menu. newInstance stores
 * the user id, loadBundleData restores it, and loadData always subscribes to TrackModule, with
 * results going to mListObserver. onCreate picks a sort key for own or others' favorites.
 * sortItems reads the chosen order from SecurePreferences under that key, and onSortChanged
 * reapplies the adapter's items after the sort dialog. The context menu either opens a removal
 * dialog that refills the list from RuntimeCache on success, or passes the action to
 * ContextMenuUtils.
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
import com.sellenia.wamp.comparator.FavoriteTrackDateAddedComparator;
import com.sellenia.wamp.comparator.TrackAlbumComparator;
import com.sellenia.wamp.comparator.TrackArtistComparator;
import com.sellenia.wamp.comparator.TrackTitleComparator;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.enums.PlayContext;
import com.sellenia.wamp.factory.DialogFactory;
import com.sellenia.wamp.fragment.TracksFragment;
import com.sellenia.wamp.interfaces.SortChangedListener;
import com.sellenia.wamp.model.FavoriteTrack;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.module.TrackModule;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.ContextMenuUtils;
import com.sellenia.wamp.util.SecurePreferences;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FavoriteTracksFragment extends TracksFragment<FavoriteTrack> implements SortChangedListener
{
    public static final String TAG = FavoriteTracksFragment.class.getSimpleName();
    private static final String ARG_USER_ID = "userId";
    /**
     * Codes stored under mSortKey; sortItems resets any other stored value to date added.
     */
    private static final int SORT_DATE_ADDED = 0;
    private static final int SORT_ASCENDING = 1;
    private static final int SORT_ALBUM = 2;
    private static final int SORT_ARTIST = 3;

    private int mUserId;
    private String mSortKey;

    public static FavoriteTracksFragment newInstance(int userId)
    {
        FavoriteTracksFragment fragment = new FavoriteTracksFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_USER_ID, userId);
        args.putBoolean("endless", false);
        args.putBoolean("scrollable", true);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Context menu selections are offered to each fragment in turn; returning false for
        // another group's item lets the fragment that built that menu handle it.
        if(item.getGroupId() != getUniqueGroupId())
        {
            return false;
        }

        LocalyticsService.getInstance().setCurrentSection(getSectionName());

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        final Track track = mTracksAdapter.getItem(info.position);
        int itemId = item.getItemId();
        boolean result = true;

        if(itemId == R.id.action_remove_from_favorites)
        {
            DialogFactory.getInstance().showRemoveFromFavoritesDialog(getActivity().getSupportFragmentManager(), track, new BaseObserver<Boolean>()
            {
                @Override
                public void onNext(Boolean result)
                {
                    // Only a true result refills the list; false leaves the rows as they are.
                    if(result)
                    {
                        // refill the list from the cached favorite tracks
                        mTracksAdapter.clear();
                        setData(RuntimeCache.getInstance().getFavoriteTracks());
                    }
                }
            });

            // Tagged as soon as the dialog is shown, before the user answers, so it counts removal
            // requests rather than completed removals.
            LocalyticsService.getInstance().tagEventContextMenuSummary("Remove From Favorites", track.getTrackId(), track.getTitle(), "Track");
        }
        else
        {
            // This class returns null for both play context and play context id, so
            // ContextMenuUtils receives nulls here.
            result = ContextMenuUtils.handleTrackContextItem(itemId, track, getActivity(), getPlayContext(), getPlayContextId());
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Without this Android never calls onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);

        // Keeps the own and friends' track orders in separate preferences.
        mSortKey = mUserId == UserSession.getInstance().getLogin().getUserId() ? "sort_favorite_tracks" :
                "sort_friends_favorite_tracks";
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Unlike the playlists screen, the sort menu is always shown, and the superclass menu
        // method is not called.
        inflater.inflate(R.menu.sort_actions, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        LocalyticsService.getInstance().setCurrentSection("Action Bar");

        boolean result = true;
        int itemId = item.getItemId();

        if(itemId == R.id.action_sort)
        {
            LocalyticsService.getInstance().tagEventContextMenuSummary("Sort", "Screen");

            // Passing this as the listener makes the dialog call onSortChanged once the order
            // under mSortKey changes.
            DialogFactory.getInstance().showSortFavoriteTracksDialog(getActivity().getSupportFragmentManager(), this, mSortKey);
        }
        else
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_USER_ID, mUserId);
    }

    @Override
    public String getPlaceholderText()
    {
        return mUserId == UserSession.getInstance().getLogin().getUserId() ? getString(R.string.no_favorite_tracks) : getString(R.string.no_shared_tracks);
    }

    @Override
    public PlayContext getPlayContext()
    {
        return null;
    }

    @Override
    public String getPlayContextId()
    {
        return null;
    }

    @Override
    public String getSectionName()
    {
        return "Tracks";
    }

    @Override
    public String getUniqueFragmentId()
    {
        // For a superclass id "X", user 7, mEndless false and mScrollable true, the result is
        // "X__7_false_true".
        return String.format("%s_%s", super.getUniqueFragmentId(), "_" + mUserId + "_" + mEndless + "_" + mScrollable);
    }

    @Override
    protected void loadBundleData(Bundle arguments)
    {
        super.loadBundleData(arguments);

        mUserId = arguments.getInt(ARG_USER_ID);
    }

    @Override
    protected void loadData()
    {
        // There is no in-memory path here; each load fetches from TrackModule on an IO thread and
        // delivers on the main thread.
        mSubscription = TrackModule.getInstance().getFavoriteTracks(mUserId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mListObserver);
    }

    @Override
    public void sortItems(List<FavoriteTrack> items)
    {
        final Comparator<FavoriteTrack> comparator;
        // A missing preference defaults to date added; a stored 2, for example, selects the album
        // comparator.
        switch(SecurePreferences.getInstance().getInt(mSortKey, SORT_DATE_ADDED))
        {
            case SORT_DATE_ADDED:
                comparator = new FavoriteTrackDateAddedComparator(true);
                break;

            case SORT_ASCENDING:
                comparator = new TrackTitleComparator<>(false);
                break;

            case SORT_ALBUM:
                comparator = new TrackAlbumComparator<>(false);
                break;

            case SORT_ARTIST:
                comparator = new TrackArtistComparator<>(false);
                break;

            default:
                // An out-of-range value such as 7 is overwritten with 0, so later calls take the
                // date-added case directly.
                SecurePreferences.getInstance().putInt(mSortKey, SORT_DATE_ADDED).apply();
                comparator = new FavoriteTrackDateAddedComparator(true);
                break;
        }

        // The adapter is emptied, then the given list is sorted in place; nothing is returned, so
        // the caller keeps using the same list object.
        mTracksAdapter.clear();
        Collections.sort(items, comparator);
    }

    @Override
    public void onSortChanged()
    {
        // Hands the adapter's current items back to setItems so they are shown in the newly chosen
        // order.
        setItems(mTracksAdapter.getAllItems());
    }
}
