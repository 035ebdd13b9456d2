/*
 * Shows one album. The album is taken from saved state or fetched by id on an io thread, then
 * setContent sets the titles, reveals the main fragment and fills a tabbed pager whose adapter
 * depends on login state and tablet layout. mAlbum drives the rest: the options menu stays hidden
 * until it exists, and each menu action works on it, posts favorite or offline events on the event
 * bus and tags analytics. The current tab is stored in the intent extras on pause so setContent
 * can restore it, and the fetch subscription is cancelled in onDestroy.
 */
package com.sellenia.wamp;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.sellenia.wamp.adapter.AbstractAlbumViewPagerAdapter;
import com.sellenia.wamp.adapter.OfflineAlbumViewPagerAdapter;
import com.sellenia.wamp.adapter.OfflineAlbumViewPagerAdapterTablet;
import com.sellenia.wamp.adapter.OnlineAlbumViewPagerAdapter;
import com.sellenia.wamp.adapter.OnlineAlbumViewPagerAdapterTablet;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.core.EventBusImpl;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.event.SetFavoriteEvent;
import com.sellenia.wamp.event.SetOfflineEvent;
import com.sellenia.wamp.factory.AlbumFactory;
import com.sellenia.wamp.factory.DialogFactory;
import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.factory.MusicFactory;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.factory.PlaylistFactory;
import com.sellenia.wamp.fragment.album.AlbumAlbumFragment;
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.PlaceholderUtils;
import com.sellenia.wamp.util.ToastUtils;
import com.sellenia.wamp.view.SlidingTabLayout;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

public class AlbumFragmentActivity extends BaseFragmentActivity {

    /**
     * Keys used both for the launching intent's extras and for the saved-instance bundle, so the
     * ids survive either path.
     */
    public static final String ARG_ALBUM_ID = "albumId";
    public static final String ARG_TRACK_ID = "trackId";

    /**
     * Whatever fragment sits in R.id.fragmentContainer, or null if none is found; initView hides
     * it and setContent shows it once the album is known.
     */
    private AlbumAlbumFragment mMainContent;
    private ViewPager mViewPager;
    private SlidingTabLayout mSlidingTabLayout;
    /**
     * Null until setContent has run while the activity was not paused; onResume relies on that to
     * tell whether content still has to be set up.
     */
    private AbstractAlbumViewPagerAdapter mAdapter;
    private View mSpacer;
    /**
     * Read with getInt, so each is 0 when its key is missing from the extras.
     */
    private int mAlbumId;
    private int mTrackId;
    /**
     * Null until restored or loaded; it gates setContent and decides whether the options menu is
     * shown.
     */
    private Album mAlbum;
    private Subscription mAlbumSubscription;
    private ProgressBar mProgressBar;
    private boolean mIsTablet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state takes precedence over the intent, and a restored album means no network
        // reload is started below.
        if (savedInstanceState != null) {
            mAlbumId = savedInstanceState.getInt(ARG_ALBUM_ID);
            mTrackId = savedInstanceState.getInt(ARG_TRACK_ID);
            mAlbum = Album.fromBundle(savedInstanceState);
        } else {
            Bundle extras = getIntent().getExtras();

            if (extras != null) {
                mAlbumId = extras.getInt(ARG_ALBUM_ID);
                mTrackId = extras.getInt(ARG_TRACK_ID);
            }

            LocalyticsService.getInstance().setCurrentScreen("Album Page");
        }

        // Tablets put the album fragment into the layout directly; phones use the default layout,
        // where initView may find no fragment.
        mIsTablet = MiscFactory.getInstance().isTablet();
        if (mIsTablet) {
            setContentView(AlbumAlbumFragment.newInstance(mAlbumId, mTrackId), true, AlbumAlbumFragment.TAG);
        } else {
            setDefaultContentView();
        }

        // Must run before setContent or loadData, because both use the views and the fragment it
        // looks up.
        initView();

