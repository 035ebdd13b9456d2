/*
 * Runs playlist operations against the backend and mirrors each result into the in-memory
 * RuntimeCache and the DAO-backed database. Most public methods return a cold RxJava Observable
 * that wraps a private blocking worker; callers subscribe on the io scheduler and observe on the
 * main thread. The add-to-playlist flow has two stages. Public add* methods first record analytics
 * attributes and route into addTracksToPlaylist, which stores the pending tracks and title in a
 * shared helper and opens a picker dialog. The server add is done later by
 * AddTracksToPlaylistTask, which resyncs and retries once. syncPlaylist compares stored and fresh
 * track lists, so offline playlists download new tracks and drop removed ones.
 */
package com.sellenia.wamp.factory;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import com.sellenia.wamp.App;
import com.sellenia.wamp.R;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.async.ParallelAsyncTask;
import com.sellenia.wamp.cache.RuntimeCache;
import com.sellenia.wamp.comparator.PlaylistRegisteredDateComparator;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.database.dao.OfflineTracksDao;
import com.sellenia.wamp.database.dao.PlaylistDao;
import com.sellenia.wamp.database.dao.PlaylistTracksDao;
import com.sellenia.wamp.fragment.dialog.MobileOffliningNotAllowedDialog;
import com.sellenia.wamp.fragment.upgrade.UpgradeFullscreenDialog;
import com.sellenia.wamp.helper.AddToPlaylistHelper;
import com.sellenia.wamp.interfaces.AddToPlaylistListener;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.model.FavoritePlaylist;
import com.sellenia.wamp.model.OfflinePlaylist;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.module.PlaylistModule;
import com.sellenia.wamp.offline.ArtworkDownloadManager;
import com.sellenia.wamp.offline.DownloadManager;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.service.PlaylistService;
import com.sellenia.wamp.service.UserService;
import com.sellenia.wamp.util.ToastUtils;
import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class PlaylistFactory {

    /**
     * Created lazily by getInstance on the first call and reused afterwards.
     */
    private static PlaylistFactory instance;

    /**
     * Shared across all calls. It carries the fragment manager, the pending tracks and title, and
     * the dialogs that were shown. addTracksToPlaylist does nothing until a fragment manager has
     * been set on it.
     */
    private static final AddToPlaylistHelper ADD_TO_PLAYLIST_HELPER = new AddToPlaylistHelper();

    private PlaylistFactory() {
        // hidden
    }

    public static PlaylistFactory getInstance() {
        if (instance == null) {
            instance = new PlaylistFactory();
        }
        return instance;
    }

    /**
     * Each subscription runs the work on the subscribing thread and then emits a single null
     * before completing. The analytics tag is sent before the attempt, so it is recorded even when
     * the backend call fails.
     */
    public Observable<Void> getAddPlaylistToFavoritesObservable(final Playlist playlist) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                LocalyticsService.getInstance().tagEventFavoriteContentPlaylist(playlist, "Add");
                try {
                    FavoritePlaylist favoritePlaylist = new FavoritePlaylist(playlist);
                    // The backend call comes first, so a RestError skips every cache and database
                    // write below and local state is left unchanged.
                    UserService.addFavoritePlaylist(favoritePlaylist.getUuid());
                    RuntimeCache.getInstance().addPlaylist(favoritePlaylist);
                    RuntimeCache.getInstance().addPlaylistToFavorites(favoritePlaylist);
                    PlaylistDao.addPlaylistToFavorites(favoritePlaylist);

                    subscriber.onNext(null);
                    subscriber.onCompleted();
                } catch (RestError restError) {
                    restError.printStackTrace();
                    subscriber.onError(restError);
                }
            }
        });
    }

    /**
     * Fetches a fresh copy of the playlist and persists it, then marks it offline with the current
     * time and queues track and artwork downloads. A null or empty uuid returns silently, so
     * callers still see success. A fetch failure records a failed offline-add analytics event with
     * an empty Playlist and rethrows. A failure while notifying the backend is only logged.
     */
    private void addPlaylistToOffline(String uuid, boolean updateBackend) throws RestError {
        if (uuid == null || uuid.isEmpty()) {
            return;
        }

        Playlist playlist;
        try {
            playlist = getPlaylist(uuid);
            // syncPlaylist runs before the DAO marks this playlist offline, so its download branch
            // only fires for a playlist that was already stored as offline. For a first-time add,
            // the explicit queueing below does the downloading.
            syncPlaylist(playlist);
        } catch (RestError restError) {
            restError.printStackTrace();
            GoogleAnalyticsFactory.addedOfflinePlaylist(App.getInstance(), new Playlist(), false);
            throw restError;
        }

        playlist.setOfflineDateAdded(System.currentTimeMillis());
        RuntimeCache.getInstance().addPlaylist(playlist);
        RuntimeCache.getInstance().addPlaylistToOffline(playlist);
        PlaylistDao.addPlaylistToOffline(playlist);

        DownloadManager.getInstance().addToQueueAsync(playlist.getTracks());
        ArtworkDownloadManager.getInstance().addPlaylistArtworkAsync(playlist);

        // A backend failure here is swallowed, so the local offline state and queued downloads
        // stay in place.
        if (updateBackend) {
            try {
                UserService.addOfflinePlaylist(uuid);
            } catch (RestError restError) {
                restError.printStackTrace();
            }
        }

        GoogleAnalyticsFactory.addedOfflinePlaylist(App.getInstance(), playlist, true);
    }

    /**
     * UI entry point. When observer is non-null it always gets a terminal signal: false and
     * completion for upgrade, no SD card, declined mobile data or failed authorization; true on
     * success; onError only when the OK-branch add fails. Allowing mobile offlining or authorizing
     * the device re-enters this method, which repeats the analytics tag and every check.
     */
    public void addPlaylistToOfflineAsync(final Playlist playlist, final FragmentActivity activity,
                                          final FragmentManager fragmentManager, final BaseObserver<Boolean> observer) {
        LocalyticsService.getInstance().tagEventOfflineContentPlaylist(playlist, "Add");

        // Basic subscribers see the upgrade dialog and get false before the offline privilege is
        // checked.
        if (UserSession.getInstance().getUserSubscription().isBasicSubscription()) {
            UpgradeFullscreenDialog.show(activity);

            if (observer != null) {
                observer.onNext(false);
                observer.onCompleted();
            }
            return;
        }

        switch (Utils.getOfflinePrivilege()) {
            case OK:
                getAddPlaylistToOfflineObservable(playlist.getUuid())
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

                                // Only errors that BaseObserver did not mark as handled get a
                                // toast. Network errors show the generic network message, and
                                // every other error is shown as having no tracks to add.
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
            case NO_SD_CARD:
                ToastUtils.show(R.string.no_sd_card_available_text, Toast.LENGTH_SHORT);

                if (observer != null) {
                    observer.onNext(false);
                    observer.onCompleted();
                }
                break;
            case NOT_ALLOWED_ON_3G:
                DialogFactory.getInstance().showMobileOffliningNotAllowedDialog(fragmentManager,
                        new MobileOffliningNotAllowedDialog.MobileOffliningAllowedListener() {
                            @Override
                            public void onMobileOffliningAllowed(boolean allow) {
                                if (allow) {
                                    // The user accepted mobile data, so the whole method runs
                                    // again from the start, including the subscription check and
                                    // the privilege switch.
                                    addPlaylistToOfflineAsync(playlist, activity, fragmentManager, observer);
                                } else {
                                    if (observer != null) {
                                        observer.onNext(false);
                                        observer.onCompleted();
                                    }
                                }
                            }
                        });
                break;
            case NOT_AUTHORIZED:

                MiscFactory.getInstance()
                        .getAuthorizeClientForOfflineContentObservable(Utils.getDeviceName())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new BaseObserver<Void>() {
                            @Override
                            public void onNext(Void aVoid) {
                                // Authorization succeeded, so the flow restarts and the privilege
                                // is re-evaluated.
                                addPlaylistToOfflineAsync(playlist, activity, fragmentManager, observer);
                            }

                            @Override
                            public void onError(RestError e) {
                                super.onError(e);

                                if (!e.isHandled()) {
                                    if (e.isNetworkError()) {
                                        ToastUtils.showNetworkError();
                                    } else {
                                        DialogFactory.getInstance().showDeviceAuthorizedErrorDialog(fragmentManager);
                                    }
                                }

                                // Unlike the OK branch, a failed authorization reports false and
                                // completion to the observer instead of onError.
                                if (observer != null) {
                                    observer.onNext(false);
                                    observer.onCompleted();
                                }
                            }
                        });
                break;
        }
    }

    /**
     * Clears the pending "Add To Playlist" analytics event and fills it with album attributes. It
     * then loads the album's tracks in the background and opens the picker under the album title.
     */
    public void addAlbumToPlaylist(final Album album) {
        if (album == null) {
            return;
        }

        LocalyticsService.getInstance().removeEvent("Add To Playlist");
        addAlbumAttributesToLocalyticsAddToPlaylistEvent(album);

        TrackFactory.getInstance().getAlbumTracksObservable(album.getAlbumId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<List<Track>>() {
                    @Override
                    public void onNext(List<Track> tracks) {
                        addTracksToPlaylist(tracks, album.getTitle());
                    }

                    @Override
                    public void onError(RestError e) {
                        super.onError(e);

                        if (!e.isHandled()) {
                            ToastUtils.showNetworkError();
                        }
                    }
                });
    }

    /**
     * Uses the playlist's tracks if they are already loaded. Otherwise it fetches the playlist by
     * uuid first, and an empty loaded list also takes this path.
     */
    public void addPlaylistToPlaylist(Playlist playlist) {
        if (playlist == null) {
            return;
        }

        LocalyticsService.getInstance().removeEvent("Add To Playlist");
        addPlaylistAttributesToLocalyticsAddToPlaylistEvent(playlist);

        if (playlist.getTracks() == null || playlist.getTracks().isEmpty()) {
            addPlaylistToPlaylist(playlist.getUuid());
        } else {
            addTracksToPlaylist(playlist.getTracks(), playlist.getPlaylistName());
        }
    }

    /**
     * Fetch path: getPlaylist may fall back to the cache or database. Any unhandled failure is
     * shown as a network error.
     */
    private void addPlaylistToPlaylist(String playlistUuid) {
        if (playlistUuid == null || playlistUuid.isEmpty()) {
            return;
        }

        getInstance().getPlaylistObservable(playlistUuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Playlist>() {
                    @Override
                    public void onNext(Playlist playlist) {
                        addTracksToPlaylist(playlist.getTracks(), playlist.getPlaylistName());
                    }

                    @Override
                    public void onError(RestError e) {
                        super.onError(e);

                        if (!e.isHandled()) {
                            ToastUtils.showNetworkError();
                        }
                    }
                });
    }

    /**
     * The single track is wrapped in a mutable list and the dialog title is left empty.
     */
    public void addTrackToPlaylist(Track track) {
        if (track == null) {
            return;
        }

        LocalyticsService.getInstance().removeEvent("Add To Playlist");
        addTrackAttributesToLocalyticsAddToPlaylistEvent(track);

        addTracksToPlaylist(new ArrayList<>(Collections.singletonList(track)), "");
    }

    /**
     * There is no null check here. A null or empty list reaches addTracksToPlaylist and triggers
     * its "no tracks" toast, provided its dialog guard passes.
     */
    public void addPlayQueueToPlaylist(List<Track> tracks) {
        LocalyticsService.getInstance().removeEvent("Add To Playlist");
        LocalyticsService.getInstance().addEventAttribute("Add To Playlist", "Content Type", "Play Queue");

        addTracksToPlaylist(tracks, "");
    }

    /**
     * Acts only when the helper has a fragment manager and no "addToPlaylistDialog" fragment is
     * already present, which stops dialogs from stacking. Because the empty check sits inside that
     * guard, empty input is ignored silently when the guard fails. Tracks and title are stored on
     * the helper before the async load so the dialogs can read them. With no own playlists the
     * create dialog is shown; otherwise the picker is shown.
     */
    public void addTracksToPlaylist(final List<Track> tracks, final String title) {
        if (ADD_TO_PLAYLIST_HELPER.getFragmentManager() != null
                && ADD_TO_PLAYLIST_HELPER.getFragmentManager().findFragmentByTag("addToPlaylistDialog") == null) {

            if (tracks == null || tracks.isEmpty()) {
                ToastUtils.show(R.string.no_tracks_to_add_to_playlist, Toast.LENGTH_SHORT);
                return;
            }

            ADD_TO_PLAYLIST_HELPER.setTracks(tracks);
            ADD_TO_PLAYLIST_HELPER.setTitle(title);

            PlaylistModule.getInstance().getOwnPlaylists()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<List<Playlist>>() {
                        @Override
                        public void onNext(List<Playlist> playlists) {
                            FragmentManager fragmentManager = ADD_TO_PLAYLIST_HELPER.getFragmentManager();
                            if (playlists == null || playlists.isEmpty()) {
                                ADD_TO_PLAYLIST_HELPER.setCreateNewPlaylistDialog(
                                        DialogFactory.getInstance().showCreateNewPlaylistDialog(fragmentManager, title));
                            } else {
                                // Collections.sort reorders the emitted list in place before it is
                                // handed to the dialog.
                                Collections.sort(playlists, new PlaylistRegisteredDateComparator(true));

                                ADD_TO_PLAYLIST_HELPER.setAddToPlaylistDialog(
                                        DialogFactory.getInstance().showAddToPlaylistDialog(fragmentManager, playlists, tracks, title));
                            }
                        }

                        @Override
                        public void onError(RestError e) {
                            super.onError(e);

                            // Errors already handled by BaseObserver get no further toast.
                            if (e.isHandled()) {
                                return;
                            }

                            if (e.isNetworkError()) {
                                ToastUtils.showNetworkError();
                            } else {
                                ToastUtils.show(R.string.could_not_add_to_playlist, Toast.LENGTH_SHORT);
                            }
                        }
                    });
        }
    }

    /**
     * Starts the task immediately. The outcome is reported by a toast and, if a listener is given,
     * by onTracksAdded with the result and the playlist object the task was created with.
     */
    public void addTracksToPlaylistAsync(Playlist playlist, List<Track> tracks, AddToPlaylistListener listener) {
        new AddTracksToPlaylistTask(playlist, tracks, listener).executeParallel();
    }

    /**
     * Clears the in-memory cache and the database together so the two stores stay consistent.
     */
    protected void clearAllPlaylists() {
        RuntimeCache.getInstance().clearAllPlaylists();
        PlaylistDao.clearAllPlaylists();
    }

    protected void clearOfflinePlaylists() {
        RuntimeCache.getInstance().clearOfflinePlaylists();
        PlaylistDao.clearOfflinePlaylists();
    }

    /**
     * Returns null when the name is null or the service returns no playlist, and subscribers then
     * receive a null item. A created playlist is written to the database first, then to the cache
     * as a user playlist.
     */
    private Playlist createNewPlaylist(String playlistName) throws RestError {
        if (playlistName == null) {
            return null;
        }

        Playlist playlist = UserService.createPlaylist(playlistName);
        if (playlist == null) {
            return null;
        }

        PlaylistDao.addUserPlaylist(playlist);

        RuntimeCache.getInstance().addPlaylist(playlist);
        RuntimeCache.getInstance().addUserPlaylist(playlist);

        return playlist;
    }

    /**
     * Always notifies the backend, because updateBackend is passed as true.
     */
    public Observable<Void> getAddPlaylistToOfflineObservable(final String uuid) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    addPlaylistToOffline(uuid, true);

                    subscriber.onNext(null);
                    subscriber.onCompleted();
                } catch (RestError restError) {
                    restError.printStackTrace();
                    subscriber.onError(restError);
                }
            }
        });
    }

    /**
     * Null lists, null entries and entries without a playlist are skipped. Each playlist's
     * RestError is logged and skipped, so the observable always emits one null and completes, even
     * when every add failed.
     */
    public Observable<Void> getAddPlaylistsToOfflineObservable(final List<OfflinePlaylist> offlinePlaylists, final boolean updateBackend) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                // create the offline playlists and download the tracks
                if (offlinePlaylists != null) {
                    for (OfflinePlaylist offlinePlaylist : offlinePlaylists) {
                        if (offlinePlaylist != null && offlinePlaylist.getPlaylist() != null) {
                            try {
                                addPlaylistToOffline(offlinePlaylist.getPlaylist().getUuid(), updateBackend);
                            } catch (RestError restError) {
                                restError.printStackTrace();
                            }
                        }
                    }
                }

                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        });
    }

    public Observable<Playlist> getCreateNewPlaylistObservable(final String playlistName) {
        return Observable.create(new Observable.OnSubscribe<Playlist>() {
            @Override
            public void call(Subscriber<? super Playlist> subscriber) {
                try {
                    Playlist playlist = createNewPlaylist(playlistName);

                    subscriber.onNext(playlist);
                    subscriber.onCompleted();
                } catch (RestError restError) {
                    restError.printStackTrace();
                    subscriber.onError(restError);
                }
            }
        });
    }

    /**
     * The server delete runs first, so a RestError stops the method before any local change. The
     * method then clears favorite and offline state, removes the cache entries, and finally
     * deletes the stored track rows and the playlist row.
     */
    private void deleteUserPlaylist(String uuid) throws RestError {
        PlaylistService.deletePlaylist(uuid);

        if (isFavoritePlaylist(uuid)) {
            RuntimeCache.getInstance().removePlaylistFromFavorites(uuid);
        }

        if (isOfflinePlaylist(uuid)) {
            ArtworkDownloadManager.getInstance().removePlaylistArtworkAsync(uuid);
            RuntimeCache.getInstance().removePlaylistFromOffline(uuid);

            // The stored tracks must be read here, before clearPlaylistTracks below deletes them,
            // or the offline files could not be found for removal.
            List<Track> oldTracks = PlaylistTracksDao.getPlaylistTracks(uuid);
            TrackFactory.getInstance().removeOfflineTracksAsync(oldTracks);
        }

        RuntimeCache.getInstance().deleteUserPlaylist(uuid);
        RuntimeCache.getInstance().deletePlaylist(uuid);

        PlaylistTracksDao.clearPlaylistTracks(uuid);
        PlaylistDao.deletePlaylist(uuid);
    }

    public Observable<Void> getDeleteUserPlaylistObservable(final String uuid) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    deleteUserPlaylist(uuid);

                    subscriber.onNext(null);
                    subscriber.onCompleted();
                } catch (RestError restError) {
                    restError.printStackTrace();
                    subscriber.onError(restError);
                }
            }
        });
    }

    public AddToPlaylistHelper getAddToPlaylistHelper() {
        return ADD_TO_PLAYLIST_HELPER;
    }

    /**
     * Resolution order: when logged in, server metadata plus a separate track fetch is used. A
     * server error is rethrown unless the database stores the playlist as offline. Without a
     * server result the method falls back to the cache, then the database, and fills in missing
     * tracks from the stored track rows. It returns null if the playlist is not found anywhere.
     */
    private Playlist getPlaylist(String uuid) throws RestError {
        Playlist playlist = null;

        if (UserSession.getInstance().isLoggedIn()) {
            try {
                playlist = PlaylistService.getPlaylist(uuid);
                playlist.setTracks(PlaylistService.getPlaylistTracks(uuid).getItems());
            } catch (RestError restError) {
                restError.printStackTrace();

                if (!PlaylistDao.isOfflinePlaylist(uuid)) {
                    throw restError;
                }
            }
        }

        if (playlist == null) {
            playlist = RuntimeCache.getInstance().getPlaylist(uuid);

            if (playlist == null) {
                playlist = PlaylistDao.getPlaylist(uuid, false);
            }

            if (playlist != null && playlist.getTracks() == null) {
                List<Track> tracks = PlaylistTracksDao.getPlaylistTracks(uuid);
                playlist.setTracks(tracks);
            }
        }

        return playlist;
    }

    /**
     * Returns an action for use in Rx chains. Null playlists and logged-out sessions are ignored.
     * Otherwise the sync runs on a new plain thread, so call returns at once and nothing from the
     * sync reaches the chain.
     */
    public static Action1<Playlist> syncPlaylistAsyncAction() {
        return new Action1<Playlist>() {
            @Override
            public void call(final Playlist playlist) {
                if (playlist == null || !UserSession.getInstance().isLoggedIn()) {
                    return;
                }

                new Thread() {
                    @Override
                    public void run() {
                        syncPlaylist(playlist);
                    }
                }.start();
            }
        };
    }

    /**
     * Writes the playlist row and replaces its stored track rows. The cache is updated only when
     * the playlist is not dirty, so a locally modified cached copy is not overwritten. For offline
     * playlists, the old and new track lists are compared to decide which files to download and
     * which to delete.
     */
    private static void syncPlaylist(Playlist playlist) {
        if (!playlist.isDirty()) {
            RuntimeCache.getInstance().addPlaylist(playlist);
        }

        PlaylistDao.addPlaylist(playlist);

        // Old rows are read before they are cleared so the offline comparison below has something
        // to compare against.
        List<Track> oldTracks = PlaylistTracksDao.getPlaylistTracks(playlist.getUuid());
        PlaylistTracksDao.clearPlaylistTracks(playlist.getUuid());
        PlaylistTracksDao.addPlaylistTracks(playlist.getTracks(), playlist.getUuid(), 0);

        if (PlaylistDao.isOfflinePlaylist(playlist.getUuid())) {
            // With no stored tracks, every current track counts as new and is queued for download.
            if (oldTracks == null) {
                if (playlist.getTracks() != null) {
                    DownloadManager.getInstance().addToQueue(playlist.getTracks());
                    ArtworkDownloadManager.getInstance().addPlaylistArtworkAsync(playlist);
                }
            } else {
                if (playlist.getTracks() == null) {
                    TrackFactory.getInstance().removeOfflineTracks(oldTracks);
                } else {
                    // A copy is used so that removing matched entries does not alter the
                    // playlist's own track list.
                    List<Track> newTracks = new ArrayList<>(playlist.getTracks());

                    // Each old track cancels at most one new track with the same id, so duplicates
                    // are counted. Example: old [5,7,7] and new [7,9]; 5 finds no match, the first
                    // 7 removes itself and the new 7, and the second 7 finds only 9. That leaves
                    // old [5,7] to delete and new [9] to download. The loop mutates the list
                    // returned by the DAO.
                    for (Iterator<Track> i = oldTracks.iterator(); i.hasNext(); ) {
                        int oldTrackId = i.next().getTrackId();

                        for (Iterator<Track> j = newTracks.iterator(); j.hasNext(); ) {
                            int newTrackId = j.next().getTrackId();

                            if (oldTrackId == newTrackId) {
                                i.remove();
                                j.remove();
                                break;
                            }
                        }
                    }

                    if (!oldTracks.isEmpty()) {
                        // oldTracks contains now the tracks to delete
                        TrackFactory.getInstance().removeOfflineTracks(oldTracks);
                    }

                    if (!newTracks.isEmpty()) {
                        // newTracks contains now the tracks to add
                        DownloadManager.getInstance().addToQueue(newTracks);
                        ArtworkDownloadManager.getInstance().addPlaylistArtworkAsync(playlist);
                    }
                }
            }
        }
    }

    public Observable<Playlist> getPlaylistObservable(final String uuid) {
        return Observable.create(new Observable.OnSubscribe<Playlist>() {
            @Override
            public void call(Subscriber<? super Playlist> subscriber) {
                try {
                    Playlist playlist = getPlaylist(uuid);

                    subscriber.onNext(playlist);
                    subscriber.onCompleted();
                } catch (RestError restError) {
                    restError.printStackTrace();
                    subscriber.onError(restError);
                }
            }
        });
    }

    /**
     * Reads the favorite flag from the database, not from the cache.
     */
    public boolean isFavoritePlaylist(String uuid) {
        return PlaylistDao.isFavoritePlaylist(uuid);
    }

    public boolean isOfflinePlaylist(String uuid) {
        return PlaylistDao.isOfflinePlaylist(uuid);
    }

    /**
     * The analytics tag is sent when the observable is built, not when it is subscribed. Local
     * favorite state is removed only inside doOnNext after the server responds, so an error leaves
     * cache and database unchanged.
     */
    public Observable<Response> getRemovePlaylistFromFavoritesObservable(final Playlist playlist) {
        LocalyticsService.getInstance().tagEventFavoriteContentPlaylist(playlist, "Remove");

        return UserService.removeFavoritePlaylist(playlist.getUuid())
                .doOnNext(new Action1<Response>() {
                    @Override
                    public void call(Response response) {
                        RuntimeCache.getInstance().removePlaylistFromFavorites(playlist.getUuid());
                        PlaylistDao.removePlaylistFromFavorites(playlist.getUuid());
                    }
                });
    }

    /**
     * Local offline state, artwork and track files are removed without waiting for the server, and
     * the observable always emits true.
     */
    public Observable<Boolean> getRemovePlaylistFromOfflineObservable(final Playlist playlist) {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                RuntimeCache.getInstance().removePlaylistFromOffline(playlist.getUuid());
                ArtworkDownloadManager.getInstance().removePlaylistArtworkAsync(playlist.getUuid());
                PlaylistDao.removePlaylistFromOffline(playlist.getUuid());

                List<Track> oldTracks = PlaylistTracksDao.getPlaylistTracks(playlist.getUuid());
                TrackFactory.getInstance().removeOfflineTracksAsync(oldTracks);

                LocalyticsService.getInstance().tagEventOfflineContentPlaylist(playlist, "Remove");

                subscriber.onNext(true);
                subscriber.onCompleted();
            }
        }).finallyDo(new Action0() {
            @Override
            public void call() {
                UserService.removeOfflinePlaylist(playlist.getUuid()).subscribe();
            }
        });
    }

    /**
     * Deletes by index on the server first, then updates the local list, count and duration. It
     * needs loaded tracks and a valid index. For offline playlists, the file is deleted only when
     * OfflineTracksDao returns a track for removal.
     */
    private void removeTrackFromPlaylist(Playlist playlist, int index) throws RestError {
        PlaylistService.deletePlaylistTracks(playlist.getUuid(), "" + index);

        Track track = playlist.getTracks().get(index);
        playlist.removeTrack(index);

        playlist.setCount(playlist.getCount() - 1);
        // Duration is reduced only when it would not go negative. Example: a total of 200 with a
        // track of 250 leaves the total at 200.
        if (playlist.getDuration() - track.getDuration() >= 0) {
            playlist.setDuration(playlist.getDuration() - track.getDuration());
        }

        if (isOfflinePlaylist(playlist.getUuid())) {
            Track trackToDelete = OfflineTracksDao.removeOfflineTrack(track);
            if (trackToDelete != null) {
                StorageFactory.getInstance().deleteFile(trackToDelete.getTrackId());
            }

            ArtworkDownloadManager.getInstance().addPlaylistArtworkAsync(playlist);
        }

        PlaylistDao.updatePlaylist(playlist, false);

        // Both the track id and its former index are passed, so the stored row at that position is
        // removed.
        PlaylistTracksDao.removePlaylistTrack(playlist.getUuid(), track.getTrackId(), index);

        RuntimeCache.getInstance().addPlaylist(playlist);
    }

    /**
     * The track at index is read and the "Remove" analytics event is sent before the server call,
     * so the event is recorded even if the removal fails. The emitted integer is the removed
     * index.
     */
    public Observable<Integer> getRemoveTrackFromPlaylistObservable(final Playlist playlist, final int index) {
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {
                LocalyticsService.getInstance().removeEvent("Add To Playlist");
                addTrackAttributesToLocalyticsAddToPlaylistEvent(playlist.getTracks().get(index));
                LocalyticsService.getInstance().sendEventAddToPlaylist("Remove");

                try {
                    removeTrackFromPlaylist(playlist, index);

                    subscriber.onNext(index);
                    subscriber.onCompleted();
                } catch (RestError restError) {
                    restError.printStackTrace();
                    subscriber.onError(restError);
                }
            }
        });
    }

    /**
     * Attributes accumulate on the "Add To Playlist" event. Callers clear the event first so
     * attributes from an earlier content type are not carried over.
     */
    private void addAlbumAttributesToLocalyticsAddToPlaylistEvent(Album album) {
        if (album == null) {
            return;
        }

        LocalyticsService.getInstance().addEventAttribute("Add To Playlist", "Artist ID", album.getArtistId());
        LocalyticsService.getInstance().addEventAttribute("Add To Playlist", "Artist Name", album.getArtist());
        LocalyticsService.getInstance().addEventAttribute("Add To Playlist", "Album ID", album.getAlbumId());
        LocalyticsService.getInstance().addEventAttribute("Add To Playlist", "Album Name", album.getTitle());
        LocalyticsService.getInstance().addEventAttribute("Add To Playlist", "Content Type", "Album");
    }

    private void addPlaylistAttributesToLocalyticsAddToPlaylistEvent(Playlist playlist) {
        if (playlist == null) {
            return;
        }

        LocalyticsService.getInstance().addEventAttribute("Add To Playlist", "Playlist ID", playlist.getUuid());
        LocalyticsService.getInstance().addEventAttribute("Add To Playlist", "Playlist Name", playlist.getPlaylistName());
        LocalyticsService.getInstance().addEventAttribute("Add To Playlist", "Content Type", "Playlist");
    }

    private void addTrackAttributesToLocalyticsAddToPlaylistEvent(Track track) {
        if (track == null) {
            return;
        }

        LocalyticsService.getInstance().addEventAttribute("Add To Playlist", "Artist ID", track.getArtistId());
        LocalyticsService.getInstance().addEventAttribute("Add To Playlist", "Artist Name", track.getArtist());
        LocalyticsService.getInstance().addEventAttribute("Add To Playlist", "Album ID", track.getAlbumId());
        LocalyticsService.getInstance().addEventAttribute("Add To Playlist", "Album Name", track.getAlbum());
        LocalyticsService.getInstance().addEventAttribute("Add To Playlist", "Track ID", track.getTrackId());
        LocalyticsService.getInstance().addEventAttribute("Add To Playlist", "Track Name", track.getTitle());
        LocalyticsService.getInstance().addEventAttribute("Add To Playlist", "Content Type", "Track");
    }

    /**
     * The server rename comes first; a RestError leaves the local name, database and cache
     * unchanged.
     */
    private void renamePlaylist(Playlist playlist, String newName) throws RestError {
        PlaylistService.updatePlaylist(playlist.getUuid(), newName);

        playlist.setPlaylistName(newName);
        PlaylistDao.updatePlaylist(playlist, false);

        RuntimeCache.getInstance().addPlaylist(playlist);
    }

    public Observable<Playlist> getRenamePlaylistObservable(final Playlist playlist, final String newName) {
        return Observable.create(new Observable.OnSubscribe<Playlist>() {
            @Override
            public void call(Subscriber<? super Playlist> subscriber) {
                try {
                    renamePlaylist(playlist, newName);

                    subscriber.onNext(playlist);
                    subscriber.onCompleted();
                } catch (RestError restError) {
                    restError.printStackTrace();
                    subscriber.onError(restError);
                }
            }
        });
    }

    /**
     * The track is read at the from index before reorderTrack runs, so the id passed to the DAO is
     * the track that was actually moved.
     */
    private void reorderPlaylistTrack(Playlist playlist, int from, int to) throws RestError {
        PlaylistService.movePlaylistTracks(playlist.getUuid(), "" + from, to);

        Track track = playlist.getTracks().get(from);
        playlist.reorderTrack(track, from, to);
        PlaylistDao.updatePlaylist(playlist, false);

        PlaylistTracksDao.reorderPlaylistTrack(playlist.getUuid(), track.getTrackId(), from, to);

        RuntimeCache.getInstance().addPlaylist(playlist);
    }

    public Observable<Playlist> getReorderPlaylistTrackObservable(final Playlist playlist, final int from, final int to) {
        return Observable.create(new Observable.OnSubscribe<Playlist>() {
            @Override
            public void call(Subscriber<? super Playlist> subscriber) {
                try {
                    reorderPlaylistTrack(playlist, from, to);

                    subscriber.onNext(playlist);
                    subscriber.onCompleted();
                } catch (RestError restError) {
                    restError.printStackTrace();
                    subscriber.onError(restError);
                }
            }
        });
    }

    /**
     * Holds the target playlist, tracks and listener. doInBackground performs the add, and
     * onPostExecute reports the result by toast and listener.
     */
    private class AddTracksToPlaylistTask extends ParallelAsyncTask<Void, Void, Boolean> {
        private Playlist playlist;
        private List<Track> tracks;
        private AddToPlaylistListener listener;

        public AddTracksToPlaylistTask(Playlist playlist, List<Track> tracks, AddToPlaylistListener listener) {
            this.playlist = playlist;
            this.tracks = tracks;
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return addTracksToPlaylist(playlist, tracks, true);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                ToastUtils.show(R.string.added_to_playlist, Toast.LENGTH_SHORT);
            } else {
                ToastUtils.show(R.string.could_not_add_to_playlist, Toast.LENGTH_SHORT);
            }

            if (listener != null) {
                listener.onTracksAdded(result, playlist);
            }
        }

        /**
         * Sends the comma-joined track ids to the server, appended at the current count. Example:
         * count 3 with tracks 11 and 12 sends "11,12" at index 3, and the count becomes 5. The
         * local track list changes only when it is consistent with the count. A server failure
         * with retry set refetches, resyncs and tries once more with retry off, so there are at
         * most two attempts.
         */
        private boolean addTracksToPlaylist(Playlist playlist, List<Track> tracks, boolean retry) {
            boolean result = false;

            if (tracks != null && !tracks.isEmpty()) {
                LocalyticsService.getInstance().sendEventAddToPlaylist("Add");

                // The copy keeps later changes to the caller's list from affecting this background
                // run.
                List<Track> tracksCopy = new ArrayList<>(tracks);
                List<Integer> trackIdList = new ArrayList<>();
                for (Track track : tracksCopy) {
                    trackIdList.add(track.getTrackId());
                }

                String itemIds = Joiner.on(",").join(trackIdList);
                int index = playlist.getCount();

                boolean added = false;
                try {
                    PlaylistService.addPlaylistTracks(playlist.getUuid(), itemIds, index);
                    added = true;
                } catch (RestError restError) {
                    restError.printStackTrace();
                }

                if (added) {
                    // load the stored tracks when the playlist has none loaded yet
                    if (playlist.getTracks() == null && playlist.getCount() > 0) {
                        List<Track> oldTracks = PlaylistTracksDao.getPlaylistTracks(playlist.getUuid());
                        // Stored rows are used only when their number matches the count, so a
                        // partial list is never treated as complete.
                        if (oldTracks != null && oldTracks.size() == playlist.getCount()) {
                            playlist.setTracks(oldTracks);
                        }
                    }

                    // Inserts at index only into an empty playlist or a fully loaded one, so
                    // tracks never land in the wrong position of a partial list. Otherwise only
                    // the count changes.
                    if (playlist.getCount() == 0 ||
                            (playlist.getTracks() != null && playlist.getTracks().size() == playlist.getCount())) {
                        playlist.addTracks(tracksCopy, index);
                        PlaylistTracksDao.addPlaylistTracks(tracksCopy, playlist.getUuid(), index);
                    }

                    playlist.setCount(index + tracksCopy.size());

                    if (isOfflinePlaylist(playlist.getUuid())) {
                        DownloadManager.getInstance().addToQueueAsync(tracksCopy);
                        ArtworkDownloadManager.getInstance().addPlaylistArtworkAsync(playlist);
                    }

                    PlaylistDao.updatePlaylist(playlist, false);
                    RuntimeCache.getInstance().addPlaylist(playlist);
                    result = true;
                } else if (retry) {
                    try {
                        Playlist newPlaylist = getPlaylist(playlist.getUuid());

                        syncPlaylist(newPlaylist);
                        result = addTracksToPlaylist(newPlaylist, tracksCopy, false);
                    } catch (RestError restError) {
                        restError.printStackTrace();
                    }
                }
            }

            return result;
        }
    }
}
