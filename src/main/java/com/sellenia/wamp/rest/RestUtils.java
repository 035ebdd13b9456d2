/*
 * Helpers for Retrofit responses: names and values of the headers used for OkHttp caching, a
 * header lookup that ignores case, body conversion through the shared Jackson converter, and a
 * check of whether a response came from the network or from the cache.
 */
package com.sellenia.wamp.rest;

import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.converter.ConversionException;

public class RestUtils {

    public static class Headers {


        /**
         * OkHttp sets this header; isResponseFromNetwork reads whether its value starts with one
         * of the values below and whether it contains a status code.
         */
        public static final String OKHTTP_RESPONSE_SOURCE = "OkHttp-Response-Source";


        public static final String IF_NONE_MATCH = "If-None-Match";


        public static final String ETAG = "ETag";


        public static class Values {


            public static final String NETWORK = "NETWORK";


            public static final String CACHE = "CACHE";


            public static final String CONDITIONAL_CACHE = "CONDITIONAL_CACHE";

        }

    }

    /**
     * Returns the value of the first header whose name matches without regard to case. A null
     * response, null headers, a null name or no match gives null.
     */
    public static String getHeader(Response response, String headerName) {
        // check if the original response holds the header
        if (response == null || response.getHeaders() == null || headerName == null) {
            return null;
        }

        // find the header
        for (Header header : response.getHeaders()) {
            if (header.getName() != null && header.getName().equalsIgnoreCase(headerName)) {
                return header.getValue();
            }
        }

        // header not found
        return null;
    }

    /**
     * Returns null when there is no body or the conversion throws. The unchecked cast relies on
     * the converter returning an instance of type.
     */
    public static <T> T getBodyAs(Response response, Class<T> type) {
        if (response == null || response.getBody() == null) {
            return null;
        }

        T object = null;

        try {
            // try to convert response body
            object = (T) RestAdapterFactory.getConverter().fromBody(response.getBody(), type);
        } catch (ConversionException e) {
            e.printStackTrace();
        }

        return object;
    }

    /**
     * && binds tighter than ||. A missing header counts as network. "NETWORK 200" gives true and
     * "CACHE 200" gives false. "CONDITIONAL_CACHE 304" does not start with "CACHE" but lacks
     * "200", so it gives false, while "CONDITIONAL_CACHE 200" gives true.
     */
    public static boolean isResponseFromNetwork(Response response) {
        String header = RestUtils.getHeader(response, Headers.OKHTTP_RESPONSE_SOURCE);

        return header == null || !header.startsWith(Headers.Values.CACHE) && header.contains("200");
    }

}
