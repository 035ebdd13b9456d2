/*
 * Exposes the user-account endpoints of the REST API as static methods over a single Retrofit
 * interface. Most calls use a client whose interceptor adds the session id and fills the {userId}
 * path segment, normally with the logged-in user's id from UserSession. getUser instead uses a
 * session-id-only client and passes the id as its own path argument, and recoverPassword uses the
 * token client. Per-client offline operations mostly take the client id from UserSession's current
 * session. Methods returning Observable send nothing until subscribed; the others run on the
 * caller's thread and may throw RestError.
 */
package com.sellenia.wamp.service;

import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.model.Client;
import com.sellenia.wamp.model.Friend;
import com.sellenia.wamp.model.JsonList;
import com.sellenia.wamp.model.OfflineAlbum;
import com.sellenia.wamp.model.OfflinePlaylist;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.model.RecoverPasswordResponse;
import com.sellenia.wamp.model.Sharing;
import com.sellenia.wamp.model.User;
import com.sellenia.wamp.model.UserSubscription;
import com.sellenia.wamp.rest.RestAdapterFactory;
import com.sellenia.wamp.rest.RestError;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

import rx.Observable;

public class UserService {
    /**
     * The access token is posted as a form field to the logged-in user's facebook endpoint;
     * removeFacebookConnection deletes the same path.
     */
    public static Response addFacebookConnection(String accessToken) throws RestError {
        return getSessionIdAndUserIdRestClient().addFacebookConnection(accessToken);
    }

    public static Response addFavoriteAlbum(int albumId) throws RestError {
        return getSessionIdAndUserIdRestClient().addFavoriteAlbum(albumId);
    }

    public static Response addFavoriteArtist(int artistId) throws RestError {
        return getSessionIdAndUserIdRestClient().addFavoriteArtist(artistId);
    }

    public static Response addFavoritePlaylist(String uuid) throws RestError {
        return getSessionIdAndUserIdRestClient().addFavoritePlaylist(uuid);
    }

    public static Response addFavoriteTrack(int trackId) throws RestError {
        return getSessionIdAndUserIdRestClient().addFavoriteTrack(trackId);
    }

    /**
     * The {clientId} segment comes from the client attached to UserSession's current session, so
     * UserSession must already hold a session with a client; otherwise this chain throws
     * NullPointerException before any request is made.
     */
    public static Response addOfflineAlbum(int albumId) throws RestError {
        return getSessionIdAndUserIdRestClient()
                .addOfflineAlbum(UserSession.getInstance().getSession().getClient().getId(), albumId);
    }

    public static Response addOfflinePlaylist(String playlistUuid) throws RestError {
        return getSessionIdAndUserIdRestClient()
                .addOfflinePlaylist(UserSession.getInstance().getSession().getClient().getId(), playlistUuid);
    }

    /**
     * The current client's id goes into a form field here, not a path segment, and is posted with
     * the given name to /users/{userId}/clients/offline.
     */
    public static Response addOfflineClient(String name) throws RestError {
        return getSessionIdAndUserIdRestClient()
                .addOfflineClient(UserSession.getInstance().getSession().getClient().getId(), name);
    }

    /**
     * Both lists are copied into ArrayList<Object> so they fit the map's value type. The map
     * becomes the whole request body through the adapter's converter; for example, albumIds [1, 2]
     * and an empty playlistUuids list give two keys holding those values. A null list throws
     * NullPointerException in the ArrayList constructor.
     */
    public static Response addOfflineContent(List<Integer> albumIds, List<String> playlistUuids) throws RestError {
        HashMap<String, List<Object>> body = new HashMap<>();
        body.put("albumIds", new ArrayList<Object>(albumIds));
        body.put("playlistUuids", new ArrayList<Object>(playlistUuids));

        return getSessionIdAndUserIdRestClient()
                .addOfflineContent(UserSession.getInstance().getSession().getClient().getId(), body);
    }

    public static Response changePassword(String oldPassword, String newPassword) throws RestError {
        return getSessionIdAndUserIdRestClient().changePassword(oldPassword, newPassword);
    }

