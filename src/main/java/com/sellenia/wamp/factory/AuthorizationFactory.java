/*
 * Runs the app's sign-in and profile-refresh work as background tasks, started through a lazily
 * created singleton. Each login variant subclasses LoginTask and only supplies getLogin. The base
 * class checks connectivity and shows a progress dialog first, calls getLogin off the main thread,
 * and then on the main thread chooses between a change-user prompt, the logged-in path or an error
 * dialog. The logged-in path stores the login, then GetUserInfoTask loads session, subscription
 * and user into UserSession before follow-up work and the listener callback run. The other tasks
 * wipe a previous user's local data or refresh the profile, sharing state mainly through the
 * UserSession and SecurePreferences singletons.
 */
package com.sellenia.wamp.factory;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.sellenia.wamp.App;
import com.sellenia.wamp.R;
import com.sellenia.wamp.async.ParallelAsyncTask;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.enums.AppMode;
import com.sellenia.wamp.fragment.dialog.ChangeUserDialog;
import com.sellenia.wamp.fragment.dialog.MessageDialog;
import com.sellenia.wamp.interfaces.FacebookUidRetrievedListener;
import com.sellenia.wamp.interfaces.ILoginFragmentActivity;
import com.sellenia.wamp.interfaces.UpdateUserSessionListener;
import com.sellenia.wamp.lastfm.ScrobbleController;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.Login;
import com.sellenia.wamp.model.Session;
import com.sellenia.wamp.model.User;
import com.sellenia.wamp.model.UserSubscription;
import com.sellenia.wamp.offline.ArtworkDownloadManager;
import com.sellenia.wamp.offline.DownloadManager;
import com.sellenia.wamp.push.PushManager;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.service.LoginService;
import com.sellenia.wamp.service.SessionService;
import com.sellenia.wamp.service.UserService;
import com.sellenia.wamp.util.CredentialsUtil;
import com.sellenia.wamp.util.NetworkUtils;
import com.sellenia.wamp.util.SecurePreferences;
import com.sellenia.wamp.util.StringUtils;
import com.sellenia.wamp.util.UserSubscriptionUtils;

import java.util.Date;

import rx.schedulers.Schedulers;

/**
 * Holds no per-instance state; every task is a non-static inner class, so each one keeps a
 * reference to the singleton that started it.
 */
public class AuthorizationFactory
{
    /**
     * Set by the first getInstance call and reused after that.
     */
    private static AuthorizationFactory instance;

    /**
     * Private, so getInstance is the only way to obtain an instance.
     */
    private AuthorizationFactory()
    {
    }

    public static AuthorizationFactory getInstance()
    {
        if (instance == null)
        {
            instance = new AuthorizationFactory();
        }

        return instance;
    }

    /**
     * Wipes the previous user's preferences and cached music data in the background. The listener
     * then gets onUserChanged(dialog, true) on the main thread, with the dialog passed back
     * unchanged.
     */
    public void clearOldUserDataAsync(DialogFragment dialog, final ChangeUserDialog.ChangeUserListener listener)
    {
        new ClearOldUserDataTask(dialog, listener).executeParallel();
    }

    /**
     * Starts a LoginWithUsernameTask; dialogs go to fragmentManager and the outcome reaches
     * listener through onLoggedIn or onInvalidSubscription.
     */
    public void loginWithUsernameAsync(String username, String password, FragmentManager fragmentManager, ILoginFragmentActivity listener)
    {
        new LoginWithUsernameTask(username, password, fragmentManager, listener).executeParallel();
    }

    public void loginWithFacebookAsync(String token, FragmentManager fragmentManager, ILoginFragmentActivity listener)
    {
        new LoginWithFacebookTask(token, fragmentManager, listener).executeParallel();
    }

    public void loginWithTwitterAsync(String token, String secret, FragmentManager fragmentManager, ILoginFragmentActivity listener)
    {
        new LoginWithTwitterTask(token, secret, fragmentManager, listener).executeParallel();
    }

