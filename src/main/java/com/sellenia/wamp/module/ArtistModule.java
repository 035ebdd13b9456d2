/*
 * Lazily created singleton that exposes a user's favorite artists as an RxJava Observable. The
 * request goes through UserService. For the logged-in user, a network response replaces the
 * runtime cache and DAO copies, and a null item list falls back to the cache and then the
 * database. For any other user, the response items are emitted unchanged.
 */
package com.sellenia.wamp.module;

import com.sellenia.wamp.cache.RuntimeCache;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.database.dao.ArtistDao;
import com.sellenia.wamp.model.FavoriteArtist;
import com.sellenia.wamp.model.JsonList;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.rest.RestUtils;
import com.sellenia.wamp.service.UserService;

import java.util.List;

import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;

public class ArtistModule {

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static ArtistModule instance;

    private ArtistModule() {
    }

    public static ArtistModule getInstance() {
        if (instance == null) {
            instance = new ArtistModule();
        }
        return instance;
    }

    /**
     * Each subscription repeats the request. It then emits one list, which may be null, and
     * completes, or signals the RestError through onError.
     */
    public Observable<List<FavoriteArtist>> getFavoriteArtists(final int userId) {
        return Observable.create(new Observable.OnSubscribe<List<FavoriteArtist>>() {
            @Override
            public void call(Subscriber<? super List<FavoriteArtist>> subscriber) {
                List<FavoriteArtist> favoriteArtists = null;
                RestError error = null;

                // Compares against the session login, which must be present; only a match enables
                // caching and local fallback.
                if (userId == UserSession.getInstance().getLogin().getUserId()) {
                    try {
                        Response response = UserService.getFavoriteArtists(userId);
                        favoriteArtists = RestUtils.getBodyAs(response, JsonList.FavoriteArtist.class).getItems();

                        // Add favorites to runtime cache and DB
                        if (favoriteArtists != null && RestUtils.isResponseFromNetwork(response)) {
                            // Clearing first makes both stores match this response exactly. This
                            // only happens when isResponseFromNetwork is true and the list is
                            // non-null.
                            RuntimeCache.getInstance().clearFavoriteArtists();
                            RuntimeCache.getInstance().addArtistsToFavorites(favoriteArtists);
                            ArtistDao.clearFavoriteArtists();
                            ArtistDao.addArtistsToFavorites(favoriteArtists);
                        }

                        // Only null triggers the fallback to the cache and then the DB; an empty
                        // list is emitted as is.
                        if (favoriteArtists == null) {
                            // Get favorites from runtime cache
                            favoriteArtists = RuntimeCache.getInstance().getFavoriteArtists();
                        }

                        if (favoriteArtists == null) {
                            // Get favorites from DB
                            favoriteArtists = ArtistDao.getFavoriteArtists();
                        }

                    } catch (RestError restError) {
                        restError.printStackTrace();
                        // The error is kept and delivered through onError, with no fallback to
                        // cached data.
                        error = restError;
                    }

                } else {
                    try {
                        Response response = UserService.getFavoriteArtists(userId);
                        // Other users' favorites are neither cached nor looked up locally, so a
                        // null item list reaches onNext.
                        favoriteArtists = RestUtils.getBodyAs(response, JsonList.FavoriteArtist.class).getItems();

                    } catch (RestError restError) {
                        restError.printStackTrace();
                        error = restError;
                    }
                }


                if (error != null) {
                    subscriber.onError(error);
                } else {
                    subscriber.onNext(favoriteArtists);
                    subscriber.onCompleted();
                }
            }
        });
    }

}
