/*
 * Holds the signed-in user's state as one lazily created instance, rebuilt on first access from
 * SecurePreferences and kept in step with them by each setter. The constructor takes one of two
 * paths: when the legacy session key is present it starts logged out and records which auto-login
 * to offer once; otherwise it restores Login, AppMode, Session, User, UserSubscription and the
 * private flag, but only if a Login could be loaded. getLoginKind turns either that one-shot
 * legacy kind or the stored login type into the next login step, and the is* methods read the
 * current AppMode.
 */
package com.sellenia.wamp.core;

import com.sellenia.wamp.enums.AppMode;
import com.sellenia.wamp.enums.LoginKind;
import com.sellenia.wamp.model.Login;
import com.sellenia.wamp.model.Session;
import com.sellenia.wamp.model.User;
import com.sellenia.wamp.model.UserSubscription;
import com.sellenia.wamp.util.SecurePreferences;
import com.crashlytics.android.Crashlytics;
import com.localytics.android.Localytics;

public class UserSession
{
    // =============================================================================================
    // Variables
    // =============================================================================================

    private static final String OLD_SESSION_ID_KEY = "profile_session_id";
    private static final String OLD_FACEBOOK_LOGIN_KEY = "profile_facebook_login";
    private static final String OLD_SPID_LOGIN_KEY = "profile_spid_login";

    /**
     * Created on the first getInstance call, which is also the only time the constructor reads
     * preferences.
     */
    private static UserSession instance;

    private Login mLogin;
    private Session mSession;
    private User mUser;
    private UserSubscription mUserSubscription;

    private AppMode mAppMode;
    /**
     * Set only by the constructor on the legacy path; getLoginKind returns it once and then resets
     * it to null, so later calls fall back to the stored Login.
     */
    private LoginKind mOldLoginKind = null;

    private boolean mPrivateSession;


    // =============================================================================================
    // Constructor
    // =============================================================================================

    private UserSession()
    {
        // The legacy session id alone selects this path, whatever Login data may also be stored;
        // mAppMode is forced to LOGGED_OUT and none of the model objects are loaded.
        if (SecurePreferences.getInstance().contains(OLD_SESSION_ID_KEY))
        {
            mAppMode = AppMode.LOGGED_OUT;

            // The Facebook flag is checked before the SPID flag, so if both are true Facebook
            // auto-login wins; with neither set the legacy login is treated as username-based.
            if (SecurePreferences.getInstance().getBoolean(OLD_FACEBOOK_LOGIN_KEY, false))
            {
                mOldLoginKind = LoginKind.AUTO_LOGIN_FACEBOOK;
            } else if (SecurePreferences.getInstance().getBoolean(OLD_SPID_LOGIN_KEY, false))
            {
                mOldLoginKind = LoginKind.AUTO_LOGIN_SPID;
            } else
            {
                mOldLoginKind = LoginKind.AUTO_LOGIN_USERNAME;
            }

            mPrivateSession = SecurePreferences.getInstance().getBoolean(
                    "profile_private_session", false);
        } else
        {
            // Login is loaded only when its session id key exists; without it mLogin stays null
            // and the else branch below sets LOGGED_OUT.
            if (SecurePreferences.getInstance().contains("login_session_id"))
            {
                mLogin = Login.loadFromPreferences();
            }

            if (mLogin != null)
            {
                // The user id becomes a string by concatenation with an empty string and is sent
                // to both crash and analytics reporting, as setLogin also does.
                Crashlytics.setUserIdentifier(mLogin.getUserId() + "");
                Localytics.setCustomerId(mLogin.getUserId() + "");

                // The other objects are restored only when a Login exists, so a stored Session or
                // User without a Login is ignored and their fields stay null.
                mAppMode = AppMode.loadFromPreferences();
                mSession = Session.loadFromPreferences();
                mUser = User.loadFromPreferences();
                mUserSubscription = UserSubscription.loadFromPreferences();
                mPrivateSession = SecurePreferences.getInstance().getBoolean(
                        "profile_private_session", false);
            } else
            {
                mAppMode = AppMode.LOGGED_OUT;
            }
        }
    }


    // =============================================================================================
    // Methods
    // =============================================================================================

    public static UserSession getInstance()
    {
        // Not synchronized: the first call builds the instance and reads preferences, and every
        // later call returns that same object.
        if (instance == null)
        {
            instance = new UserSession();
        }

        return instance;
    }

    /**
     * Removes the three legacy keys, so isOldLoginDataPresent returns false from then on and the
     * next constructor run takes the normal path; the in-memory mOldLoginKind and mAppMode are
     * left as they are.
     */
    public void clearOldLoginData()
    {
        SecurePreferences.getInstance().remove(OLD_SESSION_ID_KEY);
        SecurePreferences.getInstance().remove(OLD_FACEBOOK_LOGIN_KEY);
        SecurePreferences.getInstance().remove(OLD_SPID_LOGIN_KEY);
    }

