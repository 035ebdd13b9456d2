/*
 * Shows one user's favorite playlists on top of a shared list fragment base class. newInstance
 * packs the user id, an optional preloaded list and display flags into the arguments, and
 * loadBundleData reads the user id back. Whether that id matches the logged-in user decides
 * several things: the sort preference key, whether a sort menu is inflated, which sort dialog
 * opens, the placeholder text, and whether loadData reuses in-memory playlists or subscribes to
 * PlaylistModule. The sort dialog reports back through onSortChanged, which hands the adapter's
 * current items to setItems again.
 */
package com.sellenia.wamp.fragment.favorites;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.sellenia.wamp.R;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.factory.DialogFactory;
import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.fragment.AbstractAllOwnAndFavoritesFragment;
import com.sellenia.wamp.interfaces.SortChangedListener;
import com.sellenia.wamp.model.FavoritePlaylist;
import com.sellenia.wamp.module.PlaylistModule;
import com.sellenia.wamp.service.LocalyticsService;

import java.io.Serializable;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FavoritePlaylistsFragment extends AbstractAllOwnAndFavoritesFragment<FavoritePlaylist> implements SortChangedListener
{
    public static final String TAG = FavoritePlaylistsFragment.class.getSimpleName();
    /**
     * onSaveInstanceState reuses this key, so saved state and arguments store the id under the
     * same name.
     */
    private static final String ARG_USER_ID = "user_id";

    private int mUserId;

    /**
     * Gives no preloaded playlists and no create-new-playlist button.
     */
    public static FavoritePlaylistsFragment newInstance(int userId)
    {
        return newInstance(userId, null, false);
    }

    public static FavoritePlaylistsFragment newInstance(int userId, List<FavoritePlaylist> playlists, boolean showCreateNewPlaylistButton)
    {
        FavoritePlaylistsFragment fragment = new FavoritePlaylistsFragment();

        Bundle args = new Bundle();
        args.putBoolean("endless", false);
        // The cast throws ClassCastException if the given List implementation is not Serializable;
        // the null passed by the one-argument factory casts without error.
        args.putSerializable("list", (Serializable) playlists);

        args.putBoolean("scrollable", true);
        args.putBoolean("showCreateNewPlaylist", showCreateNewPlaylistButton);
        args.putInt(ARG_USER_ID, userId);
        // The list layout flag is set on phones and cleared on tablets.
        args.putBoolean("useList", !MiscFactory.getInstance().isTablet());

        fragment.setArguments(args);
        return fragment;
    }

    public static FavoritePlaylistsFragment showInstance(FragmentManager fragmentManager, int userId, int filter, List<FavoritePlaylist> playlists, boolean showCreateNewPlaylistButton, int containerViewId)
    {
        // The tag includes the filter, so each filter keeps its own instance and a second call
        // for the same filter reuses it.
        FavoritePlaylistsFragment fragment = (FavoritePlaylistsFragment) fragmentManager.findFragmentByTag(TAG + filter);
        if(fragment == null)
        {
            // A new instance is added with replace, which removes whatever fragment is in the
            // container; commit only schedules the transaction, so the returned fragment may not
            // be attached yet.
            fragment = FavoritePlaylistsFragment.newInstance(userId, playlists, showCreateNewPlaylistButton);
            fragmentManager.beginTransaction().replace(containerViewId, fragment, TAG + filter).commit();
        }
        else
        {
            // A reused fragment keeps the user id and button flag it was created with; only its
            // playlists change.
            fragment.setPlaylists(playlists);
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Picks which stored sort order applies: one key for the logged-in user's own list,
        // another for anyone else's.
        mSortKey = mUserId == UserSession.getInstance().getLogin().getUserId() ? "sort_own_and_favorite_playlists" :
                   "sort_friends_favorite_playlists";
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // The sort menu is added only when the shown user is not the logged-in one; the superclass
        // menu is created in both cases.
        boolean isLoggedIn = UserSession.getInstance().getLogin().getUserId() == mUserId;
        if(!isLoggedIn)
        {
            inflater.inflate(R.menu.sort_actions, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Set first so the sort event tagged below is recorded under the action bar section.
        LocalyticsService.getInstance().setCurrentSection("Action Bar");

        boolean result = true;
        int itemId = item.getItemId();

        if(itemId == R.id.action_sort)
        {
            LocalyticsService.getInstance().tagEventContextMenuSummary("Sort", "Screen");

            boolean isLoggedIn = UserSession.getInstance().getLogin().getUserId() == mUserId;
            // The own-list dialog gets no key, while another user's list passes mSortKey so the
            // friend-specific order is edited.
            if(isLoggedIn)
            {
                DialogFactory.getInstance().showSortOwnAndFavoritePlaylistsDialog(getActivity().getSupportFragmentManager(), this);
            }
            else
            {
                DialogFactory.getInstance().showSortFavoritePlaylistsDialog(getActivity().getSupportFragmentManager(), this, mSortKey);
            }
        }
        else
        {
            // Any other item goes to the superclass, whose return value reports whether it was
            // handled.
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
        return mUserId == UserSession.getInstance().getLogin().getUserId() ? getString(R.string.no_favorite_playlists) : getString(R.string.no_shared_playlists);
    }

    @Override
    public String getSectionName()
    {
        return "Playlists";
    }

    @Override
    public String getUniqueFragmentId()
    {
        // The id differs per user; for a superclass id "X" and user 42 the result is "X__42",
        // because the format adds one underscore and the value starts with another.
        return String.format("%s_%s", super.getUniqueFragmentId(), "_" + mUserId);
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
        //load own playlists from ram
        if(mUserId == UserSession.getInstance().getLogin().getUserId() && mPlaylists != null)
        {
            setData(mPlaylists);
        }
        else
        {
            // Another user's list, or the own list with nothing in memory, is fetched on an IO
            // thread and delivered to mListObserver on the main thread; the subscription is kept
            // in mSubscription.
            mSubscription = PlaylistModule.getInstance().getFavoritePlaylists(mUserId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(mListObserver);
        }
    }

    @Override
    public void onSortChanged()
    {
        // After the dialog stores a new order, the adapter's current items go back through
        // setItems with no reload from the module.
        setItems(mPlaylistsAdapter.getAllItems());
    }
}