    /**
     * Unlike the favorite calls, the reply is parsed into the created Playlist rather than
     * returned as a raw Response.
     */
    public static Playlist createPlaylist(String title) throws RestError {
        return getSessionIdAndUserIdRestClient().createPlaylist(title);
    }

    /**
     * The client id is taken as an argument, so this can remove a client other than the one in the
     * current session.
     */
    public static Response deleteOfflineClient(int clientId) throws RestError {
        return getSessionIdAndUserIdRestClient().deleteOfflineClient(clientId);
    }

    /**
     * Asks for at most 9999 clients in one page; filter is passed through as a query parameter,
     * and a null filter is omitted from the URL.
     */
    public static JsonList<Client> getClients(String filter) throws RestError {
        return getSessionIdAndUserIdRestClient().getClients(filter, 9999);
    }

    /**
     * The userId argument replaces the logged-in user's id in the {userId} segment, so these four
     * favorite readers can fetch another user's lists. The raw Response is returned without
     * parsing.
     */
    public static Response getFavoriteAlbums(int userId) throws RestError {
        return getSessionIdAndUserIdRestClient(userId).getFavoriteAlbums(9999);
    }

    public static Response getFavoriteArtists(int userId) throws RestError {
        return getSessionIdAndUserIdRestClient(userId).getFavoriteArtists(9999);
    }

    public static Response getFavoritePlaylists(int userId) throws RestError {
        return getSessionIdAndUserIdRestClient(userId).getFavoritePlaylists(9999);
    }

    public static Response getFavoriteTracks(int userId) throws RestError {
        return getSessionIdAndUserIdRestClient(userId).getFavoriteTracks(9999);
    }

    /**
     * Uses the same fixed limit of 9999 as the other list reads, for the logged-in user.
     */
    public static JsonList<Friend> getFriends() throws RestError {
        return getSessionIdAndUserIdRestClient().getFriends(9999);
    }

    /**
     * Reads the authenticationToken entry from the response map; if the server leaves it out, the
     * result is null rather than an error.
     */
    public static String getLoginToken() throws RestError {
        return getSessionIdAndUserIdRestClient().getLoginToken().get("authenticationToken");
    }

    /**
     * Unlike the add and remove offline calls, the client id is a parameter here. The request is
     * sent only when the returned Observable is subscribed to.
     */
    public static Observable<JsonList<OfflineAlbum>> getOfflineAlbums(int clientId) {
        return getSessionIdAndUserIdRestClient().getOfflineAlbums(clientId, 9999);
    }

    public static Observable<JsonList<OfflinePlaylist>> getOfflinePlaylists(int clientId) {
        return getSessionIdAndUserIdRestClient().getOfflinePlaylists(clientId, 9999);
    }

    public static Response getPlaylists() throws RestError {
        return getSessionIdAndUserIdRestClient().getPlaylists(9999);
    }

    public static Sharing getSharing() throws RestError {
        return getSessionIdAndUserIdRestClient().getSharing();
    }

    public static UserSubscription getSubscription() throws RestError {
        return getSessionIdAndUserIdRestClient().getSubscription();
    }

    public static User getUser() throws RestError {
        return getSessionIdRestClient().getUser(UserSession.getInstance().getLogin().getUserId());
    }

    public static User getUser(int userId) throws RestError {
        return getSessionIdRestClient().getUser(userId);
    }

    /**
     * Uses the token client because this path carries {username} rather than {userId}.
     */
    public static Observable<RecoverPasswordResponse> recoverPassword(String username) {
        return getTokenRestClient().recoverPassword(username);
    }

    /**
     * The four favorite removals issue DELETE requests whose last path segment is the given id or
     * uuid; each request starts on subscription.
     */
    public static Observable<Response> removeFavoriteAlbum(int albumId) {
        return getSessionIdAndUserIdRestClient().removeFavoriteAlbum(albumId);
    }

    public static Observable<Response> removeFavoriteArtist(int artistId) {
        return getSessionIdAndUserIdRestClient().removeFavoriteArtist(artistId);
    }