    public AppMode getAppMode()
    {
        return mAppMode;
    }

    /**
     * Memory and preferences are updated together so the next constructor run restores the same
     * mode through AppMode.loadFromPreferences.
     */
    public void setAppMode(AppMode appMode)
    {
        mAppMode = appMode;

        // Save to preferences.
        AppMode.writeToPreferences(appMode);
    }

    public Login getLogin()
    {
        return mLogin;
    }

    /**
     * With a null login only the field is cleared; stored Login data and reported ids are left
     * untouched. With saveInPreferences false the login is still reported but lives only in
     * memory, so the next constructor run will not restore it.
     */
    public void setLogin(Login login, boolean saveInPreferences)
    {
        mLogin = login;

        if (login != null)
        {
            // Set user id in Crashlytics
            Crashlytics.setUserIdentifier(login.getUserId() + "");
            Localytics.setCustomerId(mLogin.getUserId() + "");

            // Write object to preferences.
            if (saveInPreferences)
            {
                Login.writeToPreferences(login);
            }
        }
    }

    public Session getSession()
    {
        return mSession;
    }

    public void setSession(Session session)
    {
        mSession = session;

        // Write object to preferences.
        Session.writeToPreferences(session);
    }

    public User getUser()
    {
        return mUser;
    }

    public void setUser(User user)
    {
        mUser = user;

        // Write object to preferences.
        User.writeToPreferences(user);
    }

    public UserSubscription getUserSubscription()
    {
        return mUserSubscription;
    }

    public void setUserSubscription(UserSubscription subscription)
    {
        mUserSubscription = subscription;

        // Write object to preferences.
        UserSubscription.writeToPreferences(subscription);
    }

    /**
     * Consumes the legacy kind on the first call: a legacy Facebook flag yields
     * AUTO_LOGIN_FACEBOOK once, and the next call maps the stored Login instead. Otherwise the
     * login type string picks the kind, e.g. "token" gives AUTO_LOGIN_TOKEN, while an unrecognised
     * string such as "email", or no Login at all, gives SHOW_LOGIN.
     */
    public LoginKind getLoginKind()
    {
        LoginKind loginKind;

        if (mOldLoginKind != null)
        {
            loginKind = mOldLoginKind;

            mOldLoginKind = null;
        } else
        {
            if (mLogin != null)
            {
                if (mLogin.getLoginType().equals("facebook"))
                {
                    loginKind = LoginKind.AUTO_LOGIN_FACEBOOK;
                } else if (mLogin.getLoginType().equals("spid"))
                {
                    loginKind = LoginKind.AUTO_LOGIN_SPID;
                } else if (mLogin.getLoginType().equals("token"))
                {
                    loginKind = LoginKind.AUTO_LOGIN_TOKEN;
                } else if (mLogin.getLoginType().equals("twitter"))
                {
                    loginKind = LoginKind.AUTO_LOGIN_TWITTER;
                } else if (mLogin.getLoginType().equals("username"))
                {
                    loginKind = LoginKind.AUTO_LOGIN_USERNAME;
                } else
                {
                    loginKind = LoginKind.SHOW_LOGIN;
                }
            } else
            {
                loginKind = LoginKind.SHOW_LOGIN;
            }
        }

        return loginKind;
    }

    public boolean isLoggedIn()
    {
        return mAppMode == AppMode.LOGGED_IN;
    }

    public boolean isLoggedOut()
    {
        return mAppMode == AppMode.LOGGED_OUT;
    }

    public boolean isOffline()
    {
        return mAppMode == AppMode.OFFLINE;
    }

    /**
     * Reads preferences directly rather than a field, so it reflects clearOldLoginData at once.
     */
    public boolean isOldLoginDataPresent()
    {
        return SecurePreferences.getInstance().contains(OLD_SESSION_ID_KEY);
    }

    public boolean isPrivateSession()
    {
        return mPrivateSession;
    }

    /**
     * Stored under the same key the constructor reads on both of its paths.
     */
    public void setPrivateSession(boolean privateSession)
    {
        mPrivateSession = privateSession;

        // Save params to preferences.
        SecurePreferences.getInstance().putBoolean("profile_private_session", privateSession)
                .apply();
    }


    // =============================================================================================
    // Overridden methods
    // =============================================================================================

    @Override
    public String toString()
    {
        // Leaves out mOldLoginKind; each field prints through its own toString, and null fields
        // print as "null".
        return "UserSession: { " +
               "mAppMode: (" + mAppMode + ")" +
               ", mLogin: (" + mLogin + ")" +
               ", mSession: (" + mSession + ")" +
               ", mUser: (" + mUser + ")" +
               ", mUserSubscription: (" + mUserSubscription + ")" +
               ", mPrivateSession: [" + mPrivateSession + "]" +
               " }";
    }
}
