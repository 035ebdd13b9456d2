/*
 * Holds the login session returned by the server, which Jackson fills while skipping unknown JSON
 * properties, and persists it through SecurePreferences under the KEY_ constants.
 * loadFromPreferences and writeToPreferences use the same five keys, and each also hands the
 * nested Client to Client's own load or write method.
 */
package com.sellenia.wamp.model;

import com.sellenia.wamp.util.SecurePreferences;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Session {
    public static final String KEY_CHANNEL_ID = "session_channel_id";
    public static final String KEY_COUNTRY_CODE = "session_country_code";
    public static final String KEY_PARTNER_ID = "session_partner_id";
    public static final String KEY_SESSION_ID = "session_session_id";
    public static final String KEY_USER_ID = "session_user_id";
    private int channelId;
    private Client client;
    private String countryCode;
    private int partnerId;
    private String sessionId;
    private int userId;

    public String getSessionId() {
        return this.sessionId;
    }

    public int getUserId() {
        return this.userId;
    }

    public String getCountryCode() {
        return this.countryCode;
    }

    public int getChannelId() {
        return this.channelId;
    }

    public int getPartnerId() {
        return this.partnerId;
    }

    public Client getClient() {
        return this.client;
    }

    /**
     * Keys that were never written come back as null for the strings and 0 for the ints. A session
     * loaded before any write therefore has a null sessionId and a userId of 0.
     */
    public static Session loadFromPreferences() {
        SecurePreferences sp = SecurePreferences.getInstance();
        Session session = new Session();
        session.sessionId = sp.getString(KEY_SESSION_ID, null);
        session.userId = sp.getInt(KEY_USER_ID, 0);
        session.countryCode = sp.getString(KEY_COUNTRY_CODE, null);
        session.channelId = sp.getInt(KEY_CHANNEL_ID, 0);
        session.partnerId = sp.getInt(KEY_PARTNER_ID, 0);
        session.client = Client.loadFromPreferences();
        return session;
    }

    /**
     * Puts the five session values and applies them, then hands the Client to
     * Client.writeToPreferences. session must be non-null because its getters are called directly.
     */
    public static void writeToPreferences(Session session) {
        SecurePreferences sp = SecurePreferences.getInstance();
        sp.putString(KEY_SESSION_ID, session.getSessionId());
        sp.putInt(KEY_USER_ID, session.getUserId());
        sp.putString(KEY_COUNTRY_CODE, session.getCountryCode());
        sp.putInt(KEY_CHANNEL_ID, session.getChannelId());
        sp.putInt(KEY_PARTNER_ID, session.getPartnerId());
        sp.apply();
        Client.writeToPreferences(session.getClient());
    }

    /**
     * The string includes the session id, every other field and the Client's own toString.
     */
    public String toString() {
        return "Session: { sessionId: [" + this.sessionId + "], userId: [" + this.userId + "], countryCode: [" + this.countryCode + "], channelId: [" + this.channelId + "], partnerId: [" + this.partnerId + "], client: (" + this.client + ") }";
    }
}
