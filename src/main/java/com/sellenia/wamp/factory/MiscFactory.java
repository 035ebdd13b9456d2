/*
 * Provides app-wide helpers for the music client: RxJava observables that wrap blocking
 * UserService and ReportService calls, switches between offline, online and logged-out modes,
 * device and storage queries, and background searches. Observables built with Observable.create do
 * their work only when subscribed, on whatever scheduler the caller picks, and then emit one value
 * and complete or pass a RestError to onError. goOffline, goOnline, logIn and LogOutTask follow
 * one sequence: send the kill-all broadcast, clear the navigation stack, set the UserSession app
 * mode, then navigate. Searches and the offline-content check run as ParallelAsyncTask subclasses
 * that query DAOs or SearchService in doInBackground and hand the result to a listener in
 * onPostExecute. Shared state lives in other singletons such as UserSession, DownloadManager and
 * NavigationFactory; this class holds only its own lazily created instance.
 */
package com.sellenia.wamp.factory;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.os.StatFs;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Pair;
import android.widget.Toast;

import com.sellenia.wamp.App;
import com.sellenia.wamp.R;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.async.ParallelAsyncTask;
import com.sellenia.wamp.cache.RuntimeCache;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.database.dao.AlbumDao;
import com.sellenia.wamp.database.dao.ArtistDao;
import com.sellenia.wamp.database.dao.OfflinePlaysDao;
import com.sellenia.wamp.database.dao.OfflineTracksDao;
import com.sellenia.wamp.database.dao.PlaylistDao;
import com.sellenia.wamp.enums.AppMode;
import com.sellenia.wamp.enums.LoginAction;
import com.sellenia.wamp.enums.OfflineTrackState;
import com.sellenia.wamp.enums.SoundQuality;
import com.sellenia.wamp.fragment.dialog.RestoreOfflineContentDialog;
import com.sellenia.wamp.fragment.upgrade.UpgradeFullscreenDialog;
import com.sellenia.wamp.interfaces.FavoritesSearchListener;
import com.sellenia.wamp.interfaces.LoggedOutListener;
import com.sellenia.wamp.interfaces.SearchResultListener;
import com.sellenia.wamp.interfaces.UpdateUserSessionListener;
import com.sellenia.wamp.lastfm.ScrobbleController;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.model.Artist;
import com.sellenia.wamp.model.Client;
import com.sellenia.wamp.model.JsonList;
import com.sellenia.wamp.model.OfflineAlbum;
import com.sellenia.wamp.model.OfflinePlay;
import com.sellenia.wamp.model.OfflinePlaylist;
import com.sellenia.wamp.model.OfflineTrack;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.model.RecoverPasswordResponse;
import com.sellenia.wamp.model.SearchResult;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.offline.ArtworkDownloadManager;
import com.sellenia.wamp.offline.DownloadManager;
import com.sellenia.wamp.player.MusicService;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.service.LogoutService;
import com.sellenia.wamp.service.ReportService;
import com.sellenia.wamp.service.SearchService;
import com.sellenia.wamp.service.SessionService;
import com.sellenia.wamp.service.UserService;
import com.sellenia.wamp.util.CredentialsUtil;
import com.sellenia.wamp.util.NetworkUtils;
import com.sellenia.wamp.util.ToastUtils;

import java.util.Date;
import java.util.List;

import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

/**
 * Has no fields besides the singleton and a constant, so every method reads and changes state
 * through other singletons; callers reach it through getInstance.
 */
public class MiscFactory {
    /**
     * isTablet compares this against screenLayout after masking with SCREENLAYOUT_SIZE_MASK; a
     * device in this size bucket counts as a tablet even when its smallest width is below 600dp.
     */
    private static final int SCREENLAYOUT_SIZE_XLARGE = 0x00000004;

    /**
     * Created on the first getInstance call; every later call returns this same object.
     */
    private static MiscFactory instance;

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private MiscFactory() {
    }

    public static MiscFactory getInstance() {
        if (instance == null) {
            instance = new MiscFactory();
        }
        return instance;
    }

    /**
     * The Facebook link is made only when someone subscribes, on the subscriber's thread, so
     * callers pick a background scheduler with subscribeOn; success emits one null and completes,
     * and a RestError goes to onError.
     */
    public Observable<Void> getAddFacebookConnectionObservable(final String authToken) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    UserService.addFacebookConnection(authToken);

