/*
 * Signs a user in through one of five methods (username and password, Facebook, Twitter, spid
 * token or an authentication token) by posting a form to the matching "/login/..." endpoint. Each
 * public method adds the same three client fields, the TIDAL_TOKEN constant, Utils.getUniqueId()
 * and the version from MiscFactory, then tags the returned Login with a string naming the method
 * used. The rest client carries no interceptor, so the form fields are all the identification the
 * request sends. Calls are synchronous, and a RestError is passed up before any Login is tagged.
 */
package com.sellenia.wamp.service;

import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.Login;
import com.sellenia.wamp.rest.RestAdapterFactory;
import com.sellenia.wamp.rest.RestError;

import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class LoginService {

    // Client token sent with every login request
    private static final String TIDAL_TOKEN = "YOUR_CLIENT_TOKEN";

    /**
     * Username and password are posted as form fields together with the client fields; if the call
     * throws RestError no Login is returned, and on success the result is tagged "username".
     */
    public static Login loginWithUsername(String username, String password) throws RestError {
        Login login = getRestClient().loginWithUsername(
                username,
                password,
                TIDAL_TOKEN,
                Utils.getUniqueId(),
                MiscFactory.getInstance().getVersionNumber());
        login.setLoginType("username");
        return login;
    }

    public static Login loginWithFacebook(String accessToken) throws RestError {
        Login login = getRestClient().loginWithFacebook(
                accessToken,
                TIDAL_TOKEN,
                Utils.getUniqueId(),
                MiscFactory.getInstance().getVersionNumber());
        login.setLoginType("facebook");
        return login;
    }

    /**
     * Twitter sign-in sends both the access token and its secret, as accessToken and
     * accessTokenSecret, and the result is tagged "twitter".
     */
    public static Login loginWithTwitter(String accessToken, String accessTokenSecret) throws RestError {
        Login login = getRestClient().loginWithTwitter(
                accessToken,
                accessTokenSecret,
                TIDAL_TOKEN,
                Utils.getUniqueId(),
                MiscFactory.getInstance().getVersionNumber());
        login.setLoginType("twitter");
        return login;
    }

    /**
     * spidUserId is sent as its own form field next to the access token, and the result is tagged
     * "spid".
     */
    public static Login loginWithSpidToken(String accessToken, String spidUserId) throws RestError {
        Login login = getRestClient().loginWithSpidToken(
                accessToken,
                spidUserId,
                TIDAL_TOKEN,
                Utils.getUniqueId(),
                MiscFactory.getInstance().getVersionNumber());
        login.setLoginType("spid");
        return login;
    }

    /**
     * Posts an authentication token as the authenticationToken field instead of user credentials;
     * the result is tagged "token".
     */
    public static Login loginWithToken(String authenticationToken) throws RestError {
        Login login = getRestClient().loginWithToken(
                authenticationToken,
                TIDAL_TOKEN,
                Utils.getUniqueId(),
                MiscFactory.getInstance().getVersionNumber());
        login.setLoginType("token");
        return login;
    }

    /**
     * A new adapter is built per login with neither TokenInterceptor nor SessionIdInterceptor,
     * unlike most other services.
     */
    private static LoginRestClient getRestClient() {
        return RestAdapterFactory.getRestAdapterBuilder()
                .build()
                .create(LoginRestClient.class);
    }

    /**
     * Every endpoint is form-encoded, and each method ends with the three fields token,
     * clientUniqueKey and clientVersion, which the public methods fill in that order.
     */
    private interface LoginRestClient {
        @FormUrlEncoded
        @POST("/login/facebook")
        Login loginWithFacebook(
                @Field("accessToken") String accessToken,
                @Field("token") String token,
                @Field("clientUniqueKey") String uniqueId,
                @Field("clientVersion") String version
        ) throws RestError;

        @FormUrlEncoded
        @POST("/login/spid/token")
        Login loginWithSpidToken(
                @Field("accessToken") String accessToken,
                @Field("spidUserId") String spidUserId,
                @Field("token") String token,
                @Field("clientUniqueKey") String uniqueId,
                @Field("clientVersion") String version
        ) throws RestError;

        @FormUrlEncoded
        @POST("/login/token")
        Login loginWithToken(
                @Field("authenticationToken") String authenticationToken,
                @Field("token") String token,
                @Field("clientUniqueKey") String uniqueId,
                @Field("clientVersion") String version
        ) throws RestError;

        @FormUrlEncoded
        @POST("/login/twitter")
        Login loginWithTwitter(
                @Field("accessToken") String accessToken,
                @Field("accessTokenSecret") String accessTokenSecret,
                @Field("token") String token,
                @Field("clientUniqueKey") String uniqueId,
                @Field("clientVersion") String version
        ) throws RestError;

        @FormUrlEncoded
        @POST("/login/username")
        Login loginWithUsername(
                @Field("username") String username,
                @Field("password") String password,
                @Field("token") String token,
                @Field("clientUniqueKey") String uniqueId,
                @Field("clientVersion") String version
        ) throws RestError;
    }
}