    public static Observable<Response> removeFavoritePlaylist(String uuid) {
        return getSessionIdAndUserIdRestClient().removeFavoritePlaylist(uuid);
    }

    public static Observable<Response> removeFavoriteTrack(int trackId) {
        return getSessionIdAndUserIdRestClient().removeFavoriteTrack(trackId);
    }

    /**
     * Deletes /offline/all for the current session's client, the reverse of addOfflineContent.
     */
    public static Response removeAllOfflineContent() throws RestError {
        return getSessionIdAndUserIdRestClient().removeAllOfflineContent(UserSession.getInstance().getSession().getClient().getId());
    }

    public static Observable<Response> removeOfflineAlbum(int albumId) {
        return getSessionIdAndUserIdRestClient().removeOfflineAlbum(UserSession.getInstance().getSession().getClient().getId(), albumId);
    }

    public static Observable<Response> removeOfflinePlaylist(String playlistUuid) {
        return getSessionIdAndUserIdRestClient().removeOfflinePlaylist(UserSession.getInstance().getSession().getClient().getId(), playlistUuid);
    }

    public static Observable<Response> removeFacebookConnection() {
        return getSessionIdAndUserIdRestClient().removeFacebookConnection();
    }

    /**
     * The push token is stored against the client of the current session, read from UserSession
     * just as for the offline calls.
     */
    public static Response setPushToken(String pushToken) throws RestError {
        return getSessionIdAndUserIdRestClient()
                .setPushToken(UserSession.getInstance().getSession().getClient().getId(), pushToken);
    }

    /**
     * The four sharing flags are sent as form fields with the values true or false; a null sharing
     * throws NullPointerException before the request is built.
     */
    public static Observable<Response> updateSharing(Sharing sharing) {
        return getSessionIdAndUserIdRestClient()
                .updateSharing(sharing.isFavoriteAlbums(), sharing.isFavoriteArtists(),
                        sharing.isFavoritePlaylists(), sharing.isFavoriteTracks());
    }

    public static Observable<Response> updateUser(
            String firstName,
            String lastName,
            String email,
            boolean newsletter,
            String gender,
            Date dateOfBirth) {
        String formattedDateOfBirth;
        // The formatter is created on each call and uses the default time zone, so a date on 5
        // March 1990 becomes "1990-03-05". A null date leaves dateOfBirth null, and Retrofit
        // leaves that field out of the form.
        if (dateOfBirth != null) {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
            formattedDateOfBirth = formatter.format(dateOfBirth);
        } else {
            formattedDateOfBirth = null;
        }

        return getSessionIdAndUserIdRestClient()
                .updateUser(firstName, lastName, email, newsletter, gender, formattedDateOfBirth);
    }

    /**
     * type is the MIME type given to TypedFile. The file is sent as the multipart part named
     * picture, and the value under picture in the response map is returned, or null if that key is
     * absent.
     */
    public static String uploadImage(String type, File image) throws RestError {
        return getSessionIdAndUserIdRestClient().uploadImage(new TypedFile(type, image)).get("picture");
    }

    private static UserRestClient getSessionIdRestClient() {
        RestAdapter restAdapter = RestAdapterFactory.getRestAdapterBuilder()
                .setRequestInterceptor(new RestAdapterFactory.SessionIdInterceptor())
                .build();

        return restAdapter.create(UserRestClient.class);
    }

    /**
     * The {userId} segment defaults to the logged-in user's id, read from UserSession when the
     * client is built.
     */
    private static UserRestClient getSessionIdAndUserIdRestClient() {
        return getSessionIdAndUserIdRestClient(UserSession.getInstance().getLogin().getUserId());
    }

