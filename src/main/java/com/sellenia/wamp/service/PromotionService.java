/*
 * Fetches a paged list of promotion elements for a user, subscription type and partner through a
 * client with SessionIdInterceptor. The public method fixes clientType to "ANDROID", so callers
 * supply only the user fields plus offset and limit; for example offset 0 and limit 10 send
 * offset=0&limit=10 along with clientType=ANDROID.
 */
package com.sellenia.wamp.service;

import com.sellenia.wamp.model.JsonList;
import com.sellenia.wamp.model.PromotionElement;
import com.sellenia.wamp.rest.RestAdapterFactory;
import com.sellenia.wamp.rest.RestError;

import retrofit.http.GET;
import retrofit.http.Query;

public class PromotionService {

    public static JsonList<PromotionElement> getPromotionElements(
            int userId,
            String subscriptionType,
            int partnerId,
            int offset,
            int limit) throws RestError {

        return getRestClient().getPromotionElements(userId, subscriptionType, partnerId, "ANDROID", offset, limit);
    }

    private static PromotionsRestClient getRestClient() {
        return RestAdapterFactory.getRestAdapterBuilder()
                .setRequestInterceptor(new RestAdapterFactory.SessionIdInterceptor())
                .build()
                .create(PromotionsRestClient.class);
    }

    private interface PromotionsRestClient {
        @GET("/promotions")
        JsonList<PromotionElement> getPromotionElements(
                @Query("userId") int userId,
                @Query("subscriptionType") String subscriptionType,
                @Query("partnerId") int partnerId,
                @Query("clientType") String clientType,
                @Query("offset") int offset,
                @Query("limit") int limit) throws RestError;
    }
}
