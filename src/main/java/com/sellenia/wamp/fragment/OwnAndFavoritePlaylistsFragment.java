/*
 * Builds a playlists screen that fetches the user's favorite playlists and own playlists in
 * parallel, merges them, and shows one of three child fragments (all, own or favorites) in its
 * container. Each response stores its list and sets a flag, and the merge runs only once both
 * flags are set, so the first child appears after both fetches succeed. The chosen filter is kept
 * in SecurePreferences under "filter_playlists" and changed from the options menu.
 * PlaylistDelegate, which is handed to each child, and addToPlaylistObserver refresh the lists
 * from RuntimeCache after playlists are created, deleted, favorited or unfavorited. Both
 * subscriptions are cancelled in onDestroy.
 */
package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.sellenia.wamp.R;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.cache.RuntimeCache;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.factory.PlaylistFactory;
import com.sellenia.wamp.fragment.favorites.FavoritePlaylistsFragment;
import com.sellenia.wamp.fragment.myPlaylists.MyPlaylistsFragment;
import com.sellenia.wamp.interfaces.CreateNewPlaylistListener;
import com.sellenia.wamp.model.FavoritePlaylist;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.module.PlaylistModule;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.PlaceholderUtils;
import com.sellenia.wamp.util.SecurePreferences;
import com.sellenia.wamp.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class OwnAndFavoritePlaylistsFragment extends BaseFragment {
    /**
     * The same key is used in the arguments and in the saved state, so loadBundleData can read
     * either one.
     */
    private static final String ARG_SHOW_CREATE_NEW_PLAYLIST = "show_create_new_playlist";
    /**
     * These values are stored under "filter_playlists" and mapped to the three menu items and the
     * three child fragments.
     */
    private static final int FILTER_ALL = 0;
    private static final int FILTER_OWN = 1;
    private static final int FILTER_FAVORITES = 2;

    private boolean mShowCreateNewPlaylist;
    /**
     * A single delegate is shared by whichever child fragment is shown, so its observers always
     * update this fragment's lists.
     */
    private PlaylistDelegate mPlaylistDelegate = new PlaylistDelegate();

    /**
     * Own playlists first, followed by favorites whose uuid matches no own playlist; rebuilt on
     * each merge.
     */
    private List<Playlist> mAllPlaylists;
    private List<Playlist> mOwnPlaylists;
    private List<FavoritePlaylist> mFavoritePlaylists;

    /**
     * These flags tell "not received yet" apart from a received null list; the merge waits until
     * both are true.
     */
    private boolean mIsOwnPlaylistsSet;
    private boolean mIsFavoritePlaylistsSet;

    private FrameLayout mContainer;
    private ProgressBar mProgressBar;

    /**
     * The handles are kept so that onDestroy can cancel requests that are still running.
     */
    private Subscription mFavoritePlaylistsSubscription;
    private Subscription mOwnPlaylistsSubscription;

    public OwnAndFavoritePlaylistsFragment() {
        isStateFul = true;
    }

    public static OwnAndFavoritePlaylistsFragment newInstance(boolean showCreateNewPlaylist) {
        OwnAndFavoritePlaylistsFragment fragment = new OwnAndFavoritePlaylistsFragment();

        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_CREATE_NEW_PLAYLIST, showCreateNewPlaylist);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_own_and_favorite_playlists, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A non-null fragmentInstanceState takes priority over the system's saved state, and the
        // arguments are used only when neither exists.
        if (fragmentInstanceState != null) {
            savedInstanceState = fragmentInstanceState;
        }

        if (savedInstanceState != null) {
            loadBundleData(savedInstanceState);
        } else {
            loadBundleData(getArguments());
        }

        // initView must run before startLoading, because startLoading touches the views that
        // initView looks up.
        initView();
        startLoading();
        loadData();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The add-to-playlist observer is registered only while the fragment is resumed and
        // cleared again in onPause, so no add events reach it while it is paused.
        PlaylistFactory.getInstance().getAddToPlaylistHelper().setAddToPlaylistObserver(addToPlaylistObserver);
    }

    @Override
    public void onPause() {
        super.onPause();

        PlaylistFactory.getInstance().getAddToPlaylistHelper().setAddToPlaylistObserver(null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.own_and_favorite_playlists_actions, menu);

        // Defaults to FILTER_ALL. A stored value that is no FILTER_* value leaves no item checked.
        int filter = SecurePreferences.getInstance().getInt("filter_playlists", FILTER_ALL);
        if (filter == FILTER_ALL) {
            menu.findItem(R.id.action_filter_all).setChecked(true);
        } else if (filter == FILTER_OWN) {
            menu.findItem(R.id.action_filter_own).setChecked(true);
        } else if (filter == FILTER_FAVORITES) {
            menu.findItem(R.id.action_filter_favorites).setChecked(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Checking the tapped item gives the menu its single-choice look.
        item.setChecked(true);
        String section;

        LocalyticsService.getInstance().setCurrentSection("Action Bar");

        int itemId = item.getItemId();
        // Each filter branch does three things in this order: it saves the choice, swaps the child
        // fragment, and names the section for the analytics event below.
        if (itemId == R.id.action_filter_all) {
            SecurePreferences.getInstance().putInt("filter_playlists", FILTER_ALL).apply();
            setContent(FILTER_ALL);
            section = "Filter All";
        } else if (itemId == R.id.action_filter_own) {
            SecurePreferences.getInstance().putInt("filter_playlists", FILTER_OWN).apply();
            setContent(FILTER_OWN);
            section = "Filter Own";
        } else if (itemId == R.id.action_filter_favorites) {
            SecurePreferences.getInstance().putInt("filter_playlists", FILTER_FAVORITES).apply();
            setContent(FILTER_FAVORITES);
            section = "Filter Favorites";
        } else {
            // Items this menu does not know go to the superclass and are not tagged.
            return super.onOptionsItemSelected(item);
        }

        LocalyticsService.getInstance().tagEventContextMenuSummary(section, "Screen");

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the flag is saved here; the playlist lists are not, and onActivityCreated fetches
        // them again.
        outState.putBoolean(ARG_SHOW_CREATE_NEW_PLAYLIST, mShowCreateNewPlaylist);
    }

    /**
     * Builds the merged list, treating a null list as empty. For example, own [A, B] and favorites
     * [B, C] give [A, B, C], where B is the own instance; each favorite is compared against every
     * own uuid.
     */
    private void combineOwnAndFavoritePlaylists() {
        if (mIsOwnPlaylistsSet && mIsFavoritePlaylistsSet) {
            mAllPlaylists = new ArrayList<>();

            if (mOwnPlaylists != null) {
                mAllPlaylists.addAll(mOwnPlaylists);
            }

            if (mFavoritePlaylists != null) {
                for (FavoritePlaylist favoritePlaylist : mFavoritePlaylists) {
                    boolean add = true;

                    if (mOwnPlaylists != null) {
                        for (Playlist myPlaylist : mOwnPlaylists) {
                            if (favoritePlaylist.getUuid().equals(myPlaylist.getUuid())) {
                                add = false;
                                break;
                            }
                        }
                    }

                    if (add) {
                        mAllPlaylists.add(favoritePlaylist);
                    }
                }
            }

            // After a merge, the child fragment for the saved filter is shown again, so it gets
            // the fresh lists.
            int filter = SecurePreferences.getInstance().getInt("filter_playlists", FILTER_ALL);
            setContent(filter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Only subscriptions that are still active are cancelled.
        if (mFavoritePlaylistsSubscription != null && !mFavoritePlaylistsSubscription.isUnsubscribed()) {
            mFavoritePlaylistsSubscription.unsubscribe();
        }

        if (mOwnPlaylistsSubscription != null && !mOwnPlaylistsSubscription.isUnsubscribed()) {
            mOwnPlaylistsSubscription.unsubscribe();
        }
    }

    private void initView() {
        mContainer = (FrameLayout) getView().findViewById(R.id.container);

        mProgressBar = (ProgressBar) getView().findViewById(R.id.progressBar);
    }

    /**
     * After something is added to a playlist, the own list is re-read from RuntimeCache and merged
     * again, and the favorites stay as they were.
     */
    BaseObserver<Playlist> addToPlaylistObserver = new BaseObserver<Playlist>() {
        @Override
        public void onNext(Playlist playlist) {
            setOwnPlaylistsData(RuntimeCache.getInstance().getUserPlaylists());
        }
    };


    private void loadBundleData(Bundle bundle) {
        if (bundle != null) {
            mShowCreateNewPlaylist = bundle.getBoolean(ARG_SHOW_CREATE_NEW_PLAYLIST);
        }
    }

    /**
     * Both requests run on the io scheduler and deliver on the main thread, so the setters, the
     * merge and the view updates all run on the UI thread. The favorites request needs the
     * logged-in user's id. A failing request never sets its flag, and it shows the error
     * placeholder instead.
     */
    private void loadData() {
        mFavoritePlaylistsSubscription = PlaylistModule.getInstance()
                .getFavoritePlaylists(UserSession.getInstance().getLogin().getUserId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<List<FavoritePlaylist>>() {
                    @Override
                    public void onNext(List<FavoritePlaylist> favoritePlaylists) {
                        setFavoritePlaylistsData(favoritePlaylists);
                    }

                    @Override
                    public void onError(RestError e) {
                        super.onError(e);
                        setError();
                    }
                });

        mOwnPlaylistsSubscription = PlaylistModule.getInstance()
                .getOwnPlaylists()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<List<Playlist>>() {
                    @Override
                    public void onNext(List<Playlist> playlists) {
                        setOwnPlaylistsData(playlists);
                    }

                    @Override
                    public void onError(RestError e) {
                        super.onError(e);
                        setError();
                    }
                });
    }

    /**
     * The isAdded guard skips fragment transactions when a response arrives after the fragment was
     * detached. An unknown filter value shows no child but still hides the progress bar.
     */
    private void setContent(int filter) {
        if (isAdded()) {
            AbstractAllOwnAndFavoritesFragment fragment = null;

            if (filter == FILTER_ALL) {
                // Each showInstance call places the child in R.id.container and returns it, so the
                // shared delegate can be attached.
                fragment = AllPlaylistsFragment.showInstance(getFragmentManager(), filter, mAllPlaylists, mShowCreateNewPlaylist, R.id.container);
            } else if (filter == FILTER_OWN) {
                fragment = MyPlaylistsFragment.showInstance(getFragmentManager(), filter, mOwnPlaylists, mShowCreateNewPlaylist, R.id.container);
            } else if (filter == FILTER_FAVORITES) {
                fragment = FavoritePlaylistsFragment.showInstance(getFragmentManager(), UserSession.getInstance().getLogin().getUserId(), filter, mFavoritePlaylists, mShowCreateNewPlaylist, R.id.container);
            }

            if (fragment != null) {
                fragment.setPlaylistDelegate(mPlaylistDelegate);
            }

            stopLoading();
        }
    }

    private void setError() {
        // Covers the container with a network-error placeholder and hides the spinner, because the
        // loading state would otherwise stay on screen.
        new PlaceholderUtils.Builder(mContainer, mPlaceholderContainer)
                .setText(R.string.network_error)
                .setIcon('i')
                .show();

        mProgressBar.setVisibility(View.GONE);
    }

    private void setFavoritePlaylistsData(List<FavoritePlaylist> favoritePlaylists) {
        mFavoritePlaylists = favoritePlaylists;
        mIsFavoritePlaylistsSet = true;

        combineOwnAndFavoritePlaylists();
    }

    private void setOwnPlaylistsData(List<Playlist> playlists) {
        mOwnPlaylists = playlists;
        mIsOwnPlaylistsSet = true;

        combineOwnAndFavoritePlaylists();
    }

    /**
     * Hides the content container and shows the progress bar; stopLoading, which setContent calls,
     * undoes this.
     */
    public void startLoading() {
        mContainer.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.VISIBLE);
    }

    public void stopLoading() {
        mContainer.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Receives results from child fragments and from playlist actions, and feeds fresh data from
     * RuntimeCache back into the merge.
     */
    public class PlaylistDelegate implements CreateNewPlaylistListener {
        BaseObserver<Playlist> ownPlaylistsObserver = new BaseObserver<Playlist>() {
            @Override
            public void onNext(Playlist playlist) {
                setOwnPlaylistsData(RuntimeCache.getInstance().getUserPlaylists());
            }
        };
        BaseObserver<Void> playlistDeletedObserver = new BaseObserver<Void>() {
            @Override
            public void onNext(Void aVoid) {
                // A deleted playlist may appear in both lists, so both are re-read directly. The
                // flags are left unchanged, so the merge rebuilds only if both fetches already
                // completed.
                mOwnPlaylists = RuntimeCache.getInstance().getUserPlaylists();
                mFavoritePlaylists = RuntimeCache.getInstance().getFavoritePlaylists();
                combineOwnAndFavoritePlaylists();
            }
        };
        BaseObserver<Void> playlistAddedToFavoritesObserver = new BaseObserver<Void>() {
            @Override
            public void onNext(Void aVoid) {
                setFavoritePlaylistsData(RuntimeCache.getInstance().getFavoritePlaylists());

                ToastUtils.show(R.string.added_to_favorites, Toast.LENGTH_SHORT);
            }

            @Override
            public void onError(RestError e) {
                super.onError(e);

                // Toasts are shown only for errors that are not reported as handled, with a
                // separate message for network failures.
                if (!e.isHandled()) {
                    if (e.isNetworkError()) {
                        ToastUtils.showNetworkError();
                    } else {
                        ToastUtils.show(R.string.could_not_add_to_favorites, Toast.LENGTH_SHORT);
                    }
                }
            }
        };
        BaseObserver<Boolean> playlistRemovedFromFavoritesObserver = new BaseObserver<Boolean>() {
            @Override
            public void onNext(Boolean result) {
                // A false result leaves the lists untouched.
                if (result) {
                    setFavoritePlaylistsData(RuntimeCache.getInstance().getFavoritePlaylists());
                }
            }
        };

        @Override
        public void onNewPlaylistCreated(Playlist playlist) {
            // A null playlist means nothing was created, so no refresh happens.
            if (playlist != null) {
                setOwnPlaylistsData(RuntimeCache.getInstance().getUserPlaylists());
            }
        }

        @Override
        public void onNewPlaylistCanceled() {
        }
    }
}
