/*
 * Exception type for REST failures, carrying the status, subStatus and userMessage parsed from an
 * error body. The RetrofitError is kept as the cause so that network failures and timeouts can be
 * told apart. RestAdapterFactory's error handler creates one for every failed request, and the
 * class is also the type that error bodies are converted into.
 */
package com.sellenia.wamp.rest;

import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

import retrofit.RetrofitError;

public class RestError extends Exception {

    /**
     * Callers set this flag to mark the error as dealt with; nothing in this class reads it.
     */
    private boolean handled;

    /**
     * Codes are compared with getSubStatus; inside this class only SUB_STATUS_INVALID_SESSION_ID
     * is checked, in isInvalidSessionId.
     */
    public static final int SUB_STATUS_MAX_NUMBER_OF_AUTHORIZED_CLIENTS_REACHED = 8001;

    public static final int SUB_STATUS_NO_VALID_SUBSCRIPTION = 5002;
    public static final int SUB_STATUS_SUBSCRIPTION_NOT_VALID_FOR_CLIENT = 5001;
    public static final int SUB_STATUS_SUBSCRIPTION_NOT_VALID_FOR_SOUND_QUALITY = 5003;

    public static final int SUB_STATUS_NO_PLAY_TIME_LEFT = 4001;
    public static final int SUB_STATUS_PREMIUM_ONLY_TRACK = 4002;
    public static final int SUB_STATUS_INSUFFICIENT_PRIVILEGES = 4006;
    public static final int SUB_STATUS_TRACK_NOT_READY = 4005;

    public static final int SUB_STATUS_NOT_PERMITTED = 6002;
    public static final int SUB_STATUS_INVALID_SESSION_ID = 6001;

    public static final int SUB_STATUS_ACCOUNT_SUSPENDED = 3006;
    public static final int SUB_STATUS_WRONG_USERNAME_OR_PASSWORD = 3001;
    public static final int SUB_STATUS_FACEBOOK_USER_NOT_FOUND = 3004;
    public static final int SUB_STATUS_INVALID_AUTHENTICATION_TOKEN = 3009;
    public static final int SUB_STATUS_INVALID_AUTHORIZATION_CODE = 3010;
    public static final int SUB_STATUS_SPID_USERNAME_NOT_FOUND = 3002;

    public static final int SUB_STATUS_NEW_PASSWORD_INVALID = 9004;
    public static final int SUB_STATUS_OLD_PASSWORD_WRONG = 9003;
    public static final int SUB_STATUS_FACEBOOK_DISCONNECT_NOT_ALLOWED = 9001;
    public static final int SUB_STATUS_USER_NOT_CONNECTED_TO_FACEBOOK = 9005;
    public static final int SUB_STATUS_EMAIL_INVALID = 9002;

    public static final int SUB_STATUS_NOT_FOUND = 2001;
    public static final int SUB_STATUS_BAD_REQUEST = 1002;
    public static final int SUB_STATUS_PAGING_ERROR = 1001;
    public static final int SUB_STATUS_UNKNOWN_ERROR = 999;
    public static final int SUB_STATUS_NOT_OWNER_OF_PLAYLIST = 7001;

    private int status;
    private int subStatus;
    private String userMessage;

    public int getStatus() {
        return status;
    }

    public int getSubStatus() {
        return subStatus;
    }

    public String getUserMessage() {
        return userMessage;
    }

    public boolean isHandled() {
        return handled;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    /**
     * The no-argument constructor lets the Jackson converter create an instance when the error
     * body is converted to RestError.class.
     */
    public RestError() {
    }

    /**
     * The body is converted into a temporary RestError and its three fields are copied over. When
     * no body is converted, or conversion throws, status and subStatus stay 0 and userMessage
     * stays null, as for a failure with no response.
     */
    public RestError(RetrofitError cause) {
        super(cause);

        try {
            // try to convert error body to RestError
            RestError restError = (RestError) cause.getBodyAs(RestError.class);

            if (restError != null) {
                status = restError.getStatus();
                subStatus = restError.getSubStatus();
                userMessage = restError.getUserMessage();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A subStatus left at 0 by a failed parse never matches.
     */
    public boolean isInvalidSessionId() {
        return subStatus == SUB_STATUS_INVALID_SESSION_ID;
    }

    /**
     * True only when the cause is a RetrofitError of kind NETWORK, meaning an IOException while
     * talking to the server; HTTP error responses return false.
     */
    public boolean isNetworkError() {
        Throwable cause = getCause();

        return cause != null && cause instanceof RetrofitError
                && ((RetrofitError) cause).getKind() == RetrofitError.Kind.NETWORK;
    }

    /**
     * Narrower than isNetworkError: the underlying IOException must also be a
     * SocketTimeoutException or an InterruptedIOException.
     */
    public boolean isTimeoutException() {
        Throwable cause = getCause();

        return cause != null && cause instanceof RetrofitError
                && ((RetrofitError) cause).getKind() == RetrofitError.Kind.NETWORK
                && (cause.getCause() instanceof SocketTimeoutException
                || cause.getCause() instanceof InterruptedIOException);
    }

    /**
     * Shows only the parsed fields, not the cause.
     */
    @Override
    public String toString() {
        return "RestError: { " +
                "status: [" + status + "], " +
                "subStatus: [" + subStatus + "], " +
                "userMessage: [" + userMessage + "] " +
                "}";
    }

}
