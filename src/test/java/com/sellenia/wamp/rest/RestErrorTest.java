/*
 * Checks how RestError reads a Retrofit failure. HTTP errors carry a JSON body that Jackson
 * converts, and network errors are told apart by whether their cause is a socket timeout. fromBody
 * builds a Response from a status and a JSON string and wraps it in RetrofitError.httpError, with
 * RestError.class as the type the body is converted to.
 */
package com.sellenia.wamp.rest;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Collections;

import retrofit.RetrofitError;
import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.converter.JacksonConverter;
import retrofit.mime.TypedByteArray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RestErrorTest {

    /**
     * Only the status and the body vary; the URL, the reason "error" and the empty headers are
     * fixed.
     */
    private static RestError fromBody(int httpStatus, String body) {
        Response response = new Response("http://localhost/v1/x", httpStatus, "error",
                Collections.<Header>emptyList(),
                new TypedByteArray("application/json", body.getBytes()));
        return new RestError(RetrofitError.httpError("http://localhost/v1/x", response,
                new JacksonConverter(new ObjectMapper()), RestError.class));
    }

    @Test
    public void readsStatusSubStatusAndMessageFromTheErrorBody() {
        RestError error = fromBody(401, "{\"status\":401,\"subStatus\":6001,\"userMessage\":\"Session expired\"}");

        assertEquals(401, error.getStatus());
        assertEquals(RestError.SUB_STATUS_INVALID_SESSION_ID, error.getSubStatus());
        assertEquals("Session expired", error.getUserMessage());
        assertTrue(error.isInvalidSessionId());
        assertFalse(error.isNetworkError());
    }

    @Test
    public void aBodyWithOtherKeysLeavesTheStatusUnset() {
        // The body carries status and subStatus but no userMessage, plus an extra "error" key. For
        // a body like this, the test expects no field to be taken: both numbers stay 0 and the
        // message stays null.
        RestError error = fromBody(500, "{\"status\":500,\"subStatus\":999,\"error\":\"boom\"}");

        assertEquals(0, error.getStatus());
        assertEquals(0, error.getSubStatus());
        assertNull(error.getUserMessage());
        assertFalse(error.isInvalidSessionId());
    }

    @Test
    public void networkFailuresAndTimeoutsAreTold() {
        // A SocketTimeoutException cause counts as both a network error and a timeout. A plain
        // IOException counts only as a network error.
        RestError timeout = new RestError(RetrofitError.networkError("http://localhost/v1/x",
                new SocketTimeoutException("slow")));
        RestError refused = new RestError(RetrofitError.networkError("http://localhost/v1/x",
                new IOException("refused")));

        assertTrue(timeout.isNetworkError());
        assertTrue(timeout.isTimeoutException());
        assertTrue(refused.isNetworkError());
        assertFalse(refused.isTimeoutException());
    }
}
