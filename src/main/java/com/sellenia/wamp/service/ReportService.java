/*
 * Uploads a list of offline plays to "/report/offlineplays" as the POST body, serialized by the
 * adapter's converter, through a client with SessionIdInterceptor. The raw Response is returned
 * unconverted, so checking the status is left to the caller.
 */
package com.sellenia.wamp.service;

import com.sellenia.wamp.model.OfflinePlay;
import com.sellenia.wamp.rest.RestAdapterFactory;
import com.sellenia.wamp.rest.RestError;

import java.util.List;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.POST;

public class ReportService {

    public static Response reportOfflinePlays(List<OfflinePlay> offlinePlays) throws RestError {
        return getRestClient().reportOfflinePlays(offlinePlays);
    }

    private static ReportRestClient getRestClient() {
        return RestAdapterFactory.getRestAdapterBuilder()
                .setRequestInterceptor(new RestAdapterFactory.SessionIdInterceptor())
                .build()
                .create(ReportRestClient.class);
    }

    private interface ReportRestClient {
        @POST("/report/offlineplays")
        Response reportOfflinePlays(@Body List<OfflinePlay> offlinePlays) throws RestError;
    }
}
