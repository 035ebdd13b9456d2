/*
 * Lazily created singleton that serves album data as RxJava Observables. getFavoriteAlbums fetches
 * a user's favorites through UserService. For the logged-in user, a network response replaces the
 * runtime cache and DAO copies, and a null item list falls back to the cache and then the
 * database. getOfflineAlbums reads from the runtime cache, falls back to the DAO and seeds the
 * cache, then strips invalid entries. Work runs when a subscriber subscribes, not when the
 * Observable is built.
 */
package com.sellenia.wamp.module;

import android.support.annotation.Nullable;

import com.sellenia.wamp.cache.RuntimeCache;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.database.dao.AlbumDao;
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.model.FavoriteAlbum;
import com.sellenia.wamp.model.JsonList;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.rest.RestUtils;
import com.sellenia.wamp.service.UserService;

import java.util.Iterator;
import java.util.List;

import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;

public class AlbumModule {

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static AlbumModule instance;

    private AlbumModule() {
    }

    public static AlbumModule getInstance() {
        if (instance == null) {
            instance = new AlbumModule();
        }
        return instance;
    }

    /**
     * Each subscription repeats the request. It then emits exactly one list, which may be null,
     * and completes; otherwise it signals the RestError through onError.
     */
    public Observable<List<FavoriteAlbum>> getFavoriteAlbums(final int userId) {

        return Observable.create(new Observable.OnSubscribe<List<FavoriteAlbum>>() {
            @Override
            public void call(Subscriber<? super List<FavoriteAlbum>> subscriber) {
                List<FavoriteAlbum> favoriteAlbums = null;
                RestError error = null;

                // Only the logged-in user's favorites are cached and stored. The session login
                // must be present here, or this throws.
                if (userId == UserSession.getInstance().getLogin().getUserId()) {
                    try {
                        Response response = UserService.getFavoriteAlbums(userId);
                        favoriteAlbums = RestUtils.getBodyAs(response, JsonList.FavoriteAlbum.class).getItems();

                        // Add favorites to runtime cache and DB
                        if (favoriteAlbums != null && RestUtils.isResponseFromNetwork(response)) {
                            // Clearing before adding makes the cache and DB mirror this response
                            // exactly, dropping favorites the server no longer lists. The whole
                            // step is skipped when isResponseFromNetwork is false.
                            RuntimeCache.getInstance().clearFavoriteAlbums();
                            RuntimeCache.getInstance().addAlbumsToFavorites(favoriteAlbums);
                            AlbumDao.clearFavoriteAlbums();
                            AlbumDao.addAlbumsToFavorites(favoriteAlbums);
                        }

                        // Only a null item list triggers the fallback to the cache and then the
                        // DB; an empty list is kept and emitted as is.
                        if (favoriteAlbums == null) {
                            // Get favorites from runtime cache
                            favoriteAlbums = RuntimeCache.getInstance().getFavoriteAlbums();
                        }

                        if (favoriteAlbums == null) {
                            // Get favorites from DB
                            favoriteAlbums = AlbumDao.getFavoriteAlbums();
                        }

                    } catch (RestError restError) {
                        restError.printStackTrace();
                        // On a RestError no cache or DB fallback is tried; the error is the only
                        // thing the subscriber receives.
                        error = restError;
                    }

                } else {
                    try {
                        Response response = UserService.getFavoriteAlbums(userId);
                        // Favorites of any other user bypass the cache and DB, so a null item list
                        // is emitted as null.
                        favoriteAlbums = RestUtils.getBodyAs(response, JsonList.FavoriteAlbum.class).getItems();

                    } catch (RestError restError) {
                        restError.printStackTrace();
                        error = restError;
                    }
                }


                if (error != null) {
                    subscriber.onError(error);
                } else {
                    // May emit null when the response, cache and DB all yield null.
                    subscriber.onNext(favoriteAlbums);
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * Runs getOfflineAlbums on subscription, emits its result (which may be null) and completes;
     * there is no onError path here.
     */
    public Observable<List<Album>> getOfflineAlbumsObservable() {
        return Observable.create(new Observable.OnSubscribe<List<Album>>() {
            @Override
            public void call(final Subscriber<? super List<Album>> subscriber) {
                subscriber.onNext(getOfflineAlbums());
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Tries the cache first and the DAO second. The filter below removes entries from whichever
     * list was returned, so that list must support Iterator.remove.
     */
    @Nullable
    public List<Album> getOfflineAlbums() {
        // Try to get offline albums from runtime cache
        List<Album> albums = RuntimeCache.getInstance().getOfflineAlbums();

        // Get offline albums from DB
        if (albums == null) {
            albums = AlbumDao.getOfflineAlbums();

            // Add offline albums to runtime cache
            if (albums != null) {
                // Seeds the cache with the DAO result so later calls skip the DAO.
                RuntimeCache.getInstance().addAlbumsToOffline(albums);
            }
        }

        // Remove null albums and albums with invalid id
        if (albums != null) {
            Iterator<Album> iterator = albums.iterator();
            Album album;
            while (iterator.hasNext()) {
                album = iterator.next();
                // Drops nulls and albums whose id is zero or below; for example, entries with ids
                // 12, 0, null and -1 leave only 12.
                if (album == null || album.getAlbumId() <= 0) {
                    iterator.remove();
                }
            }
        }

        return albums;
    }
}
