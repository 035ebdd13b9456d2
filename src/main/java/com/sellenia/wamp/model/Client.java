/*
 * Describes one device client: its identity, its offline authorization and dates, and its offline
 * album and playlist counts. Instances come from JSON through Jackson or from SecurePreferences
 * through loadFromPreferences, and writeToPreferences stores one back. In preferences, each date
 * is an ISO-8601 string under its own KEY_ constant and is parsed back into a Date on loading. The
 * Bundle helpers pass single clients or lists as Serializable values.
 */
package com.sellenia.wamp.model;

import android.os.Bundle;

import com.sellenia.wamp.R;
import com.sellenia.wamp.util.SecurePreferences;
import com.sellenia.wamp.util.StringUtils;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.util.ISO8601Utils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Date;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Client implements Serializable {

    public static final String KEY_CLIENT = "client";
    public static final String KEY_CLIENT_LIST = "client_list";

    /**
     * These keys name the preference entries shared by loadFromPreferences and writeToPreferences;
     * renaming one cuts off values already stored under the old name.
     */
    public final static String KEY_ID = "client_id";
    public final static String KEY_NAME = "client_name";
    public final static String KEY_UNIQUE_KEY = "client_unique_key";
    public final static String KEY_AUTHORIZED_FOR_OFFLINE = "client_authorized_for_offline";
    public final static String KEY_AUTHORIZED_FOR_OFFLINE_DATE = "client_authorized_for_offline_date";
    public final static String KEY_LAST_LOGIN = "client_last_login";
    public final static String KEY_CREATED = "client_created";
    public final static String KEY_NUMBER_OF_OFFLINE_ALBUMS = "client_number_of_offline_albums";
    public final static String KEY_NUMBER_OF_OFFLINE_PLAYLISTS = "client_number_of_offline_playlists";

    public static final String FILTER_ALL = "ALL";
    public static final String FILTER_AUTHORIZED = "AUTHORIZED";
    public static final String FILTER_HAS_OFFLINE_CONTENT = "HAS_OFFLINE_CONTENT";

    /**
     * Unlike Album's epoch-millisecond longs, the dates here stay Date objects and become ISO-8601
     * strings only in preferences.
     */
    private int id;
    private String name;
    private String uniqueKey;
    private boolean authorizedForOffline;
    private Date authorizedForOfflineDate;
    private Date lastLogin;
    private Date created;
    private int numberOfOfflineAlbums;
    private int numberOfOfflinePlaylists;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getUniqueKey() {
        return uniqueKey;
    }

    public boolean isAuthorizedForOffline() {
        return authorizedForOffline;
    }

    public Date getAuthorizedForOfflineDate() {
        return authorizedForOfflineDate;
    }

    public Date getLastLogin() {
        return lastLogin;
    }

    public Date getCreated() {
        return created;
    }

    public int getNumberOfOfflineAlbums() {
        return numberOfOfflineAlbums;
    }

    public int getNumberOfOfflinePlaylists() {
        return numberOfOfflinePlaylists;
    }

    /**
     * Falls back to the untitled_device string when the name is null or empty; a name made only of
     * spaces is still shown as it is.
     */
    public String getDisplayName() {
        return name != null && !name.equals("") ? name : StringUtils.getString(R.string.untitled_device);
    }

    public static Client fromBundle(Bundle bundle) {
        return bundle == null ? null : (Client) bundle.getSerializable(KEY_CLIENT);
    }

    public static void toBundle(Bundle bundle, Client client) {
        if (bundle != null && client != null) {
            bundle.putSerializable(KEY_CLIENT, client);
        }
    }

    public static List<Client> listFromBundle(Bundle bundle) {
        return bundle == null ? null : (List<Client>) bundle.getSerializable(KEY_CLIENT_LIST);
    }

    /**
     * The list object itself must be Serializable, as ArrayList is, or the cast throws
     * ClassCastException.
     */
    public static void listToBundle(Bundle bundle, List<Client> clients) {
        if (bundle != null && clients != null) {
            bundle.putSerializable(KEY_CLIENT_LIST, (Serializable) clients);
        }
    }

    /**
     * Missing entries give defaults: 0 for ints, null for strings and dates, and false for the
     * offline flag.
     */
    public static Client loadFromPreferences() {
        SecurePreferences preferences = SecurePreferences.getInstance();

        Client client = new Client();

        client.id = preferences.getInt(KEY_ID, 0);
        client.name = preferences.getString(KEY_NAME, null);
        client.uniqueKey = preferences.getString(KEY_UNIQUE_KEY, null);
        client.authorizedForOffline = preferences.getBoolean(KEY_AUTHORIZED_FOR_OFFLINE, false);

        // Each date is parsed in its own try block, so one unreadable string leaves only that
        // field null while the others still load.
        try {
            String authorizedForOfflineDateString = preferences.getString(KEY_AUTHORIZED_FOR_OFFLINE_DATE, null);
            if (authorizedForOfflineDateString != null) {
                // ParsePosition(0) makes the parse start at the first character of the stored
                // string.
                client.authorizedForOfflineDate = ISO8601Utils.parse(authorizedForOfflineDateString, new ParsePosition(0));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            String lastLoginString = preferences.getString(KEY_LAST_LOGIN, null);
            if (lastLoginString != null) {
                client.lastLogin = ISO8601Utils.parse(lastLoginString, new ParsePosition(0));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            String createdString = preferences.getString(KEY_CREATED, null);
            if (createdString != null) {
                client.created = ISO8601Utils.parse(createdString, new ParsePosition(0));
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        client.numberOfOfflineAlbums = preferences.getInt(KEY_NUMBER_OF_OFFLINE_ALBUMS, 0);
        client.numberOfOfflinePlaylists = preferences.getInt(KEY_NUMBER_OF_OFFLINE_PLAYLISTS, 0);

        return client;
    }

    /**
     * The client must not be null, because its getters are called without a check.
     */
    public static void writeToPreferences(Client client) {
        SecurePreferences preferences = SecurePreferences.getInstance();

        preferences.putInt(KEY_ID, client.getId());
        preferences.putString(KEY_NAME, client.getName());
        preferences.putString(KEY_UNIQUE_KEY, client.getUniqueKey());
        preferences.putBoolean(KEY_AUTHORIZED_FOR_OFFLINE, client.isAuthorizedForOffline());
        // A null date writes nothing for its key, so any string stored earlier under that key
        // stays in place and will be returned by the next loadFromPreferences.
        if (client.getAuthorizedForOfflineDate() != null) {
            preferences.putString(KEY_AUTHORIZED_FOR_OFFLINE_DATE, ISO8601Utils.format(client.getAuthorizedForOfflineDate()));
        }
        if (client.getLastLogin() != null) {
            preferences.putString(KEY_LAST_LOGIN, ISO8601Utils.format(client.getLastLogin()));
        }
        if (client.getCreated() != null) {
            preferences.putString(KEY_CREATED, ISO8601Utils.format(client.getCreated()));
        }
        preferences.putInt(KEY_NUMBER_OF_OFFLINE_ALBUMS, client.getNumberOfOfflineAlbums());
        preferences.putInt(KEY_NUMBER_OF_OFFLINE_PLAYLISTS, client.getNumberOfOfflinePlaylists());

        preferences.apply();
    }

    @Override
    public String toString() {
        return "Client: { "
                + "id: [" + id + "], "
                + "name: [" + name + "], "
                + "uniqueKey: [" + uniqueKey + "], "
                + "authorizedForOffline: [" + authorizedForOffline + "], "
                + "authorizedForOfflineDate: [" + authorizedForOfflineDate + "], "
                + "lastLogin: [" + lastLogin + "], "
                + "created: [" + created + "], "
                + "numberOfOfflineAlbums: [" + numberOfOfflineAlbums + "], "
                + "numberOfOfflinePlaylists: [" + numberOfOfflinePlaylists + "] }";
    }
}
