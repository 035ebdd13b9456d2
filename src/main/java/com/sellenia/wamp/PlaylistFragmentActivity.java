/*
 * Shows one playlist, either restored from saved state or loaded by uuid through an RxJava
 * request, and builds a tabbed ViewPager of playlist fragments once the data is in. On tablets a
 * standalone PlaylistPlaylistFragment sits beside the pager and uses a tablet adapter; phones use
 * the default layout, where the pager alone holds the fragments. setContent builds the pager only
 * once, guarded by isContentSet. It is called both when data arrives and from onResume, because a
 * load that finishes while the activity is paused is skipped. The options menu is driven by
 * mPlaylist, by ownership and by favorite and offline state, and each action hands off to a
 * factory or dialog. Those actions then post SetFavoriteEvent or SetOfflineEvent and invalidate
 * the menu so the visible items follow the new state.
 */
package com.sellenia.wamp;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.sellenia.wamp.adapter.AbstractPlaylistViewPagerAdapter;
import com.sellenia.wamp.adapter.PlaylistViewPagerAdapter;
import com.sellenia.wamp.adapter.PlaylistViewPagerAdapterTablet;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.core.EventBusImpl;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.event.SetFavoriteEvent;
import com.sellenia.wamp.event.SetOfflineEvent;
import com.sellenia.wamp.factory.DialogFactory;
import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.factory.MusicFactory;
import com.sellenia.wamp.factory.PlaylistFactory;
import com.sellenia.wamp.fragment.playlist.PlaylistPlaylistFragment;
import com.sellenia.wamp.fragment.playlist.PlaylistTracksFragment;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.PlaceholderUtils;
import com.sellenia.wamp.util.ToastUtils;
import com.sellenia.wamp.view.SlidingTabLayout;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

