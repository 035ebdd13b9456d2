package com.sellenia.wamp.factory;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.sellenia.wamp.async.ParallelAsyncTask;
import com.sellenia.wamp.core.Config;
import com.sellenia.wamp.oauth.BrowserActivity;
import com.sellenia.wamp.util.SecurePreferences;
import com.google.api.client.auth.oauth2.draft10.AccessTokenRequest;
import com.google.api.client.auth.oauth2.draft10.AccessTokenResponse;
import com.google.api.client.auth.oauth2.draft10.AuthorizationRequestUrl;
import com.google.api.client.auth.oauth2.draft10.AuthorizationResponse;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.apache.ApacheHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson.JacksonFactory;

import java.net.HttpURLConnection;
import java.net.URL;

public class OAuthFactory {

    private static final String BASE_URL = "https://payment.schibsted.se/";
    private static final String TOKEN_URL = BASE_URL + "oauth/token";
    private static final String LOGIN_URL = BASE_URL + "login";
    private static final String SIGNUP_FLOW_URL = LOGIN_URL + "?flow=signup";
    private static final String LOGOUT_URL = BASE_URL + "logout";
    public static final String REDIRECT_URI = "wimp://auth";

    private static final String CLIENT_ID = "YOUR_CLIENT_ID";
    private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

    private static OAuthFactory instance = null;

    private OAuthFactory() {
    }

    /**
     * Lazily creates the single shared instance.
     */
    public static OAuthFactory getInstance() {
        if (instance == null)
            instance = new OAuthFactory();

        return instance;
    }

    private AuthorizeListener authorizeListener;

    /**
     * This method starts the login procedure.<br/>
     * It works like this:<br/>
     * Check if a refresh token is stored.<br/>
     * If yes, use the refresh token to retrieve the access token from spid.<br/>
     * If no, open the spid login page in the BrowserActivity.
     */
    protected void authorize(Context context, String authorizationUrl, AuthorizeListener listener) {
        // Kept in a field because the browser path reports back later through
        // retrieveAccessTokenAsync. retrieveAccessToken clears it when it finishes.
        authorizeListener = listener;

        String refreshToken = getRefreshToken();

        if (refreshToken != null) {
            // Null selects the refresh-token grant. The request runs synchronously on the calling
            // thread.
            retrieveAccessToken(null);
        } else {
            AuthorizationRequestUrl url = new AuthorizationRequestUrl(Config.route(authorizationUrl), CLIENT_ID);
            // The CODE enum name is lowercased to "code", the response_type value.
            url.responseType = AuthorizationRequestUrl.ResponseType.CODE.name().toLowerCase();
            url.redirectUri = REDIRECT_URI;
            String requestUrl = url.build();

            // start the browser activity to show the spid login site
            Intent intent = new Intent(context, BrowserActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_FROM_BACKGROUND);
            // BrowserActivity loads this URL. NO_HISTORY keeps it out of the back stack once the
            // user leaves it.
            intent.putExtra("browser_url", requestUrl);

            context.startActivity(intent);
        }
    }

    public void authorizeAsync(FragmentActivity context, boolean signupFlow, AuthorizeListener listener) {
        new AuthorizeTask(context, signupFlow, listener).executeParallel();
    }

    /**
     * Retrieves the refresh token from secure preferences.
     */
    public String getRefreshToken() {
        // Returns null when no token is stored, which sends authorize to the browser login.
        return SecurePreferences.getInstance().getString("spid_refresh_token", null);
    }

    /**
     * Opens a connection to the spid logout URL, clears the cookies and the stored refresh token,
     * then notifies the listener.
     */
    protected void logOut(Context context, LogoutListener listener) {
        // Failures opening the logout URL are only printed. Cookies and the stored token are
        // cleared regardless.
        HttpURLConnection con = null;
        try {
            URL url = new URL(Config.route(LOGOUT_URL));

            con = (HttpURLConnection) url.openConnection();
            con.getResponseCode();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }

        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        // Clears WebView cookies, so the next login page does not reuse the old session.
        cookieManager.removeAllCookie();

        SecurePreferences prefs = SecurePreferences.getInstance();
        prefs.remove("spid_refresh_token");
        prefs.apply();

        // Called on the caller's thread, which is a background thread when run through LogOutTask.
        if (listener != null) {
            listener.onLoggedOut();
        }
    }

    public void logOutAsync(Context context, LogoutListener listener) {
        new LogOutTask(context, listener).executeParallel();
    }

