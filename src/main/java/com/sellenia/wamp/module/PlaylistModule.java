/*
 * Lazily created singleton that gives playlist data as RxJava Observables in three flows. Favorite
 * playlists and the user's own playlists are fetched through UserService. When the response came
 * from the network, its items replace the runtime cache and DAO copies; a null item list falls
 * back to the cache and then the DAO. For favorites this caching applies only when the user is the
 * logged-in one. Offline playlists are read from the runtime cache, or else from the DAO with the
 * cache seeded, then filtered of entries without a uuid.
 */
package com.sellenia.wamp.module;

import android.support.annotation.Nullable;

import com.sellenia.wamp.cache.RuntimeCache;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.database.dao.PlaylistDao;
import com.sellenia.wamp.model.FavoritePlaylist;
import com.sellenia.wamp.model.JsonList;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.rest.RestUtils;
import com.sellenia.wamp.service.UserService;

import java.util.Iterator;
import java.util.List;

import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;

public class PlaylistModule {

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static PlaylistModule instance;

    private PlaylistModule() {
    }

    public static PlaylistModule getInstance() {
        if (instance == null) {
            instance = new PlaylistModule();
        }
        return instance;
    }

    /**
     * Each subscription repeats the request. It then emits one list, which may be null, and
     * completes, or delivers the RestError through onError.
     */
    public Observable<List<FavoritePlaylist>> getFavoritePlaylists(final int userId) {

        return Observable.create(new Observable.OnSubscribe<List<FavoritePlaylist>>() {
            @Override
            public void call(Subscriber<? super List<FavoritePlaylist>> subscriber) {
                List<FavoritePlaylist> favoritePlaylists = null;
                RestError error = null;

                // Only the logged-in user's favorites touch the cache and DB. The session login
                // must be set, or this throws.
                if (userId == UserSession.getInstance().getLogin().getUserId()) {
                    try {
                        Response response = UserService.getFavoritePlaylists(userId);
                        favoritePlaylists = RestUtils.getBodyAs(response, JsonList.FavoritePlaylist.class).getItems();

                        // Add playlists to runtime cache and DB
                        if (favoritePlaylists != null && RestUtils.isResponseFromNetwork(response)) {
                            // Clearing and then adding makes the cache and DB mirror this
                            // response. The step is skipped when isResponseFromNetwork is false.
                            RuntimeCache.getInstance().clearFavoritePlaylists();
                            RuntimeCache.getInstance().addPlaylistsToFavorites(favoritePlaylists);
                            PlaylistDao.clearFavoritePlaylists();
                            PlaylistDao.addPlaylistsToFavorites(favoritePlaylists);
                        }

                        // Only a null item list triggers the fallback; an empty list is emitted as
                        // is.
                        if (favoritePlaylists == null) {
                            // Get favorites from runtime cache
                            favoritePlaylists = RuntimeCache.getInstance().getFavoritePlaylists();
                        }

                        if (favoritePlaylists == null) {
                            // Get favorites from DB
                            favoritePlaylists = PlaylistDao.getFavoritePlaylists();
                        }

                    } catch (RestError restError) {
                        restError.printStackTrace();
                        // On a RestError no local fallback is tried, so the error is the only
                        // signal.
                        error = restError;
                    }
                } else {
                    try {
                        Response response = UserService.getFavoritePlaylists(userId);
                        // Other users' favorites bypass the cache and DB, so a null item list is
                        // emitted as null.
                        favoritePlaylists = RestUtils.getBodyAs(response, JsonList.FavoritePlaylist.class).getItems();

                    } catch (RestError restError) {
                        restError.printStackTrace();
                        error = restError;
                    }
                }

                if (error != null) {
                    subscriber.onError(error);
                } else {
                    subscriber.onNext(favoritePlaylists);
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * Runs getOfflinePlaylists on subscription, emits its result (which may be null) and
     * completes; there is no onError path.
     */
    public Observable<List<Playlist>> getOfflinePlaylistsObservable() {
        return Observable.create(new Observable.OnSubscribe<List<Playlist>>() {
            @Override
            public void call(final Subscriber<? super List<Playlist>> subscriber) {
                subscriber.onNext(getOfflinePlaylists());
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Tries the cache first and the DAO second. The filter below removes entries from the returned
     * list itself, so that list must support Iterator.remove.
     */
    @Nullable
    public List<Playlist> getOfflinePlaylists() {
        // Get offline playlists from runtime cache
        List<Playlist> offlinePlaylists = RuntimeCache.getInstance().getOfflinePlaylists();

        // Get offline playlists from DB
        if (offlinePlaylists == null) {
            offlinePlaylists = PlaylistDao.getOfflinePlaylists();

            // Add playlists to runtime cache
            if (offlinePlaylists != null) {
                // Seeds the cache with the DAO result so later calls skip the DAO.
                RuntimeCache.getInstance().addPlaylistsToOffline(offlinePlaylists);
            }
        }

        // Remove null playlists and playlists without uuid
        if (offlinePlaylists != null) {
            Iterator<Playlist> iterator = offlinePlaylists.iterator();
            Playlist playlist;
            while (iterator.hasNext()) {
                playlist = iterator.next();
                // Drops null playlists and those whose uuid is null or empty. For example, of
                // three playlists whose uuids are set, empty and null, only the first remains.
                if (playlist == null || playlist.getUuid() == null || playlist.getUuid().isEmpty()) {
                    iterator.remove();
                }
            }
        }

        return offlinePlaylists;
    }

    /**
     * UserService.getPlaylists takes no user id. Here caching depends only on the response coming
     * from the network and the list being non-null, not on any user check.
     */
    public Observable<List<Playlist>> getOwnPlaylists() {
        return Observable.create(new Observable.OnSubscribe<List<Playlist>>() {
            @Override
            public void call(Subscriber<? super List<Playlist>> subscriber) {
                List<Playlist> ownPlaylists = null;
                RestError error = null;

                try {
                    Response response = UserService.getPlaylists();
                    ownPlaylists = RestUtils.getBodyAs(response, JsonList.Playlist.class).getItems();

                    // Add playlists to runtime cache and DB
                    if (ownPlaylists != null && RestUtils.isResponseFromNetwork(response)) {
                        // Uses the same clear-then-add replacement as the favorites flow, but
                        // writes to the user-playlist stores.
                        RuntimeCache.getInstance().clearUserPlaylists();
                        RuntimeCache.getInstance().addUserPlaylists(ownPlaylists);
                        PlaylistDao.clearUserPlaylists();
                        PlaylistDao.addUserPlaylists(ownPlaylists);
                    }

                    // Only null triggers the fallback, first to the cache and then to the DB.
                    if (ownPlaylists == null) {
                        // Get playlists from runtime cache
                        ownPlaylists = RuntimeCache.getInstance().getUserPlaylists();
                    }

                    if (ownPlaylists == null) {
                        // Get playlists from DB
                        ownPlaylists = PlaylistDao.getUserPlaylists();
                    }

                } catch (RestError restError) {
                    restError.printStackTrace();
                    // Failure is reported through onError, with no fallback to cached or stored
                    // playlists.
                    error = restError;
                }

                if (error != null) {
                    subscriber.onError(error);
                } else {
                    subscriber.onNext(ownPlaylists);
                    subscriber.onCompleted();
                }
            }
        });
    }
}
