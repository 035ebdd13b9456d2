/*
 * Exposes the video stream lookup as a lazy Observable. On subscription, it asks VideoService for
 * the stream URL of one video at the given quality and emits the URL paired with that video's id.
 * A RestError is printed and passed to onError, and then no pair is emitted.
 */
package com.sellenia.wamp.module;

import android.util.Pair;

import com.sellenia.wamp.enums.VideoQuality;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.service.VideoService;

import rx.Observable;
import rx.Subscriber;

public class VideoModule {
    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static VideoModule instance;

    private VideoModule() {
    }

    public static VideoModule getInstance() {
        if (instance == null) {
            instance = new VideoModule();
        }
        return instance;
    }

    public Observable<Pair<Integer, String>> getVideoStreamObservable(final int videoId, final VideoQuality videoQuality) {
        return Observable.create(new Observable.OnSubscribe<Pair<Integer, String>>() {
            @Override
            public void call(Subscriber<? super Pair<Integer, String>> subscriber) {
                try {
                    String streamUrl = VideoService.getStreamUrl(videoId, videoQuality);
                    subscriber.onNext(new Pair<>(videoId, streamUrl));
                    subscriber.onCompleted();
                } catch (RestError restError) {
                    restError.printStackTrace();
                    subscriber.onError(restError);
                }
            }
        });
    }
}
