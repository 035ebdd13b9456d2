// Stand-in for Twitter Kit's com.twitter.sdk.android.core.TwitterApiClient (Twitter Kit is not
// served from Maven Central). getService builds a Retrofit 1 client of the given interface against
// the Twitter REST API host (through the app's setting core/Config.route), reading the JSON into
// the model classes. The requests are sent unsigned: this stand-in does no OAuth signing with the
// session's token.
package com.twitter.sdk.android.core;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sellenia.wamp.core.Config;

import java.util.HashMap;
import java.util.Map;

import retrofit.RestAdapter;
import retrofit.converter.JacksonConverter;

public class TwitterApiClient {

    private static final String API_HOST = "https://api.twitter.com";

    private final RestAdapter restAdapter;
    private final Map<Class<?>, Object> services = new HashMap<>();

    protected TwitterApiClient(Session session) {
        ObjectMapper mapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        restAdapter = new RestAdapter.Builder()
                .setEndpoint(Config.route(API_HOST))
                .setConverter(new JacksonConverter(mapper))
                .build();
    }

    /**
     * One client per interface, made on the first request for it.
     */
    protected <T> T getService(Class<T> cls) {
        Object service = services.get(cls);
        if (service == null) {
            service = restAdapter.create(cls);
            services.put(cls, service);
        }
        return cls.cast(service);
    }
}
