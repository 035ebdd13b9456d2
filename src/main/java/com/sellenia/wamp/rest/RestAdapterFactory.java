/*
 * Builds Retrofit RestAdapter builders that all share one OkHttp client with a 10 MB disk cache,
 * one Jackson converter and an error handler that wraps each RetrofitError in a RestError. The
 * endpoint depends on the static environment value. The two nested interceptors add query
 * parameters; the builder does not set an interceptor, so callers attach one themselves.
 */
package com.sellenia.wamp.rest;

import com.sellenia.wamp.core.Config;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.factory.StorageFactory;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;

import java.io.File;
import java.io.IOException;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.converter.JacksonConverter;

public class RestAdapterFactory {

    public static final int ENVIRONMENT_PRODUCTION = 0;
    public static final int ENVIRONMENT_STAGING = 1;

    private static final long CACHE_SIZE = 10 * (1024 * 1024); // 10mb
    private static final String CACHE_DIR = "okhttp";
    private static final String LOG_TAG = "RestAPI";

    /**
     * A static int defaults to 0, so the production endpoint is used unless this is changed.
     */
    private static int environment;
    private static OkHttpClient okHttpClient;
    private static OkClient client;
    private static JacksonConverter converter;
    private static ErrorHandler errorHandler;

    static {
        try {
            okHttpClient = new OkHttpClient();

            File cacheDir = StorageFactory.getInstance().createCacheFile("", CACHE_DIR);
            Cache cache = new Cache(cacheDir, CACHE_SIZE);
            okHttpClient.setCache(cache);
        } catch (IOException e) {
            e.printStackTrace();
        }

        client = new OkClient(okHttpClient);
        converter = new JacksonConverter();
        // Every request failure reaches callers as a RestError, which parses status codes from the
        // error body.
        errorHandler = new ErrorHandler() {
            @Override
            public Throwable handleError(RetrofitError cause) {
                return new RestError(cause);
            }
        };
    }

    /**
     * Each call returns a fresh builder. Because the client is shared, all adapters built from it
     * share the same response cache.
     */
    public static RestAdapter.Builder getRestAdapterBuilder() {
        // create a new rest adapter builder
        RestAdapter.Builder restAdapterBuilder = new RestAdapter.Builder();

        // set the converter as jackson
        restAdapterBuilder.setConverter(converter);

        // set the error handler
        restAdapterBuilder.setErrorHandler(errorHandler);

        // set the base url
        switch (environment) {
            // Placing default next to production sends any unknown environment value to the
            // production endpoint, which goes through Config.route; the staging URL is used as is.
            default:
            case ENVIRONMENT_PRODUCTION:
                restAdapterBuilder.setEndpoint(Config.route("https://api.service.example/v1"));
                break;

            case ENVIRONMENT_STAGING:
                restAdapterBuilder.setEndpoint("http://stage.api.service.example/v1");
                break;
        }

        // set the client
        restAdapterBuilder.setClient(client);

        return restAdapterBuilder;
    }

    public static JacksonConverter getConverter() {
        return converter;
    }

    /**
     * The fixed token is added to every request; countryCode is added only once a login exists.
     */
    public static class TokenInterceptor implements RequestInterceptor {

        @Override
        public void intercept(RequestFacade request) {
            request.addQueryParam("token", "YOUR_API_TOKEN");

            if (UserSession.getInstance().getLogin() != null) {
                request.addQueryParam("countryCode", UserSession.getInstance().getLogin().getCountryCode());
            }
        }
    }

    /**
     * When logged out, no parameters are added.
     */
    public static class SessionIdInterceptor implements RequestInterceptor {

        @Override
        public void intercept(RequestFacade request) {

            // if the user is logged in then add the session id to the query
            if (UserSession.getInstance().getLogin() != null) {
                request.addQueryParam("sessionId", UserSession.getInstance().getLogin().getSessionId());
                request.addQueryParam("countryCode", UserSession.getInstance().getLogin().getCountryCode());
            }
        }
    }

}
