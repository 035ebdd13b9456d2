/*
 * Wraps the Facebook SDK session behind one shared instance. getSession is the entry point for
 * every session operation: it returns the active session, or builds, registers and, when a cached
 * token was loaded, opens a new one if the active session is missing or closed. Login and logout
 * run through parallel async tasks. The user's name and numeric id are cached in SecurePreferences
 * after a current-user request and removed on logout, so the cached lookups skip the network
 * whenever those values are present.
 */
package com.sellenia.wamp.factory;

import android.app.Activity;
import android.content.Intent;

import com.sellenia.wamp.App;
import com.sellenia.wamp.async.ParallelAsyncTask;
import com.sellenia.wamp.core.Config;
import com.sellenia.wamp.facebook.FacebookLogoutListener;
import com.sellenia.wamp.facebook.FacebookTokenCachingStrategy;
import com.sellenia.wamp.interfaces.FacebookNameRetrievedListener;
import com.sellenia.wamp.interfaces.FacebookUidRetrievedListener;
import com.sellenia.wamp.util.SecurePreferences;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.facebook.model.GraphUser;

import java.util.Arrays;

public class FacebookFactory {

    private static FacebookFactory instance;

    /**
     * Runs once, before any session is built. When the system property named by
     * Config.FACEBOOK_PROPERTY is set, its value becomes the SDK's Facebook domain for all later
     * requests.
     */
    private FacebookFactory() {
        if (System.getProperty(Config.FACEBOOK_PROPERTY) != null) {
            Settings.setFacebookDomain(System.getProperty(Config.FACEBOOK_PROPERTY));
        }
    }

    public static FacebookFactory getInstance() {
        if (instance == null) {
            instance = new FacebookFactory();
        }

        return instance;
    }

    /**
     * Reuses the active session unless it is null, CLOSED or CLOSED_LOGIN_FAILED. In those cases
     * it builds a new session with the token caching strategy and makes it the active one. The
     * value returned is always non-null, since either branch yields a session.
     */
    public Session getSession() {
        Session session = Session.getActiveSession();

        if (session == null || session.getState() == SessionState.CLOSED || session.getState() == SessionState.CLOSED_LOGIN_FAILED) {
            session = new Session.Builder(App.getInstance()).setApplicationId("YOUR_FACEBOOK_APP_ID")
                    .setTokenCachingStrategy(new FacebookTokenCachingStrategy()).build();

            Session.setActiveSession(session);

            // A token restored by the caching strategy is opened for read with no request object,
            // so no login screen appears; sessions in any other state are returned unopened.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(null);
            }
        }