        if (mAlbum != null) {
            setContent();
        } else {
            loadData();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Content skipped while paused is set up once the activity is visible again.
        if (mAlbum != null && mAdapter == null) {
            setContent();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // in case the Activity is recreated from the intent
        if (mViewPager != null && mViewPager.getAdapter() != null) {
            // The stored tab index is read back in setContent with a default of 0.
            getIntent().putExtra("view_pager_current_item", mViewPager.getCurrentItem());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelling the fetch keeps its onNext or onError from touching views after the activity
        // is destroyed.
        if (mAlbumSubscription != null && !mAlbumSubscription.isUnsubscribed()) {
            mAlbumSubscription.unsubscribe();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_ALBUM_ID, mAlbumId);
        outState.putInt(ARG_TRACK_ID, mTrackId);
        // Stored next to the ids so onCreate can rebuild the album from the bundle instead of
        // loading it again.
        Album.toBundle(outState, mAlbum);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.album_actions, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returning false below while mAlbum is null keeps the whole menu hidden. Login-dependent
        // items are only toggled while logged in; otherwise they keep the visibility given by the
        // menu resource.
        menu.findItem(R.id.action_queue_as_next).setVisible(mAlbum != null);
        menu.findItem(R.id.action_queue_as_last).setVisible(mAlbum != null);
        menu.findItem(R.id.action_share).setVisible(mAlbum != null);

        if (mAlbum != null) {
            if (UserSession.getInstance().isLoggedIn()) {
                // Both flags are read fresh on every prepare, so each call to
                // supportInvalidateOptionsMenu re-reads the current favorite and offline state.
                boolean isFavoriteAlbum = AlbumFactory.getInstance().isFavoriteAlbum(mAlbum.getAlbumId());
                boolean isOfflineAlbum = AlbumFactory.getInstance().isOfflineAlbum(mAlbum.getAlbumId());

                menu.findItem(R.id.action_show_artist).setVisible(mAlbum.getArtistId() != 2935);
                menu.findItem(R.id.action_add_to_playlist).setVisible(true);
                menu.findItem(R.id.action_add_to_favorites).setVisible(!isFavoriteAlbum);
                menu.findItem(R.id.action_remove_from_favorites).setVisible(isFavoriteAlbum);
                menu.findItem(R.id.action_add_to_offline).setVisible(!isOfflineAlbum);
                menu.findItem(R.id.action_remove_from_offline).setVisible(isOfflineAlbum);
            }

            return super.onPrepareOptionsMenu(menu);
        } else {
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled branch sets localyticsVariable and falls through to the tagging call at the
        // end; unhandled items return early and are not tagged. Every branch uses mAlbum, which is
        // non-null here because onPrepareOptionsMenu hides the menu until the album exists.
        LocalyticsService.getInstance().setCurrentSection("Action Bar");
        String localyticsVariable;
        int itemId = item.getItemId();
        if (itemId == R.id.action_show_artist) {
            localyticsVariable = "Go To Artist";
            NavigationFactory.getInstance().showArtist(mAlbum, this);
        } else if (itemId == R.id.action_queue_as_next) {
            localyticsVariable = "Add To Queue As Next";
            MusicFactory.getInstance().queueAlbumAsNext(mAlbum.getAlbumId());
        } else if (itemId == R.id.action_queue_as_last) {
            localyticsVariable = "Add To Queue As Last";
            MusicFactory.getInstance().queueAlbumAsLast(mAlbum.getAlbumId());
        } else if (itemId == R.id.action_add_to_playlist) {
            localyticsVariable = "Add To Playlist";
            PlaylistFactory.getInstance().addAlbumToPlaylist(mAlbum);
        } else if (itemId == R.id.action_add_to_favorites) {
            localyticsVariable = "Add To Favorites";
            // The favorite state is posted as true before the request finishes and reverted with
            // false on error. doOnTerminate refreshes the menu on both success and error.
            EventBusImpl.post(new SetFavoriteEvent(true));
            AlbumFactory.getInstance().getAddAlbumToFavoritesObservable(mAlbum)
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
                        public void onNext(Void aVoid) {
                            ToastUtils.show(R.string.add_to_favorites, Toast.LENGTH_SHORT);
                        }

                        @Override
                        public void onError(RestError restError) {
                            super.onError(restError);

                            EventBusImpl.post(new SetFavoriteEvent(false));

                            // Errors already marked as handled get no toast; network errors get
                            // the shared network toast and all others a favorites-specific one.
                            if (!restError.isHandled()) {
                                if (restError.isNetworkError()) {
                                    ToastUtils.showNetworkError();
                                } else {
                                    ToastUtils.show(R.string.could_not_add_to_favorites, Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    });

        } else if (itemId == R.id.action_remove_from_favorites) {
            localyticsVariable = "Remove From Favorites";
            // The menu and event are first switched to "removed" before the dialog appears; the
            // dialog's result then confirms it, or reverts it through removedFromFavorites(false).
            removedFromFavorites(true);

            DialogFactory.getInstance().showRemoveFromFavoritesDialog(getSupportFragmentManager(), mAlbum, new BaseObserver<Boolean>() {
                @Override
                public void onNext(Boolean removed) {
                    removedFromFavorites(removed);
                }

                @Override
                public void onError(RestError restError) {
                    super.onError(restError);

                    removedFromFavorites(false);
                }
            });
        } else if (itemId == R.id.action_add_to_offline) {
            localyticsVariable = "Add To Offline";

            // The offline event carries the result the async add reports; on error the menu is
            // refreshed and false is posted.
            AlbumFactory.getInstance().addAlbumToOfflineAsync(mAlbum, this, getSupportFragmentManager(), new BaseObserver<Boolean>() {
                @Override
                public void onNext(Boolean isAddedToOffline) {
                    // trigger options menu change
                    supportInvalidateOptionsMenu();

                    EventBusImpl.post(new SetOfflineEvent(isAddedToOffline));
                }

                @Override
                public void onError(RestError restError) {
                    super.onError(restError);

                    supportInvalidateOptionsMenu();

                    EventBusImpl.post(new SetOfflineEvent(false));
                }
            });
        } else if (itemId == R.id.action_remove_from_offline) {
            localyticsVariable = "Remove From Offline";

            DialogFactory.getInstance().showRemoveFromOfflineDialog(getSupportFragmentManager(), mAlbum, new BaseObserver<Boolean>() {
                @Override
                public void onNext(Boolean removed) {
                    // trigger options menu change
                    supportInvalidateOptionsMenu();

                    // Logged-in users get an offline event with the inverted result; logged-out
                    // users leave the screen through onBackPressed instead.
                    if (UserSession.getInstance().isLoggedIn()) {
                        EventBusImpl.post(new SetOfflineEvent(!removed));
                    } else {
                        onBackPressed();
                    }
                }
            });
        } else if (itemId == R.id.action_share) {
            localyticsVariable = "Share";

            DialogFactory.getInstance().showShareAlbumDialog(this, getSupportFragmentManager(), mAlbum);
        } else {
            return super.onOptionsItemSelected(item);
        }

        // Reached only for the actions handled above, each of which has set localyticsVariable.
        LocalyticsService.getInstance().tagEventContextMenuSummary(localyticsVariable, mAlbum.getAlbumId(), mAlbum.getTitle(), "Album");
        return true;
    }

    /**
     * The progress bar stays visible until setContent finishes or the load fails.
     */
    private void initView() {
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mProgressBar.setVisibility(View.VISIBLE);
        mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.slidingTabs);
        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mSpacer = findViewById(R.id.spacer);
        mMainContent = (AlbumAlbumFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);

        // initially hidden until the album is loaded
        if (mMainContent != null) {
            getSupportFragmentManager().beginTransaction().hide(mMainContent).commit();
        }
    }

    private void loadData() {
        if (mAlbum == null) {
            // The null check prevents a second fetch when an album is already held. Results arrive
            // on the main thread, so onNext can store the album and build the views directly.
            mAlbumSubscription = AlbumFactory.getInstance().getAlbumObservable(mAlbumId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<Album>() {
                        @Override
                        public void onNext(Album album) {
                            mAlbum = album;

                            setContent();
                        }

                        @Override
                        public void onError(RestError restError) {
                            super.onError(restError);

                            // The error placeholder is shown in mPlaceholderContainer, and the
                            // progress bar is hidden so the spinner does not stay up behind it.
                            new PlaceholderUtils.Builder(null, mPlaceholderContainer)
                                    .setText(R.string.network_error)
                                    .setIcon('i')
                                    .show();

                            mProgressBar.setVisibility(View.GONE);
                        }
                    });
        }
    }

    /**
     * Posts the inverse of its argument: true (removed) posts favorite=false, and false restores
     * favorite=true. The menu is refreshed first so the add and remove items swap.
     */
    private void removedFromFavorites(boolean removed) {
        supportInvalidateOptionsMenu();

        EventBusImpl.post(new SetFavoriteEvent(!removed));
    }

    private void setContent() {
        // While paused this does nothing and mAdapter stays null, so onResume calls it again.
        if (!isActivityPaused && mAlbum != null) {
            setTitle(mAlbum.getTitle());
            setSubtitle(mAlbum.getArtist());

            supportInvalidateOptionsMenu();

            if (mMainContent != null) {
                if (mSpacer != null) {
                    mSpacer.setVisibility(View.VISIBLE);
                }

                getSupportFragmentManager().beginTransaction().show(mMainContent).commit();
            }

            if (UserSession.getInstance().isLoggedIn()) {
                if (mIsTablet) {
                    mAdapter = new OnlineAlbumViewPagerAdapterTablet(
                            getSupportFragmentManager(), getResources(),
                            mAlbumId, mTrackId, mAlbum.getArtistId(), mAlbum.getRevisedCopyright());
                } else {
                    mAdapter = new OnlineAlbumViewPagerAdapter(
                            getSupportFragmentManager(), getResources(),
                            mAlbumId, mTrackId, mAlbum.getArtistId());
                }
            } else {
                if (mIsTablet) {
                    mAdapter = new OfflineAlbumViewPagerAdapterTablet(
                            getSupportFragmentManager(), getResources(),
                            mAlbumId, mTrackId, mAlbum.getRevisedCopyright());
                } else {
                    mAdapter = new OfflineAlbumViewPagerAdapter(
                            getSupportFragmentManager(), getResources(),
                            mAlbumId, mTrackId);
                }
            }

            mViewPager.setAdapter(mAdapter);
            mViewPager.setVisibility(View.VISIBLE);
            // Restores the tab saved in onPause; without that extra the pager opens on the first
            // page, index 0.
            mViewPager.setCurrentItem(getIntent().getIntExtra("view_pager_current_item", 0));
            mSlidingTabLayout.setViewPager(mViewPager);
            mSlidingTabLayout.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
        }
    }
}
