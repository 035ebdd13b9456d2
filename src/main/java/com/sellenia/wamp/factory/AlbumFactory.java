/*
 * Handles an album's favorites, offline copies, reviews and critics' aggregated reviews through
 * one lazily created shared instance. Reads try the runtime cache first, then the database DAOs,
 * then the REST services, and write what they fetch back into the earlier layers. Most public
 * methods wrap a blocking private helper in Observable.create, so the work runs only when someone
 * subscribes and a RestError becomes onError. addAlbumToOfflineAsync is the UI entry point: it
 * checks subscription and offline privilege, then runs the offline add on the io scheduler and
 * reports back on the Android main thread.
 */
package com.sellenia.wamp.factory;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.sellenia.wamp.App;
import com.sellenia.wamp.R;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.cache.RuntimeCache;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.database.dao.AlbumDao;
import com.sellenia.wamp.database.dao.AlbumReviewDao;
import com.sellenia.wamp.database.dao.AlbumTracksDao;
import com.sellenia.wamp.fragment.dialog.MobileOffliningNotAllowedDialog;
import com.sellenia.wamp.fragment.upgrade.UpgradeFullscreenDialog;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.model.AlbumReview;
import com.sellenia.wamp.model.FavoriteAlbum;
import com.sellenia.wamp.model.OfflineAlbum;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.model.popyoular.AggregatedReview;
import com.sellenia.wamp.model.popyoular.CriticsFavoritesItem;
import com.sellenia.wamp.offline.DownloadManager;
import com.sellenia.wamp.popyoular.SaxPopyoularParser;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.service.AlbumService;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.service.UserService;
import com.sellenia.wamp.util.StringUtils;
import com.sellenia.wamp.util.ToastUtils;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class AlbumFactory {
    /**
     * Shared instance; null until the first getInstance call creates it.
     */
    private static AlbumFactory instance;

    private AlbumFactory() {
    }

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static AlbumFactory getInstance() {
        if (instance == null) {
            instance = new AlbumFactory();
        }

        return instance;
    }

    /**
     * Returns a cold observable, so nothing happens until subscription and each subscription
     * repeats the whole add. The analytics tag is sent first, then the server call, then the
     * runtime cache and database writes. On success it emits one null and completes.
     */
    public Observable<Void> getAddAlbumToFavoritesObservable(final Album album) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                LocalyticsService.getInstance().tagEventFavoriteContentAlbum(album, "Add");

                // If the server call throws a RestError, neither local write runs, so this path
                // never records locally a favorite the server rejected. The analytics event has
                // already been tagged by then.
                try {
                    FavoriteAlbum favoriteAlbum = new FavoriteAlbum(album);

                    // addFavoriteAlbum must come first
                    UserService.addFavoriteAlbum(favoriteAlbum.getAlbumId());

                    /* runtime caching */
                    RuntimeCache.getInstance().addAlbumToFavorites(favoriteAlbum);

                    /* database caching */
                    AlbumDao.addAlbumToFavorites(favoriteAlbum);

                    subscriber.onNext((Void) null);
                    subscriber.onCompleted();
                } catch (RestError e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Ids of zero or below do nothing and throw nothing. The album and its track list are both
     * required: if either lookup fails, a failed add is reported to Google Analytics and the
     * RestError is rethrown before anything is stored. After both succeed, a review or backend
     * failure is only logged, and the album still counts as added.
     */
    private void addAlbumToOffline(int albumId, boolean updateBackend) throws RestError {
        if (albumId > 0) {
            Album album;

            try {
                album = getAlbum(albumId);
            } catch (RestError restError) {
                restError.printStackTrace();
                // No album could be loaded, so a freshly constructed Album is passed with the
                // failure report.
                GoogleAnalyticsFactory.addedOfflineAlbum(App.getInstance(), new Album(), false);
                throw restError;
            }

            List<Track> albumTracks;
            try {
                albumTracks = TrackFactory.getInstance().getAlbumTracks(albumId);
            } catch (RestError restError) {
                restError.printStackTrace();
                GoogleAnalyticsFactory.addedOfflineAlbum(App.getInstance(), album, false);
                throw restError;
            }

            final List<Track> tracks = albumTracks;

            // The timestamp in epoch milliseconds is set before either cache write, so the runtime
            // and database copies carry the same added time.
            album.setOfflineDateAdded(System.currentTimeMillis());

            /* runtime caching */
            RuntimeCache.getInstance().addAlbumToOffline(album);

            /* database caching */
            AlbumDao.addAlbumToOffline(album);

            /* save tracks of album */
            AlbumTracksDao.addAlbumTracks(tracks, albumId);

            // puts the tracks in the download queue
            DownloadManager.getInstance().addToQueueAsync(tracks);

            /* Save the album review */

            try {
                // The review goes through the same cache, database, service lookup as
                // getAlbumReview. A null review or empty review text is not stored, and a
                // RestError here is only logged, so the album stays offline without a review.
                AlbumReview albumReview = getAlbumReview(albumId);
                if (albumReview != null) {
                    String review = albumReview.getReview();
                    // We save the review only if the review is valid and not empty.
                    if (review != null && !review.equals("")) {
                        AlbumReviewDao.addAlbumReview(albumId, albumReview);
                    }
                }
            } catch (RestError restError) {
                restError.printStackTrace();
            }

            /* Call addOfflineAlbum to let the server know */
            if (updateBackend) {
                // When updateBackend is false the server is not told at all. A failure here is
                // only logged; the local offline state written above is not rolled back.
                try {
                    UserService.addOfflineAlbum(albumId);
                } catch (RestError restError) {
                    restError.printStackTrace();
                }
            }

            // Success is reported only once every step above has run; earlier failures were
            // reported from the catch blocks.
            GoogleAnalyticsFactory.addedOfflineAlbum(App.getInstance(), album, true);
        }
    }

    /**
     * The basic-subscription check runs before any privilege check. The observer may be null. When
     * it is not, each path answers it once: onNext(false) with onCompleted when something blocks
     * the add, onNext(true) with onCompleted on success, or onError when the add itself fails.
     * Toasts and dialogs in the synchronous branches appear on the calling thread.
     */
    public void addAlbumToOfflineAsync(final Album album, final FragmentActivity activity, final FragmentManager fragmentManager, final BaseObserver<Boolean> observer) {
        LocalyticsService.getInstance().tagEventOfflineContentAlbum(album, "Add");

        if (UserSession.getInstance().getUserSubscription().isBasicSubscription()) {
            UpgradeFullscreenDialog.show(activity);

            if (observer != null) {
                observer.onNext(false);
                observer.onCompleted();
            }

            return;
        }

        // The privilege comes from Utils for this album. The authorization and 3G branches call
        // this method again instead of adding directly, so every check is repeated with the new
        // state.
        switch (Utils.getOfflinePrivilege(album)) {
            case NOT_AUTHORIZED: {
                // Authorizes this device under its device name on the io scheduler. On success it
                // re-enters with the same arguments, so the privilege is evaluated afresh rather
                // than assumed to be OK.
                MiscFactory.getInstance().getAuthorizeClientForOfflineContentObservable(Utils.getDeviceName())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new BaseObserver<Void>() {
                            @Override
                            public void onNext(Void aVoid) {
                                addAlbumToOfflineAsync(album, activity, fragmentManager, observer);
                            }

                            @Override
                            public void onError(RestError e) {
                                super.onError(e);

                                // An error that was not already handled shows a network toast or
                                // the device-authorization error dialog. In either case the caller
                                // receives false, not the error.
                                if (!e.isHandled()) {
                                    if (e.isNetworkError()) {
                                        ToastUtils.showNetworkError();
                                    } else {
                                        DialogFactory.getInstance().showDeviceAuthorizedErrorDialog(fragmentManager);
                                    }
                                }

                                if (observer != null) {
                                    observer.onNext(false);
                                    observer.onCompleted();
                                }
                            }
                        });
                break;
            }
            case NOT_ALLOWED_ON_3G:
                // The dialog reports the user's choice. Allowing it re-runs the whole method,
                // including the subscription check; declining answers false.
                DialogFactory.getInstance().showMobileOffliningNotAllowedDialog(fragmentManager, new MobileOffliningNotAllowedDialog.MobileOffliningAllowedListener() {
                    @Override
                    public void onMobileOffliningAllowed(boolean isMobileOfflineAllowed) {
                        if (isMobileOfflineAllowed) {
                            addAlbumToOfflineAsync(album, activity, fragmentManager, observer);
                        } else {
                            if (observer != null) {
                                observer.onNext(false);
                                observer.onCompleted();
                            }
                        }
                    }
                });
                break;
            case NOT_READY: {
                // The toast names the date the album becomes streamable, formatted as a short
                // date.
                ToastUtils.show(StringUtils.format(R.string.offline_privilege_album_not_ready, Utils.formatDateToShortDate(album.getStreamStartDate())), Toast.LENGTH_SHORT);

                if (observer != null) {
                    observer.onNext(false);
                    observer.onCompleted();
                }
                break;
            }
            case NOT_ALLOWED: {
                ToastUtils.show(R.string.offline_privilege_album_not_allowed, Toast.LENGTH_SHORT);

                if (observer != null) {
                    observer.onNext(false);
                    observer.onCompleted();
                }
                break;
            }
            case NO_SD_CARD: {
                ToastUtils.show(R.string.no_sd_card_available_text, Toast.LENGTH_SHORT);

                if (observer != null) {
                    observer.onNext(false);
                    observer.onCompleted();
                }
                break;
            }
            // Only this branch does the offline work. Unlike the other branches, a failure here
            // reaches the observer through onError instead of as false, after a network toast or a
            // "no tracks" toast when the error was not already handled.
            case OK:
                /* go on */
                getAddAlbumToOfflineObservable(album)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new BaseObserver<Void>() {
                            @Override
                            public void onNext(Void aVoid) {
                                ToastUtils.show(R.string.added_to_offline, Toast.LENGTH_SHORT);

                                if (observer != null) {
                                    observer.onNext(true);
                                    observer.onCompleted();
                                }
                            }

                            @Override
                            public void onError(RestError e) {
                                super.onError(e);

                                if (!e.isHandled()) {
                                    if (e.isNetworkError()) {
                                        ToastUtils.showNetworkError();
                                    } else {
                                        ToastUtils.show(R.string.no_tracks_to_add_to_offline, Toast.LENGTH_SHORT);
                                    }
                                }

                                if (observer != null) {
                                    observer.onError(e);
                                }
                            }
                        });

                break;
        }
    }

    /**
     * Clears album data in the runtime cache first and then in the database, so afterwards
     * getAlbum has to fall through to the service.
     */
    protected void clearAllAlbums() {
        RuntimeCache.getInstance().clearAllAlbums();
        AlbumDao.clearAllAlbums();
    }

    /**
     * Clears offline albums from both layers. This method itself does not touch downloaded tracks
     * or the download queue.
     */
    protected void clearOfflineAlbums() {
        RuntimeCache.getInstance().clearOfflineAlbums();
        AlbumDao.clearOfflineAlbums();
    }

    /**
     * Single-album wrapper that always updates the backend. It emits one null on success, or
     * forwards the RestError from addAlbumToOffline.
     */
    private Observable<Void> getAddAlbumToOfflineObservable(final Album album) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    addAlbumToOffline(album.getAlbumId(), true);

                    subscriber.onNext((Void) null);
                    subscriber.onCompleted();
                } catch (RestError e) {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Adds the albums one at a time on the subscribing thread. Null entries and entries without an
     * album are skipped. A RestError for one album is logged and the loop moves on, so one failure
     * does not stop the rest. The observable emits null and completes even for a null list, so
     * subscribers cannot tell which albums failed.
     */
    public Observable<Void> getAddAlbumsToOfflineObservable(final List<OfflineAlbum> offlineAlbums, final boolean updateBackend) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                if (offlineAlbums != null) {
                    for (OfflineAlbum offlineAlbum : offlineAlbums) {
                        if (offlineAlbum != null && offlineAlbum.getAlbum() != null) {
                            try {
                                addAlbumToOffline(offlineAlbum.getAlbum().getAlbumId(), updateBackend);
                            } catch (RestError restError) {
                                restError.printStackTrace();
                            }
                        }
                    }
                }

                subscriber.onNext((Void) null);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * On a runtime-cache miss the review is parsed by album id. The result is written back to the
     * runtime cache even when it was already there. Nothing here catches RestError, since neither
     * call declares it.
     */
    public Observable<AggregatedReview> getPopyoularAggregatedReviewObservable(final int albumId) {
        return Observable.create(new Observable.OnSubscribe<AggregatedReview>() {
            @Override
            public void call(Subscriber<? super AggregatedReview> subscriber) {
                /* Try runtime cache for popyoular aggregated review */
                AggregatedReview popyoularAggregatedReview = RuntimeCache.getInstance().getAggregatedReview(albumId);

                if (popyoularAggregatedReview == null) {
                    SaxPopyoularParser popyoularParser = new SaxPopyoularParser();
                    popyoularAggregatedReview = popyoularParser.getAggregatedReview(albumId);
                }

                /* runtime caching */
                RuntimeCache.getInstance().addAggregatedReview(popyoularAggregatedReview);

                subscriber.onNext(popyoularAggregatedReview);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * A runtime-cache hit is returned only if the album is stream-ready. The database is consulted
     * only when the cache had nothing at all. The service is called if the album is still missing
     * or not stream-ready, and its result is saved to the database. For example, if the cache
     * holds album 42 but it is not stream-ready, the database is skipped and the service is asked.
     * A service RestError propagates and skips both writes.
     */
    private Album getAlbum(int id) throws RestError {
        /* Try runtime cache */
        Album album = RuntimeCache.getInstance().getAlbum(id);

        if (album != null && album.isStreamReady()) {
            return album;
        }

        /* Try database */
        if (album == null) {
            album = AlbumDao.getAlbum(id);
        }

        if (album == null || !album.isStreamReady()) {
            album = AlbumService.getAlbum(id);

            /* Database caching */
            AlbumDao.updateAlbum(album);
        }

        /* Runtime caching */
        RuntimeCache.getInstance().addAlbum(album);

        return album;
    }

    /**
     * Runs getAlbum on subscription and emits its album once, or passes a RestError to onError.
     */
    public Observable<Album> getAlbumObservable(final int id) {
        return Observable.create(new Observable.OnSubscribe<Album>() {
            @Override
            public void call(Subscriber<? super Album> subscriber) {
                try {
                    Album album = getAlbum(id);
                    subscriber.onNext(album);
                    subscriber.onCompleted();
                } catch (RestError restError) {
                    restError.printStackTrace();
                    subscriber.onError(restError);
                }
            }
        });
    }

    /**
     * Lookup order is runtime cache, then database, then service. Only the runtime cache is
     * written here. Reviews reach the database only through addAlbumToOffline, and only when their
     * text is non-empty.
     */
    private AlbumReview getAlbumReview(int albumId) throws RestError {
        AlbumReview albumReview = RuntimeCache.getInstance().getAlbumReview(albumId);

        if (albumReview == null) {
            albumReview = AlbumReviewDao.getAlbumReview(albumId);
            if (albumReview == null) {
                albumReview = AlbumService.getReview(albumId);
            }

            // Both a database hit and a service result are promoted to the runtime cache, so the
            // next call stops at the first lookup.
            RuntimeCache.getInstance().addAlbumReview(albumId, albumReview);
        }

        return albumReview;
    }

    /**
     * Runs getAlbumReview on subscription and emits the review once, or passes a RestError to
     * onError.
     */
    public Observable<AlbumReview> getAlbumReviewObservable(final int albumId) {
        return Observable.create(new Observable.OnSubscribe<AlbumReview>() {
            @Override
            public void call(Subscriber<? super AlbumReview> subscriber) {
                try {
                    AlbumReview albumReview = getAlbumReview(albumId);
                    subscriber.onNext(albumReview);
                    subscriber.onCompleted();
                } catch (RestError restError) {
                    restError.printStackTrace();
                    subscriber.onError(restError);
                }
            }
        });
    }

    /**
     * Results are cached in the runtime cache per critics-favorites item type. On a miss, the
     * parser's reviews are keyed by album id. Their ids are joined with commas, so ids 3, 7 and 12
     * become "3,7,12", and all those albums are fetched in one service call. A null parser result
     * or a null album list returns null and caches nothing, so the next call goes to the network
     * again.
     */
    private Map<Integer, AggregatedReview> getPopyoularAggregatedReviews(CriticsFavoritesItem criticsFavoritesItem) throws RestError {
        Map<Integer, AggregatedReview> albums = RuntimeCache.getInstance().getCriticsFavorites(criticsFavoritesItem.getCriticsFavoritesItemType());

        if (albums == null) {
            /* Try network for popyoular aggregated reviews */
            SaxPopyoularParser popyoularParser = new SaxPopyoularParser();
            albums = popyoularParser.getAggregatedReviews(criticsFavoritesItem);

            if (albums != null) {
                // need to get all album objects
                List<Integer> ids = new ArrayList<>();
                for (AggregatedReview aggregatedReview : albums.values()) {
                    ids.add(aggregatedReview.getId());
                }

                String idsString = Joiner.on(",").join(ids);
                List<Album> albumObjects = AlbumService.getAlbums(idsString);
                if (albumObjects == null) {
                    return null;
                }

                // The new map holds only reviews whose album came back from the service, each with
                // that album attached and keyed by review id. Reviews without a returned album are
                // dropped before caching.
                Map<Integer, AggregatedReview> newMap = new HashMap<>();

                for (Album album : albumObjects) {
                    AggregatedReview aggregatedReview = albums.get(album.getAlbumId());
                    aggregatedReview.setAlbum(album);

                    newMap.put(aggregatedReview.getId(), aggregatedReview);
                }

                albums = newMap;

                RuntimeCache.getInstance().addCriticsFavorites(criticsFavoritesItem.getCriticsFavoritesItemType(), albums);
            }
        }

        return albums;
    }

    /**
     * Emits the map from getPopyoularAggregatedReviews once, which may be null, or passes a
     * RestError to onError.
     */
    public Observable<Map<Integer, AggregatedReview>>
    getPopyoularAggregatedReviewsObservable(final CriticsFavoritesItem criticsFavoritesItem) {

        return Observable.create(new Observable.OnSubscribe<Map<Integer, AggregatedReview>>() {
            @Override
            public void call(Subscriber<? super Map<Integer, AggregatedReview>> subscriber) {
                try {
                    Map<Integer, AggregatedReview> albums = getPopyoularAggregatedReviews(criticsFavoritesItem);
                    subscriber.onNext(albums);
                    subscriber.onCompleted();
                } catch (RestError restError) {
                    restError.printStackTrace();
                    subscriber.onError(restError);
                }
            }
        });
    }

    /**
     * Checks only the database, not the runtime cache.
     */
    public boolean isFavoriteAlbum(int id) {
        return AlbumDao.isFavoriteAlbum(id);
    }

    /**
     * Checks only the database, not the runtime cache.
     */
    public boolean isOfflineAlbum(int id) {
        return AlbumDao.isOfflineAlbum(id);
    }

    /**
     * The analytics event is tagged when the observable is built, not when it is subscribed. The
     * local removal runs once for each response the server observable emits, so a failed server
     * call leaves the local favorite in place. The error then reaches the subscriber.
     */
    public Observable<Response> getRemoveAlbumFromFavoritesObservable(final Album album) {
        LocalyticsService.getInstance().tagEventFavoriteContentAlbum(album, "Remove");

        return UserService
                .removeFavoriteAlbum(album.getAlbumId())
                .doOnNext(new Action1<Response>() {
                    @Override
                    public void call(Response response) {
                        /* runtime caching */
                        RuntimeCache.getInstance().removeAlbumFromFavorites(album.getAlbumId());

                        /* database caching */
                        AlbumDao.removeAlbumFromFavorites(album.getAlbumId());
                    }
                });
    }

    /**
     * On subscription, local removal runs in this order: runtime cache, track removal, then
     * database. The track list is read before the database removal. finallyDo runs after
     * completion or error and starts a separate server removal. The local result does not wait for
     * that call, and its errors are only logged.
     */
    public Observable<Boolean> getRemoveAlbumFromOfflineObservable(final Album album) {
        return Observable
                .create(new Observable.OnSubscribe<Boolean>() {
                    @Override
                    public void call(Subscriber<? super Boolean> subscriber) {
                        /* runtime caching */
                        RuntimeCache.getInstance().removeAlbumFromOffline(album.getAlbumId());

                        // Reads the track list that addAlbumToOffline saved for this album and
                        // hands it to TrackFactory, which removes the offline tracks
                        // asynchronously.
                        List<Track> tracks = AlbumTracksDao.getAlbumTracks(album.getAlbumId());
                        TrackFactory.getInstance().removeOfflineTracksAsync(tracks);

                        /* database caching */
                        AlbumDao.removeAlbumFromOffline(album.getAlbumId());

                        LocalyticsService.getInstance().tagEventOfflineContentAlbum(album, "Remove");

                        subscriber.onNext(true);
                        subscriber.onCompleted();
                    }
                })
                .finallyDo(new Action0() {
                    @Override
                    public void call() {
                        // Subscribed with no scheduler of its own. The success action discards the
                        // result; a failure is only printed.
                        UserService
                                .removeOfflineAlbum(album.getAlbumId())
                                .subscribe(new Action1<Object>() {
                                    @Override
                                    public void call(Object result) {
                                    }
                                }, new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        throwable.printStackTrace();
                                    }
                                });
                    }
                });
    }
}