    /**
     * Retrieves the authentication from spid via OAuth2.0.<br/>
     * With a result uri, the authorization code from it is exchanged for the tokens.<br/>
     * Otherwise the stored refresh token is used to retrieve the authentication(token).
     */
    protected void retrieveAccessToken(Uri resultUri) {
        final HttpTransport transport = new ApacheHttpTransport();
        final JsonFactory jsonFactory = new JacksonFactory();
        String code = null;

        AccessTokenRequest accessTokenRequest;

        // if successful result uri (redirected from spid)
        if (resultUri != null) {
            // Retrieve spid's authorization response Object
            AuthorizationResponse authResp = new AuthorizationResponse(resultUri.toString());
            code = authResp.code;

            // Without a code this returns early, after notifying and clearing the listener.
            if (code == null) {
                if (authorizeListener != null) {
                    authorizeListener.onError();
                }
                authorizeListener = null;
                return;
            }

            // Builds an OAuth 2.0 authorization code access token request
            accessTokenRequest = new AccessTokenRequest.AuthorizationCodeGrant(
                    transport,
                    jsonFactory,
                    Config.route(TOKEN_URL),
                    CLIENT_ID,
                    CLIENT_SECRET,
                    code,
                    REDIRECT_URI);
        } else {
            // refresh token request
            accessTokenRequest = new AccessTokenRequest.RefreshTokenGrant(
                    transport,
                    jsonFactory,
                    Config.route(TOKEN_URL),
                    CLIENT_ID,
                    CLIENT_SECRET,
                    getRefreshToken());
        }

        // execute is a blocking network call. The async tasks below keep it off the main thread.
        try {
            // Perform the request synchronously
            AccessTokenResponse response = accessTokenRequest.execute();

            // retrieve tokens and consumer info from the token response
            String authenticationToken = response.accessToken;
            String refreshToken = response.refreshToken;
            // A non-string user_id throws ClassCastException. The catch below turns that into
            // onError.
            String userId = (String) response.get("user_id");

            // write the refresh_token to secure preferences
            SecurePreferences prefs = SecurePreferences.getInstance();
            // Each successful response carrying a refresh token replaces the stored one, so the next
            // silent login uses the newest one.
            if (refreshToken != null) {
                prefs.putString("spid_refresh_token", refreshToken);
                prefs.apply();
            }

            if (authorizeListener != null) {
                authorizeListener.onAuthorized(authenticationToken, userId);
            }
        } catch (Exception e) {
            e.printStackTrace();

            // A refresh token the server refuses (expired or revoked) is dropped, so the next
            // authorize opens the login page.
            if (resultUri == null && e instanceof HttpResponseException
                    && ((HttpResponseException) e).response.statusCode < 500) {
                SecurePreferences prefs = SecurePreferences.getInstance();
                prefs.remove("spid_refresh_token");
                prefs.apply();
            }

            if (authorizeListener != null) {
                authorizeListener.onError();
            }
        }

        // Cleared after success or error, so a later request cannot notify a stale listener.
        authorizeListener = null;
    }

    /**
     * Listener callbacks fire on this task's background thread, not the main thread.
     */
    private class RetrieveAccessTokenTask extends ParallelAsyncTask<Void, Void, Void> {

        private Uri uri;

        public RetrieveAccessTokenTask(Uri uri) {
            this.uri = uri;
        }

        @Override
        protected Void doInBackground(Void... params) {
            retrieveAccessToken(uri);

            return null;
        }
    }

    public void retrieveAccessTokenAsync(Uri uri) {
        new RetrieveAccessTokenTask(uri).executeParallel();
    }

    private class LogOutTask extends ParallelAsyncTask<Void, Void, Void> {
        private Context context;
        private LogoutListener listener;

        public LogOutTask(Context context, LogoutListener listener) {
            this.context = context;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            logOut(context, listener);
            return null;
        }
    }

    private class AuthorizeTask extends ParallelAsyncTask<Void, Void, Void> {

        private Context context;
        private boolean signupFlow;
        private AuthorizeListener listener;

        public AuthorizeTask(Context context, boolean signupFlow, AuthorizeListener listener) {
            this.context = context;
            this.signupFlow = signupFlow;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Signup uses the login URL with "?flow=signup" appended.
            String authorizationUrl = signupFlow ? SIGNUP_FLOW_URL : LOGIN_URL;
            authorize(context, authorizationUrl, listener);
            return null;
        }
    }

    public interface AuthorizeListener {
        void onAuthorized(String authenticationToken, String userId);
        void onError();
    }

    public interface LogoutListener {
        void onLoggedOut();
    }
}