                    // null is the only value a Void observable can emit, so subscribers take this
                    // onNext as the success signal.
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
     * After the backend registers this device as an offline client, the session is fetched again
     * so UserSession shows the new authorization before onNext; a RestError from either call skips
     * onNext and goes to onError.
     */
    public Observable<Void> getAuthorizeClientForOfflineContentObservable(final String name) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    UserService.addOfflineClient(name);

                    // update user session
                    UserSession.getInstance().setSession(SessionService.getSession());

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
     * Runs synchronously on the calling thread: the track and artwork download managers are
     * stopped and their queues emptied first, then album, playlist and track records are cleared,
     * and only then are the offline track files and artwork files deleted.
     */
    protected void clearAllOfflineContent() {
        // stop the downloads
        DownloadManager.getInstance().stop();
        DownloadManager.getInstance().clearQueue();
        ArtworkDownloadManager.getInstance().stop();
        ArtworkDownloadManager.getInstance().clearQueue();

        // delete offline content from Album DAOs
        AlbumFactory.getInstance().clearOfflineAlbums();

        // delete offline content from Playlist DAOs
        PlaylistFactory.getInstance().clearOfflinePlaylists();

        // delete offline content from Track DAOs
        TrackFactory.getInstance().clearOfflineTracks();

        // Removes the offline track files through both the cache and regular storage deletes;
        // artwork is handled on the next line.
        clearAllOfflineFiles();

        // delete artwork files
        StorageFactory.getInstance().deleteAllFiles("/artwork");
    }

    /**
     * Local content is always wiped. The backend is called only when updateBackend is true, and a
     * RestError there is printed and swallowed, so the subscriber still receives onNext and
     * onCompleted even when the server call failed.
     */
    public Observable<Void> getClearAllOfflineContentObservable(final boolean updateBackend) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                clearAllOfflineContent();

                // delete offline content from the backend
                if (updateBackend) {
                    try {
                        UserService.removeAllOfflineContent();
                    } catch (RestError restError) {
                        restError.printStackTrace();
                    }
                }

                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Deletes /offline through both deleteAllCacheFiles and deleteAllFiles, so no copy is left in
     * either location; database rows and artwork are untouched.
     */
    protected void clearAllOfflineFiles() {
        // Delete offline tracks
        StorageFactory.getInstance().deleteAllCacheFiles("/offline");
        StorageFactory.getInstance().deleteAllFiles("/offline");
    }