    public void loginWithSpidTokenAsync(String token, String userId, FragmentManager fragmentManager, ILoginFragmentActivity listener)
    {
        new LoginWithSpidTokenTask(token, userId, fragmentManager, listener).executeParallel();
    }

    public void loginWithTokenAsync(String token, FragmentManager fragmentManager, ILoginFragmentActivity listener)
    {
        new LoginWithTokenTask(token, fragmentManager, listener).executeParallel();
    }

    /**
     * Unlike the other entry points, returns the started task to the caller.
     */
    public ParallelAsyncTask updateUserSessionAsync(UpdateUserSessionListener listener)
    {
        return new UpdateUserSessionTask(listener).executeParallel();
    }

    /**
     * Takes no callback; the task only contacts the server while offline, inside the grace window,
     * and at most once per 24 hours.
     */
    public void updateUserSessionForOfflineAsync()
    {
        new UpdateUserSessionForOfflineTask().executeParallel();
    }

    // NESTED CLASSES

    private class ClearOldUserDataTask extends ParallelAsyncTask<Void, Void, Void>
    {

        /**
         * Not used by this task except to be handed back to the listener in onPostExecute.
         */
        private final DialogFragment dialog;
        private final ChangeUserDialog.ChangeUserListener listener;

        public ClearOldUserDataTask(DialogFragment dialog, ChangeUserDialog.ChangeUserListener listener)
        {
            this.dialog = dialog;
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            SecurePreferences prefs = SecurePreferences.getInstance();

            // The removals are batched and written together by the apply call below.
            prefs.remove("streaming_quality_mobile");
            prefs.remove("streaming_quality");
            prefs.remove("offline_quality");
            prefs.remove("shuffle_mode");
            prefs.remove("repeat_mode");
            prefs.remove("crossfade_duration_seconds");
            prefs.remove("allow_3g_offline");
            prefs.remove("storage_location");
            prefs.remove("lastfm_scrobble");
            prefs.remove("pushwoosh_push_token");
            prefs.remove("pushwoosh_tags_sent");
            prefs.remove("first_time_login");

            prefs.apply();

            User.clearPreferences();

            /**
             * Remove the previous user's locally stored music data
             */
            AlbumFactory.getInstance().clearAllAlbums();
            // Each factory empties its own store of the previous user's music data.
            ArtistFactory.getInstance().clearAllArtists();
            PlaylistFactory.getInstance().clearAllPlaylists();
            TrackFactory.getInstance().clearAllTracks();
            MusicSearchFactory.getInstance().clearMusicSearchHistoryAsync();

            ScrobbleController.getInstance().clearAllOfflinePlayedTracks();
            ScrobbleController.getInstance().clearCredentials();
            SearchHistoryFactory.getInstance().clearSearchHistory();
            MiscFactory.getInstance().clearAllOfflineContent();

            // Reads the login type currently held in UserSession. When this runs after a
            // LoginTask's background step, that is the newly fetched login, because LoginTask
            // stores it before prompting. An open Facebook session survives only if that login
            // type is "facebook".
            if (!UserSession.getInstance().getLogin().getLoginType().equals("facebook")
                    && FacebookFactory.getInstance().isOpened())
            {
                FacebookFactory.getInstance().logOut();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // A null listener is allowed; the wipe still happens.
            if (listener != null)
            {
                listener.onUserChanged(dialog, true);
            }
        }
    }

    /**
     * Carries GetUserInfoTask's result back to the main thread, where LoginTask.onLoggedIn decides
     * between the success path and onError.
     */
    private interface UserInfoRetrievedListener
    {
        void onUserInfoRetrieved(boolean success);
    }

    private class GetUserInfoTask extends ParallelAsyncTask<Void, Void, Boolean>
    {

        private UserInfoRetrievedListener listener;

        public GetUserInfoTask(UserInfoRetrievedListener listener)
        {
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean success;

            try
            {
                // Session, subscription and user are stored one by one as each call returns. If a
                // later call throws, the values stored before it stay in UserSession and the
                // result is false.
                UserSession.getInstance().setSession(SessionService.getSession());
                UserSession.getInstance().setUserSubscription(UserService.getSubscription());
                UserSession.getInstance().setUser(UserService.getUser());

                success = true;
            }
            catch (RestError re)
            {
                re.printStackTrace();

                success = false;
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            if (listener != null)
            {
                listener.onUserInfoRetrieved(success);
            }
        }
    }

