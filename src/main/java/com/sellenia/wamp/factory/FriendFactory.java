/*
 * Wraps the UserService friend request in an RxJava Observable, handed out through one lazily
 * created shared instance.
 */
package com.sellenia.wamp.factory;

import com.sellenia.wamp.model.Friend;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.service.UserService;

import java.util.List;

import rx.Observable;
import rx.Subscriber;

public class FriendFactory {
    private static FriendFactory instance;
    private FriendFactory() {
    }

    public static FriendFactory getInstance() {
        if (instance == null) {
            instance = new FriendFactory();
        }

        return instance;
    }

    public Observable<List<Friend>> getFriendsObservable() {
        // Nothing is fetched until a subscriber arrives; each subscription repeats the request on
        // the subscribing thread.
        return Observable.create(new Observable.OnSubscribe<List<Friend>>() {
            @Override
            public void call(Subscriber<? super List<Friend>> subscriber) {
                try {
                    // Emits the whole list as a single item, then completes; a RestError skips the
                    // item and is logged, then passed to onError.
                    subscriber.onNext(UserService.getFriends().getItems());
                    subscriber.onCompleted();
                } catch (RestError restError) {
                    restError.printStackTrace();
                    subscriber.onError(restError);
                }
            }
        });
    }
}
