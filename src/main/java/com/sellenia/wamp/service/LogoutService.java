/*
 * Ends the current session by posting to "/logout" through a client carrying SessionIdInterceptor;
 * the raw Retrofit Response is returned unconverted, leaving status and body handling to the
 * caller.
 */
package com.sellenia.wamp.service;

import com.sellenia.wamp.rest.RestAdapterFactory;
import com.sellenia.wamp.rest.RestError;

import retrofit.client.Response;
import retrofit.http.POST;

public class LogoutService {

    public static Response logout() throws RestError {
        return getRestClient().logout();
    }

    private static LogoutRestClient getRestClient() {
        return RestAdapterFactory.getRestAdapterBuilder()
                .setRequestInterceptor(new RestAdapterFactory.SessionIdInterceptor())
                .build()
                .create(LogoutRestClient.class);
    }

    private interface LogoutRestClient {
        @POST("/logout")
        Response logout() throws RestError;
    }
}