    /**
     * Template for every login method. Subclasses implement getLogin and may extend onLoggedIn,
     * calling super first, so the shared bookkeeping and the user-info fetch always start before
     * their own credential handling.
     */
    private abstract class LoginTask extends ParallelAsyncTask<Void, Void, Void>
    {

        private final FragmentManager fragmentManager;
        private final ILoginFragmentActivity listener;
        /**
         * Captured at construction, before the task runs. It identifies whoever was logged in when
         * this attempt began, and it is restored if a change of user is declined.
         */
        private final Login oldLogin;
        /**
         * Set only in doInBackground; it stays null when getLogin throws.
         */
        private Login login;
        private RestError error;
        /**
         * Stays null when onPreExecute cancels for lack of network.
         */
        private DialogFragment loginProgress;
        /**
         * False unless the change-user dialog reports a confirmed change; it selects the
         * "CHANGE_USER" rather than the "OK" timing label.
         */
        private boolean didChangeUser;
        /**
         * Start of the measured interval; the timing is reported for success, change of user and
         * failure alike.
         */
        private long loginStartTime;

        public LoginTask(FragmentManager fragmentManager, ILoginFragmentActivity listener)
        {
            this.fragmentManager = fragmentManager;
            this.listener = listener;
            this.oldLogin = UserSession.getInstance().getLogin();
        }