    /**
     * Deletes the client on the backend first. Only when that client's unique key equals this
     * device's id are the session refreshed and local offline content wiped; deauthorizing another
     * device leaves local state as it is. If getSession throws, the backend removal has already
     * happened but local content is kept and the error goes to onError.
     */
    public Observable<Void> getDeauthorizeClientForOfflineContentObservable(final Client client) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                try {
                    // deauthorize client on backend
                    UserService.deleteOfflineClient(client.getId());

                    // if client is this client: deactivate all content
                    if (client.getUniqueKey().equals(Utils.getUniqueId())) {
                        // update user session
                        UserSession.getInstance().setSession(SessionService.getSession());

                        // Reached only after the session refresh succeeds, so the wipe never runs
                        // when getSession fails.
                        clearAllOfflineContent();
                    }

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
     * Reads versionCode for this app's own package; returns 0 when the lookup throws
     * NameNotFoundException.
     */
    public int getBuildNumber() {
        int buildNumber = 0;

        PackageManager manager = App.getInstance().getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(App.getInstance().getPackageName(), 0);
            buildNumber = info.versionCode;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return buildNumber;
    }

    /**
     * Divides by 1024 three times, giving binary gigabytes: 5,368,709,120 available bytes becomes
     * 5.0 and is shown as "5.00 GB". String.format uses the default locale, so the decimal
     * separator can be a comma.
     */
    public String getFreeSpace(String path) {
        double bytesAvailable = getAvailableBytes(path);
        return String.format("%.2f GB", bytesAvailable / 1024 / 1024 / 1024);
    }

    /**
     * Casts to double before multiplying, so the product cannot overflow int: 2,000,000 blocks of
     * 4096 bytes give 8,192,000,000 bytes, well beyond int range. Available blocks leave out
     * blocks reserved by the file system.
     */
    public double getAvailableBytes(String path) {
        StatFs statFs = new StatFs(path);
        return (double) statFs.getAvailableBlocks() * statFs.getBlockSize();
    }

    public String getUsedSpace(String path) {
        StatFs statFs = new StatFs(path);
        // Counts every block that is not available as used, reserved blocks included: 1,000,000
        // total and 250,000 available blocks of 4096 bytes give 3,072,000,000 bytes, shown as
        // "2.86 GB".
        double bytesAvailable = ((double) statFs.getBlockCount() - statFs.getAvailableBlocks()) * statFs.getBlockSize();
        return String.format("%.2f GB", bytesAvailable / 1024 / 1024 / 1024);
    }

    /**
     * Same package lookup as getBuildNumber, but returns versionName, or an empty string when the
     * lookup fails.
     */
    public String getVersionNumber() {
        String versionNumber = "";

        PackageManager manager = App.getInstance().getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(App.getInstance().getPackageName(), 0);
            versionNumber = info.versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionNumber;
    }

    /**
     * Users on a basic subscription only get the upgrade dialog. For everyone else the switch runs
     * in a fixed order: broadcast, navigation reset and OFFLINE mode, download stop, playlist
     * cache clear, optional playback stop, play-queue filtering, then the offline screens.
     */
    public void goOffline(Context context) {
        if (UserSession.getInstance().getUserSubscription().isBasicSubscription()) {
            // Nothing else changes for basic subscribers: the mode, downloads and playback stay as
            // they were.
            UpgradeFullscreenDialog.show(context);
        } else {
            // kill all other activities above our host
            Intent killAllIntent = new Intent("com.sellenia.wamp.action.KILL_ALL_ACTIVITIES");
            context.sendBroadcast(killAllIntent);

            // set app mode
            NavigationFactory.getInstance().clearNavigationStack();
            UserSession.getInstance().setAppMode(AppMode.OFFLINE);

            // stop all downloads
            DownloadManager.getInstance().stop();
            ArtworkDownloadManager.getInstance().stop();

            // clear runtime cache
            RuntimeCache.getInstance().clearPlaylists();

            // Playback continues only when both the source and the current track are offline. For
            // example, an offline track playing from an online source is still stopped.
            if (!MusicService.isOfflineSource() || !MusicService.isOfflineTrack()) {
                // stop playback unless an offline track from an offline source is playing
                MusicFactory.getAudioPlayer().stop();
            }

            // filter offline tracks from play queue
            PlayQueueFactory.getInstance().filterForOffline();

            // navigate to offline mode
            NavigationFactory.getInstance().goOffline(context);
        }
    }

    /**
     * Reverses goOffline: the mode becomes LOGGED_IN, downloads may resume, offline plays are
     * scrobbled and reported, the session is refreshed, and the home screen is shown.
     */
    public void goOnline(final Context context) {
        // kill all other activities above our host
        Intent killAllIntent = new Intent("com.sellenia.wamp.action.KILL_ALL_ACTIVITIES");
        context.sendBroadcast(killAllIntent);

        // set app mode
        NavigationFactory.getInstance().clearNavigationStack();
        UserSession.getInstance().setAppMode(AppMode.LOGGED_IN);

        // if was downloading something and still has a current track, restart downloads
        OfflineTrack currentTrack = DownloadManager.getInstance().getCurrentTrack();
        // Track downloads resume only when the manager still holds a current track in the
        // DOWNLOADING state; a null current track or any other state leaves them stopped.
        if (currentTrack != null && currentTrack.getState() == OfflineTrackState.DOWNLOADING) {
            DownloadManager.getInstance().start();
        }
        // Artwork downloads restart every time, whether or not track downloads resumed.
        ArtworkDownloadManager.getInstance().start();

        // report offline plays
        ScrobbleController.getInstance().scrobbleOfflinePlayedTracks();
        // Started and forgotten on the io scheduler. The report observable's body never calls
        // onError, because batchReportOffline catches RestError, so a bare subscribe() without an
        // error handler is used.
        getReportOfflinePlaysObservable().subscribeOn(Schedulers.io()).subscribe();

        // update user session
        AuthorizationFactory.getInstance().updateUserSessionAsync(new UpdateUserSessionListener() {
            // The callback is empty: showHome is called right after the request, and nothing here
            // waits for the session update.
            @Override
            public void onUserSessionUpdated() {

            }
        });

        NavigationFactory.getInstance().showHome(context);
    }

    /**
     * Nothing is returned directly; the answer arrives through the listener once
     * HasOfflineContentTask finishes its DAO query.
     */
    public void hasOfflineContent(OfflineContentListener listener) {
        new HasOfflineContentTask(listener).executeParallel();
    }

    /**
     * Reads the application's resource configuration, not that of any particular activity.
     */
    public boolean isLandscape() {
        return App.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean isTablet() {
        Configuration conf = App.getInstance().getResources().getConfiguration();
        // Either test alone is enough: a device in the xlarge layout bucket, or one whose smallest
        // width is 600dp or more (for example a 600dp device in the large bucket), counts as a
        // tablet.
        return ((conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == SCREENLAYOUT_SIZE_XLARGE) || (conf.smallestScreenWidthDp >= 600);
    }

    /**
     * Asks the package manager whether the device declares the microphone feature.
     */
    public boolean hasMicrophone() {
        return App.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    /**
     * Uses the same broadcast and stack clear as logout, but leaves the session, mode and stored
     * credentials untouched; it only opens the login screen with the given action.
     */
    public void logIn(Context context, LoginAction loginAction) {
        Intent killAllIntent = new Intent("com.sellenia.wamp.action.KILL_ALL_ACTIVITIES");
        context.sendBroadcast(killAllIntent);

        // clear navigation stack
        NavigationFactory.getInstance().clearNavigationStack();

        // show login
        NavigationFactory.getInstance().showLogin(context, loginAction);
    }

    /**
     * The listener runs only after LogOutTask has set LOGGED_OUT, removed the stored password and,
     * when a context was given, shown the login screen.
     */
    public void logOut(Context context, FragmentManager fragmentManager, LoggedOutListener listener) {
        new LogOutTask(context, fragmentManager, listener).executeParallel();
    }

    /**
     * Returns UserService's observable unchanged and sets no schedulers, so the caller chooses the
     * threads.
     */
    public Observable<RecoverPasswordResponse> getRecoverPasswordObservable(String username) {
        return UserService.recoverPassword(username);
    }

    /**
     * Local Facebook state is cleared on success, and also when the error is a RestError with
     * sub-status 9005; any other error leaves the local link in place. doOnError does not consume
     * the error, so subscribers still receive it.
     */
    public Observable<Response> getRemoveFacebookConnectionObservable() {
        return UserService.removeFacebookConnection()
                .doOnNext(new Action1<Response>() {
                    @Override
                    public void call(Response response) {
                        removeFacebookConnection();
                    }
                })
                .doOnError(new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (throwable instanceof RestError) {
                            int subStatus = ((RestError) throwable).getSubStatus();
                            if (subStatus == 9005) {
                                removeFacebookConnection();
                            }
                        }
                    }
                });
    }

    /**
     * Sets the user's stored Facebook uid to 0 and logs out through FacebookFactory with a null
     * callback.
     */
    private void removeFacebookConnection() {
        UserSession.getInstance().getUser().updateFacebookUid(0L);
        FacebookFactory.getInstance().logoutAsync(null);
    }

    /**
     * Branches on the offline privilege: NOT_AUTHORIZED and NOT_ALLOWED_ON_3G go to the listener,
     * NO_SD_CARD shows a toast and does not notify the listener, and only OK contacts the backend.
     * Any other value does nothing.
     */
    public void restoreOfflineContent(Client client, final RestoreOfflineContentDialog.RestoreOfflineContentListener listener) {
        switch (Utils.getOfflinePrivilege()) {
            case NOT_AUTHORIZED:
                if (listener != null) {
                    listener.onNotAuthorized();
                }
                break;
            case NOT_ALLOWED_ON_3G:
                if (listener != null) {
                    listener.onNotAllowedOn3G();
                }
                break;
            case NO_SD_CARD:
                ToastUtils.show(R.string.no_sd_card_available_text, Toast.LENGTH_SHORT);
                break;
            case OK:
                // zip waits for both the album and playlist requests and pairs their items. If
                // either request fails, zip fails too and onNext never runs, so the listener never
                // gets a partial result.
                Observable.zip(UserService.getOfflineAlbums(client.getId()), UserService.getOfflinePlaylists(client.getId()), new Func2<JsonList<OfflineAlbum>, JsonList<OfflinePlaylist>, Pair<List<OfflineAlbum>, List<OfflinePlaylist>>>() {
                    @Override
                    public Pair<List<OfflineAlbum>, List<OfflinePlaylist>> call(JsonList<OfflineAlbum> offlineAlbums, JsonList<OfflinePlaylist> offlinePlaylists) {
                        return new Pair<>(offlineAlbums.getItems(), offlinePlaylists.getItems());
                    }
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new BaseObserver<Pair<List<OfflineAlbum>, List<OfflinePlaylist>>>() {

                            // Runs on the Android main thread because of observeOn; first holds
                            // the albums and second the playlists.
                            @Override
                            public void onNext(Pair<List<OfflineAlbum>, List<OfflinePlaylist>> offlineContent) {
                                if (listener != null) {
                                    listener.onOfflineContentRetrieved(offlineContent.first, offlineContent.second);
                                }
                            }

                            @Override
                            public void onError(RestError e) {
                                super.onError(e);
                                if (!e.isHandled()) {
                                    if (e.isNetworkError()) {
                                        ToastUtils.showNetworkError();
                                    }
                                }
                            }
                        });
                break;
            default:
                break;
        }
    }

    public void search(String query, int maxNumberOfResults, SearchResultListener listener) {
        new SearchTask(query, maxNumberOfResults, listener).executeParallel();
    }

    public void searchFavorites(String query, int maxNumberOfAlbums, int maxNumberOfArtists, int maxNumberOfTracks, int maxNumberOfPlaylists, FavoritesSearchListener listener) {
        new SearchFavoritesTask(query, maxNumberOfAlbums, maxNumberOfArtists, maxNumberOfTracks, maxNumberOfPlaylists,
                listener).executeParallel();
    }

    public void searchOfflineContent(String query, int maxNumberOfTracks, SearchResultListener listener) {
        new SearchOfflineContentTask(query, maxNumberOfTracks, listener).executeParallel();
    }

    /**
     * Emits only the items of the returned JsonList, as one list, and then completes; a RestError
     * goes to onError instead.
     */
    public Observable<List<Client>> getClientsObservable(final String filter) {
        return Observable.create(new Observable.OnSubscribe<List<Client>>() {
            @Override
            public void call(Subscriber<? super List<Client>> subscriber) {
                try {
                    List<Client> clients = UserService.getClients(filter).getItems();
                    subscriber.onNext(clients);
                    subscriber.onCompleted();
                } catch (RestError restError) {
                    restError.printStackTrace();
                    subscriber.onError(restError);
                }
            }
        });
    }

    /**
     * Sends stored offline plays only when the user is logged in or on Wi-Fi. It always emits null
     * and completes, even when reporting stops partway.
     */
    public Observable<Void> getReportOfflinePlaysObservable() {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            // At most this many plays go into one ReportService call.
            private static final int OFFLINE_REPORT_BATCH_SIZE = 300;

            @Override
            public void call(Subscriber<? super Void> subscriber) {
                if (UserSession.getInstance().isLoggedIn() || NetworkUtils.isWifi()) {
                    List<OfflinePlay> offlinePlays = OfflinePlaysDao.getOfflinePlays();
                    if (offlinePlays != null) {
                        batchReportOffline(offlinePlays);
                    }
                }

                subscriber.onNext(null);
                subscriber.onCompleted();
            }

            // Works through the list in slices, and a slice is deleted locally only after the
            // server accepts it. The first RestError ends the loop, so that slice and all later
            // ones stay stored for the next attempt. Example: 650 plays go out as 0–300, 300–600
            // and 600–650; if the second call fails, 350 plays remain.
            private void batchReportOffline(List<OfflinePlay> offlinePlays) {
                for (int i = 0; i < offlinePlays.size(); i += OFFLINE_REPORT_BATCH_SIZE) {
                    try {
                        // subList returns a view over offlinePlays, and Math.min trims the last
                        // slice so it ends exactly at size.
                        List<OfflinePlay> batchOfflinePlays = offlinePlays.subList(i, Math.min(i + OFFLINE_REPORT_BATCH_SIZE, offlinePlays.size()));
                        ReportService.reportOfflinePlays(batchOfflinePlays);
                        OfflinePlaysDao.deleteOfflinePlays(batchOfflinePlays);
                    } catch (RestError restError) {
                        restError.printStackTrace();
                        break;
                    }
                }
            }
        });
    }

    /**
     * Stores the play locally with the current time and the quality's enum name. With a null
     * soundQuality nothing is stored, yet the subscriber still gets onNext and onCompleted.
     */
    public Observable<Void> getStoreOfflinePlayObservable(final double duration, final int trackId, final SoundQuality soundQuality){
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                if(soundQuality != null) {
                    OfflinePlaysDao.addOfflinePlay(new OfflinePlay(soundQuality.name(), new Date(), duration, trackId));
                }

                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        });
    }


    /**
     * Searches only downloaded tracks, up to maxNumberOfTracks, and wraps them in a SearchResult
     * that holds only tracks.
     */
    private class SearchOfflineContentTask extends ParallelAsyncTask<Void, Void, SearchResult> {
        private String searchString;
        private int maxNumberOfTracks;
        private SearchResultListener listener;

        public SearchOfflineContentTask(String searchString, int maxNumberOfTracks, SearchResultListener listener) {
            this.searchString = searchString;
            this.maxNumberOfTracks = maxNumberOfTracks;
            this.listener = listener;
        }

        @Override
        protected SearchResult doInBackground(Void... params) {
            List<Track> tracks = OfflineTracksDao.searchOfflineTracks(searchString, maxNumberOfTracks);
            return new SearchResult(tracks);
        }

        @Override
        protected void onPostExecute(SearchResult searchResult) {
            if (listener != null) {
                listener.onSearchResultRetrieved(searchResult);
            }
        }
    }

    /**
     * Albums, tracks and playlists come from offline DAO searches and artists from favorite
     * artists, each with its own limit; the four queries run one after another on the background
     * thread.
     */
    private class SearchFavoritesTask extends ParallelAsyncTask<Void, Void, SearchResult> {
        private String searchString;
        private int maxNumberOfAlbums;
        private int maxNumberOfArtists;
        private int maxNumberOfTracks;
        private int maxNumberOfPlaylists;
        private FavoritesSearchListener listener;

        public SearchFavoritesTask(String searchString, int maxNumberOfAlbums, int maxNumberOfArtists, int maxNumberOfTracks, int
                maxNumberOfPlaylists,
                                   FavoritesSearchListener listener) {
            this.searchString = searchString;
            this.maxNumberOfAlbums = maxNumberOfAlbums;
            this.maxNumberOfArtists = maxNumberOfArtists;
            this.maxNumberOfTracks = maxNumberOfTracks;
            this.maxNumberOfPlaylists = maxNumberOfPlaylists;
            this.listener = listener;
        }

        @Override
        protected SearchResult doInBackground(Void... params) {
            List<Album> albums = AlbumDao.searchOfflineAlbums(searchString, maxNumberOfAlbums);
            List<Artist> artists = ArtistDao.searchFavoriteArtists(searchString, maxNumberOfArtists);
            List<Track> tracks = OfflineTracksDao.searchOfflineTracks(searchString, maxNumberOfTracks);
            List<Playlist> playlists = PlaylistDao.searchOfflinePlaylists(searchString, maxNumberOfPlaylists);
            return new SearchResult(albums, artists, tracks, playlists);
        }

        @Override
        protected void onPostExecute(SearchResult searchResult) {
            if (listener != null) {
                listener.onFavoritesSearchFinished(searchResult);
            }
        }
    }

    /**
     * Runs four separate online searches, each from offset 0 with the same limit. A RestError in
     * one leaves that list null while the others still run, so listeners must handle null lists.
     */
    private class SearchTask extends ParallelAsyncTask<Void, Void, SearchResult> {
        private String query;
        private int maxNumberOfResults;
        private SearchResultListener listener;

        public SearchTask(String query, int maxNumberOfResults, SearchResultListener listener) {
            this.query = query;
            this.maxNumberOfResults = maxNumberOfResults;
            this.listener = listener;
        }

        @Override
        protected SearchResult doInBackground(Void... params) {
            List<Album> albums = null;
            List<Artist> artists = null;
            List<Playlist> playlists = null;
            List<Track> tracks = null;

            try {
                albums = SearchService.getAlbums(query, 0, maxNumberOfResults).getItems();
            } catch (RestError restError) {
                restError.printStackTrace();
            }

            try {
                artists = SearchService.getArtists(query, 0, maxNumberOfResults).getItems();
            } catch (RestError restError) {
                restError.printStackTrace();
            }

            try {
                playlists = SearchService.getPlaylists(query, 0, maxNumberOfResults).getItems();
            } catch (RestError restError) {
                restError.printStackTrace();
            }

            try {
                tracks = SearchService.getTracks(query, 0, maxNumberOfResults).getItems();
            } catch (RestError restError) {
                restError.printStackTrace();
            }

            // The constructor takes tracks before playlists. For example, if only getPlaylists
            // failed, albums, artists and tracks are filled and playlists is null.
            return new SearchResult(albums, artists, tracks, playlists);
        }

        @Override
        protected void onPostExecute(SearchResult searchResult) {
            if (listener != null) {
                listener.onSearchResultRetrieved(searchResult);
            }
        }
    }

    /**
     * Works in three phases: onPreExecute shows a progress dialog; doInBackground stops playback
     * and downloads and ends third-party and server sessions; onPostExecute switches to
     * LOGGED_OUT, removes the stored password and returns to login.
     */
    private class LogOutTask extends ParallelAsyncTask<Void, Void, Void> {
        private DialogFragment logoutProgress;
        private Context context;
        private FragmentManager fragmentManager;
        private LoggedOutListener listener;

        public LogOutTask(Context context, FragmentManager fragmentManager, LoggedOutListener listener) {
            this.context = context;
            this.fragmentManager = fragmentManager;
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            // Display the progress dialog
            logoutProgress = DialogFactory.getInstance().showProgressDialog(fragmentManager, R.string.logout_progress_title);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Stop music
            MusicFactory.getAudioPlayer().stop();
            PlayQueueFactory.getInstance().clearAll();

            // Stop downloads
            DownloadManager.getInstance().stop();
            ArtworkDownloadManager.getInstance().stop();

            // Log out from third party services
            switch (UserSession.getInstance().getLogin().getLoginType()) {
                case "facebook":
                    FacebookFactory.getInstance().logOut();
                    break;
                case "twitter":
                    TwitterFactory.getInstance().logOut();
                    break;
            }

            // Do the logout from session service
            try {
                // A server-side failure is only printed; the local logout in onPostExecute still
                // happens.
                LogoutService.logout();
            } catch (RestError restError) {
                restError.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Set the app mode
            UserSession.getInstance().setAppMode(AppMode.LOGGED_OUT);

            // Remove credentials
            CredentialsUtil.remove("password");

            // Remove the progress dialog
            if (logoutProgress != null && logoutProgress.isResumed()) {
                // dismiss commits a fragment transaction, which fails after the host has saved its
                // state, so the dialog is dismissed only while it is resumed.
                logoutProgress.dismiss();
            }

            // Return to login
            if (context != null) {
                // kill all other activities above our host
                Intent killAllIntent = new Intent("com.sellenia.wamp.action.KILL_ALL_ACTIVITIES");
                // Runs only when a context was given; with a null context the navigation is
                // skipped, but the listener below is still notified.
                context.sendBroadcast(killAllIntent);

                // clear navigation stack
                NavigationFactory.getInstance().clearNavigationStack();

                // show login
                NavigationFactory.getInstance().showLogin(context, LoginAction.STANDARD);
            }

            // Called last, after the mode, the credentials and the navigation have all been
            // updated.
            if (listener != null) {
                listener.onLoggedOut();
            }
        }
    }

    /**
     * Reports whether any offline track is stored; only tracks are checked, not albums or
     * playlists.
     */
    private class HasOfflineContentTask extends ParallelAsyncTask<Void, Void, Boolean> {
        private OfflineContentListener listener;

        public HasOfflineContentTask(OfflineContentListener listener) {
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return OfflineTracksDao.hasOfflineTracks();
        }

        @Override
        protected void onPostExecute(Boolean hasOfflineContent) {
            if (listener != null) {
                listener.onHasOfflineContent(hasOfflineContent);
            }
        }
    }


    /**
     * Callback for hasOfflineContent; it receives the result of a single track check in the DAO.
     */
    public interface OfflineContentListener {
        void onHasOfflineContent(boolean hasOfflineContent);
    }
}
