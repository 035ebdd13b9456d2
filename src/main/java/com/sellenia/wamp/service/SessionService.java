/*
 * Fetches the current Session and its Client from the REST API. Both calls share a path template
 * whose {sessionId} segment is filled in by an interceptor from UserSession's login, so a login
 * must exist before either method is used.
 */
package com.sellenia.wamp.service;

import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.model.Client;
import com.sellenia.wamp.model.Session;
import com.sellenia.wamp.rest.RestAdapterFactory;
import com.sellenia.wamp.rest.RestError;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.http.GET;

public class SessionService {
    public static Session getSession() throws RestError {
        return getRestClient().getSession();
    }

    public static Client getClient() throws RestError {
        return getRestClient().getClient();
    }

    private static SessionRestClient getRestClient() {
        RestAdapter restAdapter = RestAdapterFactory.getRestAdapterBuilder()
            .setRequestInterceptor(new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade requestFacade) {
                    // The id is read when the request is built, not when the adapter is created,
                    // so each request sends whatever session id UserSession holds at the moment it
                    // runs.
                    requestFacade.addPathParam("sessionId", UserSession.getInstance().getLogin().getSessionId());
                }
            })
            .build();

        return restAdapter.create(SessionRestClient.class);
    }

    private interface SessionRestClient {
        @GET("/sessions/{sessionId}")
        Session getSession() throws RestError;

        @GET("/sessions/{sessionId}/client")
        Client getClient() throws RestError;
    }
}