        @Override
        protected void onPreExecute()
        {
            // Without a network the task shows a message and cancels here, so no progress dialog
            // is shown and loginStartTime is not set.
            if (!NetworkUtils.isConnected())
            {
                new MessageDialog.Builder(App.getInstance())
                        .setTitle(R.string.network_error_title)
                        .setMessage(R.string.network_error)
                        .show(fragmentManager);
                cancel(true);
            }
            else
            {
                loginStartTime = System.currentTimeMillis();
                loginProgress = DialogFactory.getInstance().
                        showProgressDialog(fragmentManager, R.string.login_progress_title);
            }
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try
            {
                // The login is written to UserSession right away with flag false. onLoggedIn
                // writes it again with true, and a declined change of user puts oldLogin back with
                // false.
                login = getLogin();
                UserSession.getInstance().setLogin(login, false);
            }
            catch (RestError re)
            {
                // Keeps the failure for onError; login stays null, so onPostExecute takes the
                // error branch.
                error = re;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            // The progress dialog is dismissed only when it exists and is resumed; otherwise it is
            // left alone.
            if (loginProgress != null && loginProgress.isResumed())
            {
                loginProgress.dismiss();
            }

            if (login != null)
            {
                // A prompt is needed only when someone was logged in and the user id differs. For
                // example, old id 12 and new id 34 goes to onChangeUser, while the same id or no
                // previous login goes straight to onLoggedIn. If neither login nor error is set,
                // nothing further happens.
                if ((oldLogin != null && oldLogin.getUserId() != login.getUserId()))
                {
                    onChangeUser();
                }
                else
                {
                    onLoggedIn();
                }
            }
            else if (error != null)
            {
                onError();
            }
        }

        // ABSTRACT METHODS

        protected abstract Login getLogin() throws RestError;

        // CALLBACK METHODS

        private void onChangeUser()
        {
            // Asks whether to replace the current user. Confirming dismisses the dialog and
            // continues with onLoggedIn; declining undoes the provisional login stored in
            // doInBackground.
            DialogFactory.getInstance().showChangeUserDialog(
                    App.getInstance(),
                    fragmentManager,
                    new ChangeUserDialog.ChangeUserListener()
                    {
                        @Override
                        public void onUserChanged(DialogFragment dialog, boolean changed)
                        {
                            // Recorded before onLoggedIn so that its GetUserInfoTask callback,
                            // which runs later, reports the change-user timing label.
                            didChangeUser = changed;

                            if (changed)
                            {
                                if (dialog != null)
                                {
                                    dialog.dismiss();
                                }

                                onLoggedIn();
                            }
                            else
                            {
                                // Puts back the login captured at construction, overwriting the
                                // one doInBackground stored.
                                UserSession.getInstance().setLogin(oldLogin, false);
                            }
                        }
                    });
        }

        /**
         * Reached from onPostExecute with error set, or from the user-info callback with error
         * still null. In the second case it falls through to the generic unknown-error message. It
         * always records a "LOGIN_FAILED" timing and stops the audio player first.
         */
        protected void onError()
        {
            GoogleAnalyticsFactory.trackLoginTiming(System.currentTimeMillis() - loginStartTime,
                    "LOGIN_FAILED");
            MusicFactory.getAudioPlayer().stop();

            String dialogTitle;
            String dialogMessage;

            if (error != null)
            {
                error.printStackTrace();

                // A network error wins over any sub-status, so it always shows the network
                // message.
                if (error.isNetworkError())
                {
                    dialogTitle = App.getInstance().getString(R.string.network_error_title);
                    dialogMessage = App.getInstance().getString(R.string.network_error);
                }
                else
                {
                    // Chooses the message by the server's sub-status code. Most cases insert the
                    // app name into a format string.
                    switch (error.getSubStatus())
                    {
                        case RestError.SUB_STATUS_WRONG_USERNAME_OR_PASSWORD:
                        {
                            dialogTitle = App.getInstance().getString(R.string.login_failed);
                            dialogMessage = App.getInstance()
                                    .getString(R.string.login_response_wrong_credentials);
                            break;
                        }

                        case 5003:
                        {
                            dialogTitle = App.getInstance().getString(R.string.login_failed);
                            dialogMessage = StringUtils.format(
                                    R.string.login_response_subscription_not_allowed_format,
                                    StringUtils.getString(R.string.app_name));
                            break;
                        }

                        case 5001:
                        {
                            dialogTitle = App.getInstance().getString(R.string.login_failed);
                            dialogMessage = StringUtils.format(
                                    R.string.login_response_client_not_allowed_on_music_package_format,
                                    StringUtils.getString(R.string.app_name));
                            break;
                        }

                        case 3006:
                        {
                            dialogTitle = App.getInstance().getString(R.string.login_failed);
                            dialogMessage = StringUtils.format(
                                    R.string.login_response_music_package_subscription_expired_format,
                                    StringUtils.getString(R.string.app_name));
                            break;
                        }

                        case RestError.SUB_STATUS_FACEBOOK_USER_NOT_FOUND:
                        {
                            dialogTitle = App.getInstance().getString(R.string.login_failed);
                            dialogMessage = StringUtils.format(
                                    R.string.login_response_facebook_login_failed_format,
                                    StringUtils.getString(R.string.app_name));
                            break;
                        }

                        case RestError.SUB_STATUS_SPID_USERNAME_NOT_FOUND:
                        {
                            dialogTitle = App.getInstance().getString(R.string.login_failed);
                            dialogMessage = StringUtils.format(
                                    R.string.login_response_spid_login_failed_format,
                                    StringUtils.getString(R.string.app_name));
                            break;
                        }

                        // Sub-status 5002 shows no dialog; it hands control to the listener and
                        // returns at once.
                        case 5002:
                        {
                            listener.onInvalidSubscription();
                            return;
                        }

                        // Any sub-status not listed above gets the generic unknown-error message.
                        default:
                        {
                            dialogTitle = App.getInstance().getString(R.string.login_failed);
                            dialogMessage = App.getInstance()
                                    .getString(R.string.login_response_unknown_error);
                        }
                    }
                }
            }
            else
            {
                dialogTitle = App.getInstance().getString(R.string.login_failed);
                dialogMessage = App.getInstance().getString(R.string.login_response_unknown_error);
            }

            if (dialogTitle != null || dialogMessage != null)
            {
                new MessageDialog.Builder(App.getInstance())
                        .setTitle(dialogTitle)
                        .setMessage(dialogMessage)
                        .show(fragmentManager);
            }
        }

        /**
         * Clears the old login data, stores the login with flag true and switches to LOGGED_IN.
         * Only then does it fetch session, subscription and user, whose callback runs the
         * remaining steps on the main thread.
         */
        protected void onLoggedIn()
        {
            UserSession.getInstance().clearOldLoginData();
            UserSession.getInstance().setLogin(login, true);
            UserSession.getInstance().setAppMode(AppMode.LOGGED_IN);

            // Read before GetUserInfoTask replaces the subscription, so the HiFi check below
            // compares the previous and the newly fetched subscription.
            final UserSubscription oldUserSubscription =
                    UserSession.getInstance().getUserSubscription();

            new GetUserInfoTask(new UserInfoRetrievedListener()
            {
                @Override
                public void onUserInfoRetrieved(boolean success)
                {
                    if (success)
                    {
                        if (didChangeUser)
                        {
                            GoogleAnalyticsFactory.trackLoginTiming(System.currentTimeMillis() -
                                            loginStartTime,
                                    "CHANGE_USER");
                        }
                        else
                        {
                            GoogleAnalyticsFactory.trackLoginTiming(System.currentTimeMillis() -
                                            loginStartTime,
                                    "OK");
                        }

                        // check if the HiFi upgraded dialog should be shown
                        if (Utils.shouldShowHiFiUpgradedDialog(oldUserSubscription,
                                UserSession.getInstance().getUserSubscription()))
                        {
                            // Only sets a persistent flag here; nothing in this path broadcasts
                            // it.
                            SecurePreferences.getInstance().
                                    putBoolean("show_hifi_upgraded_dialog", true).
                                    apply();
                        }

                        // With an open Facebook session, its uid is fetched asynchronously and
                        // compared with the uid on the freshly loaded user.
                        if (FacebookFactory.getInstance().isOpened())
                        {
                            FacebookFactory.getInstance().getUidAsync(new FacebookUidRetrievedListener()
                            {
                                @Override
                                public void onFacebookUidRetrieved(long uid)
                                {
                                    // log out of Facebook if it belongs to another user
                                    if (UserSession.getInstance().getUser().getFacebookUid() != uid)
                                    {
                                        // A mismatch logs Facebook out with no callback; the app
                                        // login is unaffected.
                                        FacebookFactory.getInstance().logoutAsync(null);
                                    }
                                }
                            });
                        }

                        // Resumes offline downloads and artwork fetching now that the session and
                        // subscription are loaded.
                        DownloadManager.getInstance().startIfPreviouslyDownloading();
                        ArtworkDownloadManager.getInstance().start();

                        ScrobbleController.getInstance().scrobbleOfflinePlayedTracks();
                        // Reports plays made while offline on the io scheduler. It subscribes
                        // without handlers, so this login path never sees the outcome.
                        MiscFactory.getInstance().getReportOfflinePlaysObservable()
                                   .subscribeOn(Schedulers.io()).subscribe();

                        // The listener is told last, after the follow-up work above has been
                        // started.
                        listener.onLoggedIn();
                    }
                    else
                    {
                        // Failing to load user info turns an accepted login into a failure; error
                        // is still null here, so the generic message is shown.
                        onError();
                    }
                }
            }).executeParallel();
        }
    }

