/*
 * Looks up login, signup and offerings URLs from the server's properties endpoints, each answered
 * as a JSON object whose "url" entry is returned. Every public method first turns an empty SIM
 * country or operator into null and sends clientType "android". Login and signup URLs go through a
 * client with TokenInterceptor; offerings uses SessionIdInterceptor in the two-argument form and
 * TokenInterceptor plus an authenticationToken query value in the three-argument form.
 */
package com.sellenia.wamp.service;

import com.sellenia.wamp.rest.RestAdapterFactory;
import com.sellenia.wamp.rest.RestError;

import java.util.HashMap;

import retrofit.http.GET;
import retrofit.http.Query;

public class PropertiesService {

    public static String getLoginUrl(String simCountryIso, String simOperator) throws RestError {
        // Empty strings become null because Retrofit leaves out a query parameter whose value is
        // null, so "" and null both omit simCountryIso instead of sending it with no value.
        if (simCountryIso == null || simCountryIso.isEmpty()) {
            simCountryIso = null;
        }

        if (simOperator == null || simOperator.isEmpty()) {
            simOperator = null;
        }

        // With simCountryIso "se" and simOperator "" the request is GET
        // /properties/loginurl?clientType=android&simCountryIso=se; a reply without a "url" key
        // yields null.
        return getRestClientWithToken().getLoginUrl("android", simCountryIso, simOperator).get("url");
    }

    public static String getOfferingsUrl(String simCountryIso, String simOperator) throws RestError {
        if (simCountryIso == null || simCountryIso.isEmpty()) {
            simCountryIso = null;
        }

        if (simOperator == null || simOperator.isEmpty()) {
            simOperator = null;
        }

        return getRestClientWithSession().getOfferingsUrl("android", simCountryIso, simOperator).get("url");
    }

    /**
     * Unlike the two-argument form, this sends authenticationToken as a query parameter and uses
     * TokenInterceptor rather than SessionIdInterceptor; a null token is left out just like the
     * SIM values.
     */
    public static String getOfferingsUrl(String simCountryIso, String simOperator, String authenticationToken) throws RestError {
        if (simCountryIso == null || simCountryIso.isEmpty()) {
            simCountryIso = null;
        }

        if (simOperator == null || simOperator.isEmpty()) {
            simOperator = null;
        }

        return getRestClientWithToken().getOfferingsUrl("android", simCountryIso, simOperator, authenticationToken).get("url");
    }

    public static String getSignupUrl(String simCountryIso, String simOperator) throws RestError {
        if (simCountryIso == null || simCountryIso.isEmpty()) {
            simCountryIso = null;
        }

        if (simOperator == null || simOperator.isEmpty()) {
            simOperator = null;
        }

        return getRestClientWithToken().getSignupUrl("android", simCountryIso, simOperator).get("url");
    }

    /**
     * Both builders create a new adapter on each call and differ only in the interceptor they
     * attach.
     */
    private static PropertiesRestClient getRestClientWithSession() {
        return RestAdapterFactory.getRestAdapterBuilder()
                .setRequestInterceptor(new RestAdapterFactory.SessionIdInterceptor())
                .build()
                .create(PropertiesRestClient.class);
    }

    private static PropertiesRestClient getRestClientWithToken() {
        return RestAdapterFactory.getRestAdapterBuilder()
                .setRequestInterceptor(new RestAdapterFactory.TokenInterceptor())
                .build()
                .create(PropertiesRestClient.class);
    }

    private interface PropertiesRestClient {
        @GET("/properties/loginurl")
        HashMap<String, String> getLoginUrl(
                @Query("clientType") String clientType,
                @Query("simCountryIso") String simCountryIso,
                @Query("simOperator") String simOperator
        ) throws RestError;

        @GET("/properties/offeringsurl")
        HashMap<String, String> getOfferingsUrl(
                @Query("clientType") String clientType,
                @Query("simCountryIso") String simCountryIso,
                @Query("simOperator") String simOperator
        ) throws RestError;

        @GET("/properties/offeringsurl")
        HashMap<String, String> getOfferingsUrl(
                @Query("clientType") String clientType,
                @Query("simCountryIso") String simCountryIso,
                @Query("simOperator") String simOperator,
                @Query("authenticationToken") String authenticationToken
        ) throws RestError;

        @GET("/properties/signupurl")
        HashMap<String, String> getSignupUrl(
                @Query("clientType") String clientType,
                @Query("simCountryIso") String simCountryIso,
                @Query("simOperator") String simOperator
        ) throws RestError;
    }
}