        return session;
    }

    public void addCallback(Session.StatusCallback callback) {
        Session s = getSession();

        if (s != null) {
            s.addCallback(callback);
        }
    }

    public void removeCallback(Session.StatusCallback callback) {
        Session s = getSession();

        if (s != null) {
            s.removeCallback(callback);
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Session s = getSession();

        if (s != null) {
            s.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    /**
     * Relies on getSession never returning null; returns whatever token the session holds, if any.
     */
    public String getAccessToken() {
        return getSession().getAccessToken();
    }

    public boolean isOpened() {
        Session s = getSession();

        return s != null && s.isOpened();
    }

    /**
     * Opens the session for read with three read permissions. Outcome and state changes reach the
     * caller through the given StatusCallback.
     */
    private void login(Activity activity, Session.StatusCallback callback) {
        Session s = getSession();

        s.openForRead(new Session.OpenRequest(activity)
                .setCallback(callback)
                .setPermissions(Arrays.asList("public_profile", "user_friends", "email")));
    }

    /**
     * Runs login through a parallel task, which calls it on the main thread in onPostExecute. The
     * result arrives through the SDK's StatusCallback.
     */
    public void loginAsync(Activity activity, Session.StatusCallback callback) {
        new LoginTask(activity, callback).executeParallel();
    }

    /**
     * Called from LogoutTask's background thread. Clearing the active session makes the next
     * getSession build a fresh one. Removing the cached keys makes later name and uid lookups go
     * to the network.
     */
    protected void logOut() {
        Session s = getSession();

        if (!s.isClosed()) {
            s.closeAndClearTokenInformation();
        }

        Session.setActiveSession(null);

        SecurePreferences prefs = SecurePreferences.getInstance();

        prefs.remove("facebook_user");
        prefs.remove("facebook_uid");
        prefs.apply();
    }

    public void logoutAsync(FacebookLogoutListener listener) {
        new LogoutTask(listener).executeParallel();
    }

    /**
     * Answers from the cached name when one exists and a listener is given. If the listener is
     * null, the cache is skipped and a network request still runs, which refreshes the cache.
     */
    public void getNameAsync(final FacebookNameRetrievedListener listener) {
        SecurePreferences prefs = SecurePreferences.getInstance();

        String currentUser = prefs.getString("facebook_user", null);

        if (currentUser != null && listener != null) {
            listener.onFacebookNameRetrieved(currentUser);
        }
        else {
            getUserAsync(new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {
                    if (user != null && listener != null) {
                        listener.onFacebookNameRetrieved(user.getName());
                    }
                }
            });
        }
    }

    public void getUidAsync(final FacebookUidRetrievedListener listener) {
        SecurePreferences prefs = SecurePreferences.getInstance();

        // The default of 0 means no cached uid, so only a stored value above 0 is answered from
        // the cache.
        long currentUid = prefs.getLong("facebook_uid", 0L);

        if (currentUid > 0 && listener != null) {
            listener.onFacebookUidRetrieved(currentUid);
        }
        else {
            getUserAsync(new Request.GraphUserCallback() {
                @Override
                public void onCompleted(GraphUser user, Response response) {
                    if (user != null && listener != null) {
                        listener.onFacebookUidRetrieved(Long.parseLong(user.getId()));
                    }
                }
            });
        }
    }

    /**
     * Every result, including a null user from a failed request, is forwarded to the wrapped
     * callback. The cache is written only for a non-null user, and callers above ignore a null
     * user.
     */
    private void getUserAsync(final Request.GraphUserCallback callback) {

        // Caches the user's name and uid before handing the result on
        Request.GraphUserCallback cb = new Request.GraphUserCallback() {

            @Override
            public void onCompleted(GraphUser user, Response response) {
                if (user != null) {
                    SecurePreferences prefs = SecurePreferences.getInstance();

                    prefs.putString("facebook_user", user.getName());
                    // The Graph id arrives as a string and is stored as a long.
                    prefs.putLong("facebook_uid", Long.parseLong(user.getId()));
                    prefs.apply();
                }

                callback.onCompleted(user, response);
            }
        };

        Request.newMeRequest(getSession(), cb).executeAsync();
    }

    /**
     * Asks the SDK for the publish permission on the current session. If the SDK throws
     * UnsupportedOperationException, the stack trace is printed and nothing is retried.
     */
    public void requestPublishPermission(Activity activity) {
        Session s = getSession();

        if (s != null) {
            try {
                s.requestNewPublishPermissions(new Session.NewPermissionsRequest(activity, Arrays.asList("publish_actions")));
            }
            catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs logOut off the main thread, then calls the listener's onLoggedOut on the main thread in
     * onPostExecute, if a listener was given.
     */
    private class LogoutTask extends ParallelAsyncTask<Void, Void, Void> {

        private FacebookLogoutListener listener;

        public LogoutTask(FacebookLogoutListener listener) {
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            logOut();

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (listener != null) {
                listener.onLoggedOut();
            }
        }
    }

    /**
     * Starts the read-permission login from a task, on the main thread. The activity is held only
     * until onPostExecute has passed it to login.
     */
    private class LoginTask extends ParallelAsyncTask<Void, Void, Void> {

        private Activity activity;
        private Session.StatusCallback callback;

        public LoginTask(Activity activity, Session.StatusCallback callback) {
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // No work is done in the background; the task exists only to defer login to
            // onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            login(activity, callback);
        }
    }
}