    private class LoginWithUsernameTask extends LoginTask
    {

        private final String username;
        private final String password;

        public LoginWithUsernameTask(String username, String password,
                                     FragmentManager fragmentManager, ILoginFragmentActivity listener)
        {
            super(fragmentManager, listener);

            this.username = username;
            this.password = password;
            // The analytics attribute is set at construction, so it is recorded even if the
            // attempt is cancelled or fails.
            LocalyticsService.getInstance().addEventAttribute("Login", "Method", "Native");
        }

        @Override
        protected Login getLogin() throws RestError
        {
            return LoginService.loginWithUsername(username, password);
        }

        @Override
        protected void onLoggedIn()
        {
            // super.onLoggedIn returns as soon as it has started the user-info fetch. The
            // credentials below are therefore saved right away, even if that fetch later fails.
            super.onLoggedIn();

            CredentialsUtil.save("username", username);
            CredentialsUtil.save("password", password);
        }
    }

    private class LoginWithFacebookTask extends LoginTask
    {

        private final String token;

        public LoginWithFacebookTask(String token, FragmentManager fragmentManager, ILoginFragmentActivity listener)
        {
            super(fragmentManager, listener);

            this.token = token;
            LocalyticsService.getInstance().addEventAttribute("Login", "Method", "Facebook");
        }