    /**
     * The anonymous subclass runs SessionIdInterceptor's own intercept first and then adds the
     * captured userId as the {userId} path parameter; userId + "" turns 17 into "17".
     */
    private static UserRestClient getSessionIdAndUserIdRestClient(final int userId) {
        RestAdapter restAdapter = RestAdapterFactory.getRestAdapterBuilder()
                .setRequestInterceptor(new RestAdapterFactory.SessionIdInterceptor() {
                    @Override
                    public void intercept(RequestFacade requestFacade) {
                        super.intercept(requestFacade);
                        requestFacade.addPathParam("userId", userId + "");
                    }
                })
                .build();

        return restAdapter.create(UserRestClient.class);
    }


    /**
     * Token-only client, used by recoverPassword, whose path has no {userId}.
     */
    private static UserRestClient getTokenRestClient() {
        RestAdapter restAdapter = RestAdapterFactory.getRestAdapterBuilder()
                .setRequestInterceptor(new RestAdapterFactory.TokenInterceptor())
                .build();

        return restAdapter.create(UserRestClient.class);
    }

    /**
     * One interface serves all three client factories; which path segments get filled depends on
     * the interceptor of the adapter that created the proxy. Observable methods are run
     * asynchronously by Retrofit; the others run on the caller's thread.
     */
    private interface UserRestClient {
        @GET("/users/{userId}")
        User getUser(@Path("userId") int userId) throws RestError;

        @POST("/users/{userId}/clients/{clientId}/pushToken")
        @FormUrlEncoded
        Response setPushToken(@Path("clientId") int clientId, @Field("pushToken") String pushToken) throws RestError;

        @GET("/users/{username}/recoverpassword")
        Observable<RecoverPasswordResponse> recoverPassword(@Path("username") String username);

        /**
         * Posts to the same path that getUser reads, sending form fields; newsletter is sent as
         * true or false.
         */
        @POST("/users/{userId}")
        @FormUrlEncoded
        Observable<Response> updateUser(
                @Field("firstName") String firstName,
                @Field("lastName") String lastName,
                @Field("email") String email,
                @Field("newsletter") boolean newsletter,
                @Field("gender") String gender,
                @Field("dateOfBirth") String dateOfBirth);

        @GET("/users/{userId}/playlists")
        Response getPlaylists(@Query("limit") int limit) throws RestError;

        @POST("/users/{userId}/password")
        @FormUrlEncoded
        Response changePassword(@Field("oldPassword") String oldPassword, @Field("newPassword") String newPassword) throws RestError;

        @GET("/users/{userId}/favorites/tracks")
        Response getFavoriteTracks(@Query("limit") int limit) throws RestError;

        @POST("/users/{userId}/favorites/tracks")
        @FormUrlEncoded
        Response addFavoriteTrack(@Field("trackId") int trackId) throws RestError;

        @DELETE("/users/{userId}/favorites/tracks/{trackId}")
        Observable<Response> removeFavoriteTrack(@Path("trackId") int trackId);

        @GET("/users/{userId}/favorites/albums")
        Response getFavoriteAlbums(@Query("limit") int limit) throws RestError;

        @POST("/users/{userId}/favorites/albums")
        @FormUrlEncoded
        Response addFavoriteAlbum(@Field("albumId") int albumId) throws RestError;

        @DELETE("/users/{userId}/favorites/albums/{albumId}")
        Observable<Response> removeFavoriteAlbum(@Path("albumId") int albumId);

        @GET("/users/{userId}/favorites/artists")
        Response getFavoriteArtists(@Query("limit") int limit) throws RestError;

        @POST("/users/{userId}/favorites/artists")
        @FormUrlEncoded
        Response addFavoriteArtist(@Field("artistId") int artistId) throws RestError;

        @DELETE("/users/{userId}/favorites/artists/{artistId}")
        Observable<Response> removeFavoriteArtist(@Path("artistId") int artistId);

        @GET("/users/{userId}/favorites/playlists")
        Response getFavoritePlaylists(@Query("limit") int limit) throws RestError;

        @POST("/users/{userId}/favorites/playlists")
        @FormUrlEncoded
        Response addFavoritePlaylist(@Field("uuid") String uuid) throws RestError;

        @DELETE("/users/{userId}/favorites/playlists/{uuid}")
        Observable<Response> removeFavoritePlaylist(@Path("uuid") String uuid);

