/*
 * Lazily created singleton that fetches promotion elements through PromotionService as an RxJava
 * Observable. The user id, subscription type, partner id, offset and limit are passed through
 * unchanged.
 */
package com.sellenia.wamp.module;

import com.sellenia.wamp.model.PromotionElement;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.service.PromotionService;

import java.util.List;

import rx.Observable;
import rx.Subscriber;

public class PromotionModule {

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static PromotionModule instance;

    private PromotionModule() {
    }

    public static PromotionModule getInstance() {
        if (instance == null) {
            instance = new PromotionModule();
        }
        return instance;
    }

    public Observable<List<PromotionElement>> getPromotionElements(final int userId,
                                                                   final String subscriptionType,
                                                                   final int partnerId,
                                                                   final int offset,
                                                                   final int limit) {
        // Each subscription makes a fresh request. The items of the service result are emitted
        // once, followed by completion; if getItems yields null, null is emitted.
        return Observable.create(new Observable.OnSubscribe<List<PromotionElement>>() {
            @Override
            public void call(Subscriber<? super List<PromotionElement>> subscriber) {
                try {
                    // The service result must be non-null for getItems to be called. Only a
                    // RestError is routed to onError.
                    List<PromotionElement> promotionElements =
                            PromotionService.getPromotionElements(userId, subscriptionType, partnerId, offset, limit).getItems();

                    subscriber.onNext(promotionElements);
                    subscriber.onCompleted();

                } catch (RestError restError) {
                    restError.printStackTrace();
                    // The error is printed and then delivered; no default list is emitted on
                    // failure.
                    subscriber.onError(restError);
                }
            }
        });
    }
}