        @Override
        protected Login getLogin() throws RestError
        {
            return LoginService.loginWithFacebook(token);
        }

        @Override
        protected void onLoggedIn()
        {
            super.onLoggedIn();

            // Drops any saved username and password before keeping this method's token.
            CredentialsUtil.remove("username");
            CredentialsUtil.remove("password");

            CredentialsUtil.save("facebook_session_access_token", token);
        }
    }

    private class LoginWithTwitterTask extends LoginTask
    {

        private final String token;
        private final String secret;

        public LoginWithTwitterTask(String token, String secret, FragmentManager fragmentManager, ILoginFragmentActivity listener)
        {
            super(fragmentManager, listener);

            this.token = token;
            this.secret = secret;

            // Tags the attempt as a Twitter login as soon as the task is built.
            LocalyticsService.getInstance().addEventAttribute("Login", "Method", "Twitter");
        }

        @Override
        protected Login getLogin() throws RestError
        {
            return LoginService.loginWithTwitter(token, secret);
        }

        @Override
        protected void onLoggedIn()
        {
            // Runs the shared success path first; the token and secret are stored only after it
            // has started the user-info fetch.
            super.onLoggedIn();

            CredentialsUtil.remove("username");
            CredentialsUtil.remove("password");

            CredentialsUtil.save("twitter_token", token);
            CredentialsUtil.save("twitter_secret", secret);
        }
    }

    private class LoginWithSpidTokenTask extends LoginTask
    {

        private final String token;
        private final String userId;

        public LoginWithSpidTokenTask(String token, String userId, FragmentManager fragmentManager, ILoginFragmentActivity listener)
        {
            super(fragmentManager, listener);

            this.token = token;
            this.userId = userId;
            // Tags the attempt as a Spid login as soon as the task is built.
            LocalyticsService.getInstance().addEventAttribute("Login", "Method", "Spid");
        }

        @Override
        protected Login getLogin() throws RestError
        {
            return LoginService.loginWithSpidToken(token, userId);
        }

        @Override
        protected void onLoggedIn()
        {
            // Stores the token and the user id together, replacing any saved username and
            // password.
            super.onLoggedIn();

            CredentialsUtil.remove("username");
            CredentialsUtil.remove("password");

            CredentialsUtil.save("spid_access_token", token);
            CredentialsUtil.save("spid_user_id", userId);
        }
    }

    private class LoginWithTokenTask extends LoginTask
    {

        private final String token;

        public LoginWithTokenTask(String token, FragmentManager fragmentManager, ILoginFragmentActivity listener)
        {
            super(fragmentManager, listener);

            this.token = token;
            // Tags the attempt as a Web login as soon as the task is built.
            LocalyticsService.getInstance().addEventAttribute("Login", "Method", "Web");
        }

        @Override
        protected Login getLogin() throws RestError
        {
            return LoginService.loginWithToken(token);
        }

        @Override
        protected void onLoggedIn()
        {
            super.onLoggedIn();

            CredentialsUtil.remove("username");
            CredentialsUtil.remove("password");

            // Only the single token is kept; other stored credential keys are not touched here.
            CredentialsUtil.save("token", token);
        }
    }

    // Refreshes subscription and session, and flags the HiFi upgraded dialog when needed
    private class UpdateUserSessionTask extends ParallelAsyncTask<Void, Void, Void>
    {
        /**
         * Both the old and the new subscription and session are kept, so push tags and the HiFi
         * check can compare profiles.
         */
        private UserSubscription oldUserSubscription;
        private UserSubscription newUserSubscription;
        private Session oldSession;
        private Session newSession;
        private boolean shouldShowHifiUpgradeDialog;