public class PlaylistFragmentActivity extends BaseFragmentActivity {
    private PlaylistPlaylistFragment mainContent;
    private String uuid;
    private Playlist mPlaylist;
    private boolean isOwnPlaylist;
    private boolean isTablet;
    private Subscription mSubscription;
    private ProgressBar progressBar;
    private ViewPager viewPager;
    private View spacer;
    private SlidingTabLayout slidingTabLayout;
    private AbstractPlaylistViewPagerAdapter adapter;
    /**
     * Becomes true once the pager has been built, so later setContent calls do nothing; a reload
     * such as the one from addToPlaylistObserver only replaces mPlaylist and leaves the pager as
     * it was.
     */
    private boolean isContentSet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The restore path skips tagging the analytics screen, so a recreation is not counted as a
        // new visit, and it may skip the network load entirely.
        if (savedInstanceState != null) {
            uuid = savedInstanceState.getString("playlist_uuid");
            mPlaylist = Playlist.fromBundle(savedInstanceState);
        } else {
            // Get uuid from extras
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                uuid = extras.getString("playlist_uuid");
            }
            LocalyticsService.getInstance().setCurrentScreen("Playlist Page");
        }

        isTablet = MiscFactory.getInstance().isTablet();
        // On tablets the playlist fragment gets its own container; on phones it is reached through
        // the pager adapter instead, which is why rename updates it in two different ways.
        if (isTablet) {
            setContentView(PlaylistPlaylistFragment.newInstance(uuid), true, PlaylistPlaylistFragment.TAG);
        } else {
            setDefaultContentView();
        }
        // Must follow setContentView, because it looks up views in the layout that was just set.
        initView();

        // A playlist restored from the bundle is shown directly; when fromBundle yields null, the
        // data is fetched again.
        if (mPlaylist != null) {
            setContent();
        } else {
            loadData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers a load that completed while paused, since setContent returns early while
        // isActivityPaused is set.
        setContent();
        // The observer is registered only while resumed and cleared in onPause, so a reload after
        // adding to a playlist only reaches a visible activity.
        PlaylistFactory.getInstance().getAddToPlaylistHelper().setAddToPlaylistObserver(addToPlaylistObserver);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (viewPager != null && viewPager.getAdapter() != null) {
            // The page index is kept in the intent, which outlives recreation, so setContent can
            // read it back through getIntExtra when it rebuilds the pager.
            getIntent().putExtra("view_pager_current_item", viewPager.getCurrentItem());
        }
        PlaylistFactory.getInstance().getAddToPlaylistHelper().setAddToPlaylistObserver(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the pending playlist load so its onNext cannot touch views after destruction.
        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("playlist_uuid", uuid);
        Playlist.toBundle(outState, mPlaylist);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.playlist_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Stays false while the playlist is not loaded, so no menu is shown; setContent
        // invalidates the menu once data arrives.
        boolean ret = false;
        menu.findItem(R.id.action_queue_as_next).setVisible(mPlaylist != null);
        menu.findItem(R.id.action_queue_as_last).setVisible(mPlaylist != null);
        menu.findItem(R.id.action_share).setVisible(mPlaylist != null);

        if (mPlaylist != null) {
            // When not logged in, or before the adapter exists, these items keep the visibility
            // given by the menu resource.
            if (UserSession.getInstance().isLoggedIn() && adapter != null) {
                PlaylistTracksFragment playlistTracksFragment = adapter.getPlaylistTracksFragment(viewPager);
                boolean isEditMode = playlistTracksFragment != null && playlistTracksFragment.isEditMode();
                boolean isFavorite = PlaylistFactory.getInstance().isFavoritePlaylist(uuid);
                boolean isOffline = PlaylistFactory.getInstance().isOfflinePlaylist(uuid);
                menu.findItem(R.id.action_rename).setVisible(isOwnPlaylist);
                menu.findItem(R.id.action_delete).setVisible(isOwnPlaylist);
                // Enter and exit are mutually exclusive, and both stay hidden on another user's
                // playlist.
                menu.findItem(R.id.action_enter_edit_mode).setVisible(!isEditMode && isOwnPlaylist);
                menu.findItem(R.id.action_exit_edit_mode).setVisible(isEditMode && isOwnPlaylist);
                menu.findItem(R.id.action_add_to_playlist).setVisible(true);
                menu.findItem(R.id.action_add_to_favorites).setVisible(!isFavorite);
                menu.findItem(R.id.action_remove_from_favorites).setVisible(isFavorite);
                menu.findItem(R.id.action_add_to_offline).setVisible(!isOffline);
                menu.findItem(R.id.action_remove_from_offline).setVisible(isOffline);
            }
            ret = super.onPrepareOptionsMenu(menu);
        }
        return ret;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean ret = true;
        String itemName = null;

        // Set for every item, including ones passed on to the superclass.
        LocalyticsService.getInstance().setCurrentSection("Action Bar");

        switch (item.getItemId()) {
            case R.id.action_queue_as_next:
                itemName = "Add To Queue As Next";
                // mPlaylist is non-null here because these items are only visible once it is
                // loaded.
                MusicFactory.getInstance().queuePlaylistAsNext(mPlaylist.getUuid());
                break;
            case R.id.action_queue_as_last:
                itemName = "Add To Queue As Last";
                MusicFactory.getInstance().queuePlaylistAsLast(mPlaylist.getUuid());
                break;
            case R.id.action_rename:
                itemName = "Rename";
                DialogFactory.getInstance().showRenamePlaylistDialog(getSupportFragmentManager(), mPlaylist, new BaseObserver<Playlist>() {
                    @Override
                    public void onNext(Playlist playlist) {
                        // On tablets the name lives in the standalone fragment; otherwise it is
                        // updated in the playlist fragment held by the pager.
                        if (isTablet && mainContent != null) {
                            mainContent.setPlaylistName(playlist.getPlaylistName());
                        } else {
                            adapter.getPlaylistPlaylistFragment(viewPager).setPlaylistName(playlist.getPlaylistName());
                        }
                    }
                });
                break;
            case R.id.action_delete:
                itemName = "Delete";
                DialogFactory.getInstance().showDeleteUserPlaylistDialog(getSupportFragmentManager(), mPlaylist, new BaseObserver<Void>() {
                    @Override
                    public void onNext(Void aVoid) {
                        onBackPressed();
                    }
                });
                break;
            case R.id.action_enter_edit_mode:
                itemName = "Enter Edit Mode";
                toggleEditMode();
                break;
            case R.id.action_exit_edit_mode:
                itemName = "Exit Edit Mode";
                toggleEditMode();
                break;
            case R.id.action_add_to_playlist:
                itemName = "Add To Playlist";
                PlaylistFactory.getInstance().addPlaylistToPlaylist(mPlaylist);
                break;
            case R.id.action_add_to_favorites:
                itemName = "Add To Favorites";
                // Optimistic update: listeners are told "favorite" before the request runs,
                // onError posts false to revert it, and doOnTerminate refreshes the menu after
                // either outcome.
                EventBusImpl.post(new SetFavoriteEvent(true));
                PlaylistFactory.getInstance()
                        .getAddPlaylistToFavoritesObservable(mPlaylist)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnTerminate(new Action0() {
                            @Override
                            public void call() {
                                supportInvalidateOptionsMenu();
                            }
                        })
                        .subscribe(new BaseObserver<Void>() {
                            @Override
                            public void onNext(Void nothing) {
                                ToastUtils.show(R.string.added_to_favorites, Toast.LENGTH_SHORT);
                            }

                            @Override
                            public void onError(RestError restError) {
                                super.onError(restError);
                                EventBusImpl.post(new SetFavoriteEvent(false));
                                // Errors already marked handled get no toast; network failures get
                                // the generic network message, and anything else gets the
                                // favorites-specific one.
                                if (!restError.isHandled()) {
                                    if (restError.isNetworkError()) {
                                        ToastUtils.showNetworkError();
                                    } else {
                                        ToastUtils.show(R.string.could_not_add_to_favorites, Toast.LENGTH_SHORT);
                                    }
                                }
                            }
                        });
                break;
            case R.id.action_remove_from_favorites:
                itemName = "Remove From Favorites";
                // Removal is signalled before the dialog resolves; a false result or an error
                // posts the playlist as favorite again through the same helper.
                removedFromFavorites(true);
                DialogFactory.getInstance().showRemoveFromFavoritesDialog(getSupportFragmentManager(), mPlaylist, new BaseObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean favoriteRemoved) {
                        removedFromFavorites(favoriteRemoved);
                    }

                    @Override
                    public void onError(RestError error) {
                        super.onError(error);
                        removedFromFavorites(false);
                    }
                });
                break;
            case R.id.action_add_to_offline:
                itemName = "Add To Offline";
                PlaylistFactory.getInstance().addPlaylistToOfflineAsync(mPlaylist, this, getSupportFragmentManager(), new BaseObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean setOffline) {
                        supportInvalidateOptionsMenu();
                        EventBusImpl.post(new SetOfflineEvent(setOffline));
                    }

                    @Override
                    public void onError(RestError error) {
                        super.onError(error);
                        supportInvalidateOptionsMenu();
                        EventBusImpl.post(new SetOfflineEvent(false));
                    }
                });
                break;
            case R.id.action_remove_from_offline:
                itemName = "Remove From Offline";
                DialogFactory.getInstance().showRemoveFromOfflineDialog(getSupportFragmentManager(), mPlaylist, new BaseObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean offlineRemoved) {
                        supportInvalidateOptionsMenu();
                        // A true result means the playlist is no longer offline, so the event
                        // carries false.
                        EventBusImpl.post(new SetOfflineEvent(!offlineRemoved));
                        // While the session itself is offline, removing the playlist from offline
                        // storage also closes this page.
                        if (UserSession.getInstance().isOffline()) {
                            onBackPressed();
                        }
                    }
                });
                break;
            case R.id.action_share:
                itemName = "Share";
                DialogFactory.getInstance().showSharePlaylistDialog(this, getSupportFragmentManager(), mPlaylist);
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        // Only items handled above set itemName, so items passed to the superclass are not tagged.
        if (itemName != null) {
            LocalyticsService.getInstance().tagEventContextMenuSummary(
                    itemName,
                    mPlaylist.getUuid(),
                    mPlaylist.getPlaylistName(),
                    "Playlist"
            );
        }

        return ret;
    }

    /**
     * Entering edit mode also jumps the pager to page 0; the menu is invalidated so the enter and
     * exit items swap. Nothing happens if the tracks fragment is not present.
     */
    private void toggleEditMode() {
        PlaylistTracksFragment playlistTracksFragment = adapter.getPlaylistTracksFragment(viewPager);

        if (playlistTracksFragment != null) {
            playlistTracksFragment.toggleEditMode();

            if (playlistTracksFragment.isEditMode()) {
                viewPager.setCurrentItem(0);
            }

            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Back leaves edit mode first and only closes the page when edit mode is already off.
     */
    @Override
    public void onBackPressed() {
        PlaylistTracksFragment playlistTracksFragment = null;
        if (adapter != null && viewPager != null) {
            playlistTracksFragment = adapter.getPlaylistTracksFragment(viewPager);
        }
        if (playlistTracksFragment != null && playlistTracksFragment.isEditMode()) {
            playlistTracksFragment.toggleEditMode();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The progress bar stays visible until setContent or a load error hides it; any fragment
     * already in the container is hidden until data is ready.
     */
    private void initView() {
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);

        slidingTabLayout = (SlidingTabLayout) findViewById(R.id.slidingTabs);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        spacer = findViewById(R.id.spacer);

        mainContent = (PlaylistPlaylistFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        if (mainContent != null) {
            getSupportFragmentManager().beginTransaction().hide(mainContent).commit();
        }
    }

    /**
     * Fetches on the io scheduler and delivers on the main thread, where syncPlaylistAsyncAction
     * runs for each playlist before onNext stores it and tries setContent. On failure a
     * network-error placeholder replaces the spinner.
     */
    private void loadData() {
        mSubscription = PlaylistFactory.getInstance().getPlaylistObservable(uuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(PlaylistFactory.syncPlaylistAsyncAction())
                .subscribe(new BaseObserver<Playlist>() {
                    @Override
                    public void onNext(Playlist playlist) {
                        mPlaylist = playlist;
                        setContent();
                    }

                    @Override
                    public void onError(RestError error) {
                        super.onError(error);
                        new PlaceholderUtils.Builder(null, mPlaceholderContainer)
                                .setText(R.string.network_error)
                                .setIcon('i')
                                .show();
                        progressBar.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * The event carries whether the playlist is still a favorite: removal true posts false, and
     * removal false posts true.
     */
    private void removedFromFavorites(boolean favoriteRemoved) {
        supportInvalidateOptionsMenu();
        EventBusImpl.post(new SetFavoriteEvent(!favoriteRemoved));
    }

    /**
     * Reloads the playlist after something is added, so mPlaylist reflects the new contents.
     */
    BaseObserver<Playlist> addToPlaylistObserver = new BaseObserver<Playlist>() {
        @Override
        public void onNext(Playlist playlist) {
            loadData();
        }
    };

    private void setContent() {
        // Runs only when resumed, loaded and not yet built; any failing guard leaves it to a later
        // call from onNext or onResume.
        if (!isActivityPaused && mPlaylist != null && !isContentSet) {
            // The playlist counts as the user's own when its profile id equals the logged-in
            // user's id, which controls rename, delete and edit mode.
            isOwnPlaylist = mPlaylist.getProfileId() == UserSession.getInstance().getLogin().getUserId();
            setTitle(mPlaylist.getPlaylistName());
            supportInvalidateOptionsMenu();

            if (mainContent != null) {
                if (spacer != null) {
                    spacer.setVisibility(View.VISIBLE);
                }
                getSupportFragmentManager().beginTransaction().show(mainContent).commit();
            }

            if (isTablet) {
                adapter = new PlaylistViewPagerAdapterTablet(getSupportFragmentManager(), getResources(), uuid);
            } else {
                adapter = new PlaylistViewPagerAdapter(getSupportFragmentManager(), getResources(), uuid);
            }
            viewPager.setAdapter(adapter);
            // Uses the page saved in onPause if present, otherwise the adapter's default page.
            viewPager.setCurrentItem(getIntent().getIntExtra("view_pager_current_item", adapter.getDefaultFragmentInt()));
            viewPager.setVisibility(View.VISIBLE);

            slidingTabLayout.setViewPager(viewPager);
            slidingTabLayout.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            isContentSet = true;
        }
    }
}
