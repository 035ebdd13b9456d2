/*
 * Asks the API for a country code by decoding the JSON reply into a map and returning its
 * "countryCode" entry; no interceptor is attached, and a reply without that key yields null.
 */
package com.sellenia.wamp.service;

import com.sellenia.wamp.rest.RestAdapterFactory;
import com.sellenia.wamp.rest.RestError;

import java.util.HashMap;

import retrofit.http.GET;

public class CountryService {

    public static String getCountry() throws RestError {
        return getRestClient().getCountry().get("countryCode");
    }

    private static CountryRestClient getRestClient() {
        return RestAdapterFactory.getRestAdapterBuilder()
                .build()
                .create(CountryRestClient.class);
    }

    private interface CountryRestClient {
        @GET("/country")
        HashMap<String, String> getCountry() throws RestError;
    }

}