        private UpdateUserSessionListener listener;

        public UpdateUserSessionTask(UpdateUserSessionListener listener)
        {
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // Both the subscription and the session are fetched before either is stored. If either
            // call throws, UserSession keeps its old values and nothing after the failing call
            // runs.
            try
            {
                oldUserSubscription = UserSession.getInstance().getUserSubscription();
                newUserSubscription = UserService.getSubscription();

                oldSession = UserSession.getInstance().getSession();
                newSession = SessionService.getSession();

                UserSession.getInstance().setUserSubscription(newUserSubscription);
                UserSession.getInstance().setSession(newSession);

                // Decided in the background but acted on in two places: the preference flag below,
                // and the broadcast in onPostExecute.
                shouldShowHifiUpgradeDialog = Utils.shouldShowHiFiUpgradedDialog(oldUserSubscription, newUserSubscription);
                PushManager.getInstance().
                        invalidateTagsForNewProfile(oldUserSubscription, newUserSubscription, oldSession, newSession);
                UserSubscriptionUtils.updateHighestSoundQuality(newUserSubscription);

                if (shouldShowHifiUpgradeDialog)
                {
                    SecurePreferences.getInstance().
                            putBoolean("show_hifi_upgraded_dialog", true).
                            apply();
                }
            }
            catch (RestError re)
            {
                // On failure shouldShowHifiUpgradeDialog stays false, so no broadcast follows,
                // although the listener is still notified.
                re.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v)
        {
            // The listener is called whether the refresh succeeded or not; it receives no result.
            if (listener != null)
            {
                listener.onUserSessionUpdated();
            }

            if (shouldShowHifiUpgradeDialog)
            {
                // Sent from the main thread after the flag has been saved, so a receiver can also
                // find show_hifi_upgraded_dialog set.
                App.getInstance().sendBroadcast(new Intent("com.sellenia.wamp.action.SHOW_HIFI_UPGRADED_DIALOG"));
            }
        }
    }

    private class UpdateUserSessionForOfflineTask extends ParallelAsyncTask<Void, Void, Void>
    {

        @Override
        protected Void doInBackground(Void... voids)
        {
            // Online sessions are left alone; only offline mode triggers a refresh here.
            if (UserSession.getInstance().isOffline())
            {
                Date validUntil = UserSession.getInstance().getUserSubscription().getValidUntil();
                Date allowOfflineUntil = UserSession.getInstance().getUserSubscription().getAllowOfflineUntil();

                Date currentDate = new Date();

                // in the offline grace period, refresh the profile at most once a day
                if (currentDate.after(validUntil) && currentDate.before(allowOfflineUntil))
                {
                    // Defaults to 0, so the first check while inside the window always passes.
                    long lastUpdateTime = SecurePreferences.getInstance().
                            getLong("last_update_profile_for_offline_date", 0L);
                    long currentTime = System.currentTimeMillis();

                    // 86400000 ms is 24 × 60 × 60 × 1000, one day. For example, a last update at
                    // 1000 and a current time of 86401001 passes, while 86401000 does not.
                    if (currentTime > (lastUpdateTime + 86400000L))
                    {
                        // The timestamp is saved before the network calls, so a failed refresh
                        // still waits a full day before the next attempt.
                        SecurePreferences.getInstance().
                                putLong("last_update_profile_for_offline_date", System.currentTimeMillis()).
                                apply();

                        try
                        {
                            // Same order as GetUserInfoTask. A failure partway leaves the values
                            // fetched before it in UserSession, and it is only logged.
                            UserSession.getInstance().setSession(SessionService.getSession());
                            UserSession.getInstance().setUserSubscription(UserService.getSubscription());
                            UserSession.getInstance().setUser(UserService.getUser());
                        }
                        catch (RestError re)
                        {
                            re.printStackTrace();
                        }
                    }
                }
            }

            return null;
        }

    }
}
