/*
 * Lazily created singleton that wraps EditorialService calls as RxJava Observables, one per
 * content kind: editorial items, then paged videos, playlists, albums and tracks. Each Observable
 * makes its service call when subscribed and emits the result once, then completes. If the call
 * fails, it passes the RestError to onError instead. Nothing is cached or retried.
 */
package com.sellenia.wamp.module;

import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.model.EditorialItem;
import com.sellenia.wamp.model.JsonList;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.model.Video;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.service.EditorialService;

import java.util.List;

import rx.Observable;
import rx.Subscriber;

public class EditorialModule {

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static EditorialModule instance;

    private EditorialModule() {
    }

    public static EditorialModule getInstance() {
        if (instance == null) {
            instance = new EditorialModule();
        }
        return instance;
    }

    /**
     * The type string is passed to the service unchanged, and each subscription repeats the call.
     */
    public Observable<List<EditorialItem>> getEditorialItems(final String type) {
        return Observable.create(new Observable.OnSubscribe<List<EditorialItem>>() {
            @Override
            public void call(Subscriber<? super List<EditorialItem>> subscriber) {
                try {
                    // onCompleted follows onNext only after the service returns. If the service
                    // throws a RestError, neither is called and the error goes to onError.
                    subscriber.onNext(EditorialService.getEditorialItems(type));
                    subscriber.onCompleted();
                } catch (RestError restError) {
                    subscriber.onError(restError);
                }
            }
        });
    }

    /**
     * The offset and limit are forwarded unchanged, and their ranges are not checked here. Callers
     * receive the whole JsonList wrapper rather than just its items.
     */
    public Observable<JsonList<Video>> getVideos(final String type, final String id, final int offset, final int limit) {
        return Observable.create(new Observable.OnSubscribe<JsonList<Video>>() {
            @Override
            public void call(Subscriber<? super JsonList<Video>> subscriber) {
                try {
                    subscriber.onNext(EditorialService.getVideos(type, id, offset, limit));
                    subscriber.onCompleted();
                } catch (RestError restError) {
                    // Unlike the favorites modules, the error is forwarded without being printed.
                    subscriber.onError(restError);
                }
            }
        });
    }

    /**
     * Same contract as getVideos, for playlists: one call per subscription, with type, id, offset
     * and limit forwarded.
     */
    public Observable<JsonList<Playlist>> getPlaylists(final String type, final String id, final int offset, final int limit) {
        return Observable.create(new Observable.OnSubscribe<JsonList<Playlist>>() {
            @Override
            public void call(Subscriber<? super JsonList<Playlist>> subscriber) {
                try {
                    subscriber.onNext(EditorialService.getPlaylists(type, id, offset, limit));
                    subscriber.onCompleted();
                } catch (RestError restError) {
                    subscriber.onError(restError);
                }
            }
        });
    }

    /**
     * Same contract as getVideos, for a page of albums.
     */
    public Observable<JsonList<Album>> getAlbums(final String type, final String id, final int offset, final int limit) {
        return Observable.create(new Observable.OnSubscribe<JsonList<Album>>() {
            @Override
            public void call(Subscriber<? super JsonList<Album>> subscriber) {
                try {
                    subscriber.onNext(EditorialService.getAlbums(type, id, offset, limit));
                    subscriber.onCompleted();
                } catch (RestError restError) {
                    subscriber.onError(restError);
                }
            }
        });
    }

    /**
     * Same contract as getVideos, for a page of tracks.
     */
    public Observable<JsonList<Track>> getTracks(final String type, final String id, final int offset, final int limit) {
        return Observable.create(new Observable.OnSubscribe<JsonList<Track>>() {
            @Override
            public void call(Subscriber<? super JsonList<Track>> subscriber) {
                try {
                    subscriber.onNext(EditorialService.getTracks(type, id, offset, limit));
                    subscriber.onCompleted();
                } catch (RestError restError) {
                    // Only RestError is caught here; any other exception from the service is not
                    // handled in this method.
                    subscriber.onError(restError);
                }
            }
        });
    }

}
