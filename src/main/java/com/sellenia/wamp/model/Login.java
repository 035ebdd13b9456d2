/*
 * Session details read from a login JSON response and kept in SecurePreferences across launches:
 * user id, session id, country code and login type. loadFromPreferences and writeToPreferences use
 * the same four keys, so a Login written by one is read back by the other.
 */
package com.sellenia.wamp.model;

import com.sellenia.wamp.util.SecurePreferences;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Login
{
    /**
     * Preference keys shared by loadFromPreferences and writeToPreferences; both must stay in
     * step.
     */
    public static final String KEY_COUNTRY_CODE = "login_country_code";
    public static final String KEY_LOGIN_TYPE = "login_login_type";
    public static final String KEY_SESSION_ID = "login_session_id";
    public static final String KEY_USER_ID = "login_user_id";
    /**
     * Values expected in loginType.
     */
    public static final String LOGIN_TYPE_FACEBOOK = "facebook";
    public static final String LOGIN_TYPE_SPID = "spid";
    public static final String LOGIN_TYPE_TOKEN = "token";
    public static final String LOGIN_TYPE_TWITTER = "twitter";
    public static final String LOGIN_TYPE_USERNAME = "username";

    private int userId;
    private String sessionId;
    private String countryCode;
    private String loginType;

    public int getUserId()
    {
        return userId;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public String getCountryCode()
    {
        return countryCode;
    }

    public String getLoginType()
    {
        return loginType;
    }

    public void setLoginType(String loginType)
    {
        this.loginType = loginType;
    }

    /**
     * Never returns null: when nothing was stored, userId is 0 and the three strings are null, so
     * a fresh install yields an empty Login.
     */
    public static Login loadFromPreferences()
    {
        SecurePreferences prefs = SecurePreferences.getInstance();
        Login login = new Login();

        login.userId = prefs.getInt(KEY_USER_ID, 0);
        login.sessionId = prefs.getString(KEY_SESSION_ID, null);
        login.countryCode = prefs.getString(KEY_COUNTRY_CODE, null);
        login.loginType = prefs.getString(KEY_LOGIN_TYPE, null);

        return login;
    }

    /**
     * Writes all four values and then calls apply once; login must be non-null.
     */
    public static void writeToPreferences(Login login)
    {
        SecurePreferences prefs = SecurePreferences.getInstance();

        prefs.putInt(KEY_USER_ID, login.getUserId());
        prefs.putString(KEY_SESSION_ID, login.getSessionId());
        prefs.putString(KEY_COUNTRY_CODE, login.getCountryCode());
        prefs.putString(KEY_LOGIN_TYPE, login.getLoginType());

        prefs.apply();
    }

    @Override
    public String toString()
    {
        return "Login: { " +
                "userId: [" + userId + "], " +
                "sessionId: [" + sessionId + "], " +
                "countryCode: [" + countryCode + "], " +
                "loginType: [" + loginType + "] }";
    }
}