        @GET("/users/{userId}/loginToken")
        HashMap<String, String> getLoginToken() throws RestError;

        @GET("/users/{userId}/subscription")
        UserSubscription getSubscription() throws RestError;

        /**
         * Multipart upload; the reply is read as a map of strings keyed by field name.
         */
        @POST("/users/{userId}/image")
        @Multipart
        HashMap<String, String> uploadImage(@Part("picture") TypedFile picture) throws RestError;

        @GET("/users/{userId}/sharing")
        Sharing getSharing() throws RestError;

        @POST("/users/{userId}/sharing")
        @FormUrlEncoded
        Observable<Response> updateSharing(
                @Field("favoriteAlbums") boolean favoriteAlbums,
                @Field("favoriteArtists") boolean favoriteArtists,
                @Field("favoritePlaylists") boolean favoritePlaylists,
                @Field("favoriteTracks") boolean favoriteTracks);

        @POST("/users/{userId}/playlists")
        @FormUrlEncoded
        Playlist createPlaylist(@Field("title") String title) throws RestError;

        @GET("/users/{userId}/friends")
        JsonList<Friend> getFriends(@Query("limit") int limit) throws RestError;

        @POST("/users/{userId}/facebook")
        @FormUrlEncoded
        Response addFacebookConnection(@Field("accessToken") String accessToken) throws RestError;

        @DELETE("/users/{userId}/facebook")
        Observable<Response> removeFacebookConnection();

        @GET("/users/{userId}/clients")
        JsonList<Client> getClients(@Query("filter") String filter, @Query("limit") int limit) throws RestError;

        @GET("/users/{userId}/clients/{clientId}/offline/albums")
        Observable<JsonList<OfflineAlbum>> getOfflineAlbums(@Path("clientId") int clientId, @Query("limit") int limit);

        @POST("/users/{userId}/clients/{clientId}/offline/albums")
        @FormUrlEncoded
        Response addOfflineAlbum(@Path("clientId") int clientId, @Field("albumId") int albumId) throws RestError;

        @DELETE("/users/{userId}/clients/{clientId}/offline/albums/{albumId}")
        Observable<Response> removeOfflineAlbum(@Path("clientId") int clientId, @Path("albumId") int albumId);

        @GET("/users/{userId}/clients/{clientId}/offline/playlists")
        Observable<JsonList<OfflinePlaylist>> getOfflinePlaylists(@Path("clientId") int clientId, @Query("limit") int limit);

        @POST("/users/{userId}/clients/{clientId}/offline/playlists")
        @FormUrlEncoded
        Response addOfflinePlaylist(@Path("clientId") int clientId, @Field("playlistUuid") String playlistUuid) throws RestError;

        @DELETE("/users/{userId}/clients/{clientId}/offline/playlists/{playlistUuid}")
        Observable<Response> removeOfflinePlaylist(@Path("clientId") int clientId, @Path("playlistUuid") String playlistUuid);

        /**
         * Not form-encoded: the map is the entire body and is serialized by the adapter's
         * converter.
         */
        @POST("/users/{userId}/clients/{clientId}/offline/all")
        Response addOfflineContent(@Path("clientId") int clientId, @Body HashMap<String, List<Object>> map) throws RestError;

        @DELETE("/users/{userId}/clients/{clientId}/offline/all")
        Response removeAllOfflineContent(@Path("clientId") int clientId) throws RestError;

        /**
         * clientId travels as a form field here, unlike the {clientId} path segment of the
         * per-client endpoints.
         */
        @POST("/users/{userId}/clients/offline")
        @FormUrlEncoded
        Response addOfflineClient(@Field("clientId") int clientId, @Field("name") String name) throws RestError;

        /**
         * The path is clients/offline/{clientId}, not the clients/{clientId}/offline form used by
         * the per-client routes.
         */
        @DELETE("/users/{userId}/clients/offline/{clientId}")
        Response deleteOfflineClient(@Path("clientId") int clientId) throws RestError;
    }
}
