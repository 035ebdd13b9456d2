/*
 * Turns in-app requests and deep-link URIs into explicit Intents for the app's screens and starts
 * them, usually finishing the current activity. One shared instance owns a NavigationStack that
 * callers fill through pushNavigationStack and addNavigationStackBundle, and that
 * popNavigationStack and showLastOrHome unwind. Deep links are matched on authority and path by a
 * UriMatcher, with the id taken from the last path segment. Matched show links open a screen, and
 * play links hand the id to MusicFactory. Most show methods route through the private
 * startActivity, which uses the intent's flags and the caller's class to decide whether to start
 * anything and whether to finish the caller.
 */
package com.sellenia.wamp.factory;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.sellenia.wamp.AggregatedReviewsFragmentActivity;
import com.sellenia.wamp.AlbumFragmentActivity;
import com.sellenia.wamp.AlbumsFragmentActivity;
import com.sellenia.wamp.ArtistAlbumsFragmentActivity;
import com.sellenia.wamp.ArtistFragmentActivity;
import com.sellenia.wamp.ArtistSimilarArtistsFragmentActivity;
import com.sellenia.wamp.ArtistTracksFragmentActivity;
import com.sellenia.wamp.AuthorizedDevicesFragmentActivity;
import com.sellenia.wamp.BrowserFragmentActivity;
import com.sellenia.wamp.ChangePasswordFragmentActivity;
import com.sellenia.wamp.CriticsFavoritesFragmentActivity;
import com.sellenia.wamp.DebugOptionsActivity;
import com.sellenia.wamp.EditProfileFragmentActivity;
import com.sellenia.wamp.FacebookAuthorizationFragmentActivity;
import com.sellenia.wamp.FeaturedAlbumsFragmentActivity;
import com.sellenia.wamp.FeaturedPlaylistsFragmentActivity;
import com.sellenia.wamp.FeaturedTracksFragmentActivity;
import com.sellenia.wamp.FeaturedVideosFragmentActivity;
import com.sellenia.wamp.FriendsFragmentActivity;
import com.sellenia.wamp.GenreFragmentActivity;
import com.sellenia.wamp.GenresFragmentActivity;
import com.sellenia.wamp.HomeFragmentActivity;
import com.sellenia.wamp.LastFmAuthorizationFragmentActivity;
import com.sellenia.wamp.LoginFragmentActivity;
import com.sellenia.wamp.MoodFragmentActivity;
import com.sellenia.wamp.MoodsFragmentActivity;
import com.sellenia.wamp.MusicSearchFragmentActivity;
import com.sellenia.wamp.MyMusicFragmentActivity;
import com.sellenia.wamp.MyProfileFragmentActivity;
import com.sellenia.wamp.NowPlayingFragmentActivity;
import com.sellenia.wamp.OfflineContentFragmentActivity;
import com.sellenia.wamp.OnboardingFragmentActivity;
import com.sellenia.wamp.PlayQueueFragmentActivity;
import com.sellenia.wamp.PlaylistFragmentActivity;
import com.sellenia.wamp.PlaylistsFragmentActivity;
import com.sellenia.wamp.SearchFragmentActivity;
import com.sellenia.wamp.SettingsFragmentActivity;
import com.sellenia.wamp.SharingFavoritesFragmentActivity;
import com.sellenia.wamp.TracksFragmentActivity;
import com.sellenia.wamp.UserFragmentActivity;
import com.sellenia.wamp.VideoPlayerFragmentActivity;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.enums.LoginAction;
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.model.Artist;
import com.sellenia.wamp.model.EditorialItem;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.model.PromotionElement;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.model.User;
import com.sellenia.wamp.model.Video;
import com.sellenia.wamp.model.popyoular.CriticsFavoritesItem;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.NavigationStack;
import com.sellenia.wamp.util.ToastUtils;

import java.io.Serializable;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import static android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
import static android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP;

public class NavigationFactory {

    /**
     * Result codes that URI_MATCHER returns. The first four open a screen and the PLAY_ codes
     * start playback; several authority/path patterns share the same code.
     */
    private static final int TRACK_ID = 0;
    private static final int ALBUM_ID = 1;
    private static final int ARTIST_ID = 2;
    private static final int PLAYLIST_ID = 3;
    private static final int PLAY_TRACK_ID = 4;
    private static final int PLAY_ALBUM_ID = 5;
    private static final int PLAY_ARTIST_ID = 6;
    private static final int PLAY_PLAYLIST_ID = 7;
    /**
     * UriMatcher compares only authority and path, never the scheme, so any scheme with a matching
     * host is routed the same way. Unmatched URIs yield NO_MATCH, which falls to the default
     * branches below.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Short form: the entity type is the authority and the id is the single path segment, e.g.
        // a URI with authority "album" and path "/123" matches ALBUM_ID with id "123". The "*"
        // wildcard matches exactly one segment.
        URI_MATCHER.addURI("track", "*", TRACK_ID);
        URI_MATCHER.addURI("album", "*", ALBUM_ID);
        URI_MATCHER.addURI("artist", "*", ARTIST_ID);
        URI_MATCHER.addURI("playlist", "*", PLAYLIST_ID);
        // Long form under the "wweb" authority, with the type as the first path segment, e.g. path
        // "/track/55" gives TRACK_ID with last segment "55".
        URI_MATCHER.addURI("wweb", "track/*", TRACK_ID);
        URI_MATCHER.addURI("wweb", "album/*", ALBUM_ID);
        URI_MATCHER.addURI("wweb", "artist/*", ARTIST_ID);
        URI_MATCHER.addURI("wweb", "playlist/*", PLAYLIST_ID);
        // Same layout as the "wweb" patterns but mapped to the PLAY_ codes, so these links start
        // playback instead of opening a screen.
        URI_MATCHER.addURI("play", "track/*", PLAY_TRACK_ID);
        URI_MATCHER.addURI("play", "album/*", PLAY_ALBUM_ID);
        URI_MATCHER.addURI("play", "artist/*", PLAY_ARTIST_ID);
        URI_MATCHER.addURI("play", "playlist/*", PLAY_PLAYLIST_ID);
    }

    /**
     * Lazily created on the first getInstance call. Every caller then shares it, and with it the
     * same navigation stack.
     */
    private static NavigationFactory instance;
    /**
     * Back-navigation history shared across all screens. It lives as long as this singleton, so it
     * outlives individual activities until clearNavigationStack is called.
     */
    private NavigationStack stack;

    private NavigationFactory() {
        stack = new NavigationStack();
    }

    public static NavigationFactory getInstance() {
        if (instance == null) {
            instance = new NavigationFactory();
        }
        return instance;
    }

    public void addNavigationStackBundle(String key, Bundle bundle) {
        stack.addBundle(key, bundle);
    }

    public void clearNavigationStack() {
        stack.clear();
    }

    public Bundle getNavigationStackBundle(String key) {
        return stack.getBundle(key);
    }

    /**
     * The private startActivity is used with no flags, so the current activity is always finished
     * after the offline screen starts.
     */
    public void goOffline(Context context) {
        startActivity(context, new Intent(context, OfflineContentFragmentActivity.class));
    }

    /**
     * Routes a deep-link URI to a screen or to playback. Any failure to parse a numeric id, or any
     * unmatched URI, sends the user back through showLastOrHome, so the caller always ends up
     * somewhere.
     */
    public void handleDataScheme(Uri dataUri, FragmentActivity context) {
        // Matching happens before parsing. A URI such as path "/abc" under "album" still matches
        // ALBUM_ID, and the parse failure is handled in the catch below.
        int uriCode = URI_MATCHER.match(dataUri);
        String id = dataUri.getLastPathSegment();

        try {
            switch (uriCode) {
                // A track link does not open a track screen. The private showAlbumTrack fetches
                // the track asynchronously and then opens its album with the track id attached.
                case TRACK_ID:
                    showAlbumTrack(Integer.parseInt(id), context);
                    break;
                case ALBUM_ID:
                    showAlbum(Integer.parseInt(id), context);
                    break;
                case ARTIST_ID:
                    showArtist(Integer.parseInt(id), context);
                    break;
                case PLAYLIST_ID:
                    showPlaylist(id, context);
                    break;
                case PLAY_TRACK_ID:
                    MusicFactory.getInstance().playTrack(Integer.parseInt(id));
                    break;
                case PLAY_ALBUM_ID:
                    MusicFactory.getInstance().playAlbum(Integer.parseInt(id));
                    break;
                case PLAY_ARTIST_ID:
                    MusicFactory.getInstance().playArtist(Integer.parseInt(id));
                    break;
                case PLAY_PLAYLIST_ID:
                    // Playlist ids are passed on as strings, unlike the integer ids of the other
                    // types, so the playlist branches cannot raise NumberFormatException.
                    MusicFactory.getInstance().playPlaylist(id);
                    break;
                // getInstance() returns this same singleton, so this behaves like the plain
                // showLastOrHome call in the catch.
                default:
                    getInstance().showLastOrHome(context);
                    break;
            }
        } catch (NumberFormatException e) {
            showLastOrHome(context);
        }
    }

    /**
     * Offline variant of handleDataScheme that returns true only when it navigated or started
     * playback. Only album and playlist URIs are considered, and only when the item is stored
     * offline; track, artist and unmatched URIs return false.
     */
    public boolean handleDataSchemeOffline(Uri dataUri, FragmentActivity context) {
        int uriCode = URI_MATCHER.match(dataUri);
        String id = dataUri.getLastPathSegment();

        try {
            // A case whose item is not offline falls through to the checks below it
            switch (uriCode) {
                case ALBUM_ID:
                    // A non-numeric id throws here and the method returns false from the catch,
                    // before any offline check runs.
                    int albumId = Integer.parseInt(id);
                    if (AlbumFactory.getInstance().isOfflineAlbum(albumId)) {
                        showAlbum(Integer.parseInt(id), context);
                        return true;
                    }
                case PLAYLIST_ID:
                    if (PlaylistFactory.getInstance().isOfflinePlaylist(id)) {
                        showPlaylist(id, context);
                        return true;
                    }
                case PLAY_ALBUM_ID:
                    albumId = Integer.parseInt(id);
                    if (AlbumFactory.getInstance().isOfflineAlbum(albumId)) {
                        MusicFactory.getInstance().playAlbum(albumId);
                        return true;
                    }
                case PLAY_PLAYLIST_ID:
                    if (PlaylistFactory.getInstance().isOfflinePlaylist(id)) {
                        MusicFactory.getInstance().playPlaylist(id);
                        return true;
                    }
                    return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        // Reached for every code the switch has no case for, e.g. TRACK_ID, ARTIST_ID or NO_MATCH.
        return false;
    }

    /**
     * Starts an implicit ACTION_VIEW intent directly on the context, so the current activity is
     * not finished. An ActivityNotFoundException raised when nothing handles the URL propagates to
     * the caller.
     */
    public void openUrlExternally(String url, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);
    }

    public void pushNavigationStack(Intent intent) {
        stack.push(intent);
    }

    /**
     * Unwinds one step of history. The stack is consulted when it has entries, or when the caller
     * is one of the three root screens, even if the stack is empty. From any other screen with an
     * empty stack, the user goes to Home when logged in, to offline content when offline, and
     * nowhere otherwise.
     */
    public void popNavigationStack(Context context, Intent activityIntent) {
        if (!stack.isEmpty() || context instanceof HomeFragmentActivity || context instanceof OfflineContentFragmentActivity || context instanceof LoginFragmentActivity) {
            Intent i = stack.pop(activityIntent);
            if (i != null) {
                // Started directly on the context rather than through the private startActivity,
                // so the calling activity is not finished here.
                context.startActivity(i);
            }
        } else {
            if (UserSession.getInstance().isLoggedIn()) {
                showHome(context);
            } else if (UserSession.getInstance().isOffline()) {
                showOfflineContent(context);
            }
        }
    }

    public void removePotentialDuplicates(Intent intent) {
        stack.removePotentialDuplicates(intent);
    }

    /**
     * Central launcher. Context must be an Activity because of the casts below, and the intent
     * must name a component, or getComponent() returns null and the comparison throws.
     */
    private void startActivity(Context context, Intent intent) {
        boolean isReorderToFrontSet = (intent.getFlags() & FLAG_ACTIVITY_REORDER_TO_FRONT) == FLAG_ACTIVITY_REORDER_TO_FRONT;
        boolean isSingleTopSet = (intent.getFlags() & FLAG_ACTIVITY_SINGLE_TOP) == FLAG_ACTIVITY_SINGLE_TOP;
        // Compares the running activity's class with the intent's target class. For example,
        // showHome called from HomeFragmentActivity makes this true.
        boolean isSameActivity = context.getClass().getCanonicalName().equals(intent.getComponent().getClassName());
        // With REORDER_TO_FRONT, re-opening the screen the user is already on does nothing, and
        // any new extras on the intent are not delivered. For example, showArtistTracks called
        // from ArtistTracksFragmentActivity returns here.
        if (isReorderToFrontSet && isSameActivity) {
            return;
        }
        ((Activity) context).startActivity(intent);
        // The caller is kept alive only for a SINGLE_TOP intent aimed at its own class (showHome
        // from Home, showOfflineContent from offline content). In every other case it is finished,
        // including an unflagged intent for the same class such as album to album, which replaces
        // the old instance.
        if (!isSingleTopSet || !isSameActivity) {
            ((Activity) context).finish();
        }
    }

    /**
     * Convenience form for screens that need no extras. It adds the single flag to a fresh intent
     * and applies the same start and finish rules.
     */
    private void startActivity(Context context, Class<?> aClass, int flag) {
        Intent intent = new Intent(context, aClass);
        intent.addFlags(flag);
        startActivity(context, intent);
    }

    public void showAggregatedReviews(Context context, CriticsFavoritesItem item) {
        Intent intent = new Intent(context, AggregatedReviewsFragmentActivity.class);
        intent.putExtra("critics_favorites_item", item);
        startActivity(context, intent);
    }

    /**
     * Sends no flags, so opening an album always finishes the caller, even when the caller is
     * another album screen.
     */
    private void showAlbumFragmentActivity(int albumId, Context context) {
        Intent intent = new Intent(context, AlbumFragmentActivity.class);
        intent.putExtra("albumId", albumId);
        startActivity(context, intent);
    }

    /**
     * Each public showAlbum overload logs to analytics before navigating, and they differ only in
     * what is logged and where the album id comes from.
     */
    public void showAlbum(int albumId, Context context) {
        GoogleAnalyticsFactory.showAlbum(context, albumId);
        showAlbumFragmentActivity(albumId, context);
    }

    public void showAlbum(Album album, Context context) {
        GoogleAnalyticsFactory.showAlbum(context, album);
        showAlbumFragmentActivity(album.getAlbumId(), context);
    }

    public void showAlbum(Track track, Context context) {
        GoogleAnalyticsFactory.showAlbum(context, track);
        showAlbumFragmentActivity(track.getAlbumId(), context);
    }

    /**
     * Same screen as showAlbumFragmentActivity but carrying a trackId extra as well, and it does
     * not report to analytics.
     */
    public void showAlbumTrack(int albumId, int trackId, Context context) {
        Intent intent = new Intent(context, AlbumFragmentActivity.class);
        intent.putExtra("albumId", albumId);
        intent.putExtra("trackId", trackId);
        startActivity(context, intent);
    }

    /**
     * Resolves a track id to its album. The fetch runs on the io scheduler and results are
     * observed on the Android main thread, so the activity start in onNext happens on the UI
     * thread.
     */
    private void showAlbumTrack(int trackId, final Context context) {
        TrackFactory.getInstance().getTrackObservable(trackId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Track>() {

                    @Override
                    public void onNext(Track track) {
                        NavigationFactory.this.showAlbumTrack(track.getAlbumId(), track.getTrackId(), context);
                    }

                    @Override
                    public void onError(RestError e) {
                        // The base handler runs first. The toast is shown only when that handler
                        // left the error unhandled, so the user never gets two messages for one
                        // failure.
                        super.onError(e);

                        if (!e.isHandled()) {
                            ToastUtils.showNetworkError();
                        }
                    }
                });
    }

    private void showArtistFragmentActivity(int artistId, Context context) {
        // Returns for this specific id without navigating. The public showArtist overloads have
        // already logged the view to analytics by the time this check runs.
        if (artistId == 2935) {
            return;
        }
        Intent intent = new Intent(context, ArtistFragmentActivity.class);
        intent.putExtra("artist_id", artistId);
        startActivity(context, intent);
    }

    public void showArtist(int artistId, Context context) {
        GoogleAnalyticsFactory.showArtist(context, artistId);
        showArtistFragmentActivity(artistId, context);
    }

    public void showArtist(Album album, Context context) {
        GoogleAnalyticsFactory.showArtist(context, album);
        showArtistFragmentActivity(album.getArtistId(), context);
    }

    public void showArtist(Artist artist, Context context) {
        GoogleAnalyticsFactory.showArtist(context, artist);
        showArtistFragmentActivity(artist.getArtistId(), context);
    }

    public void showArtist(Track track, Context context) {
        GoogleAnalyticsFactory.showArtist(context, track);
        showArtistFragmentActivity(track.getArtistId(), context);
    }

    /**
     * The filter string travels with the Artist as extras. Because of REORDER_TO_FRONT, calling
     * this again from the same screen with a different filter is a no-op.
     */
    public void showArtistAlbums(Context context, Artist artist, String filter) {
        Intent intent = new Intent(context, ArtistAlbumsFragmentActivity.class);
        intent.putExtra("artist", artist);
        intent.putExtra("album_filter", filter);
        // setFlags replaces every flag on the intent, whereas the private helper uses addFlags.
        // Both leave only REORDER_TO_FRONT set here.
        intent.setFlags(FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(context, intent);
    }

    public void showArtistSimilarArtists(Context context, Artist artist) {
        Intent intent = new Intent(context, ArtistSimilarArtistsFragmentActivity.class);
        intent.putExtra("artist", artist);
        intent.setFlags(FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(context, intent);
    }

    public void showArtistTracks(Context context, Artist artist) {
        Intent intent = new Intent(context, ArtistTracksFragmentActivity.class);
        intent.putExtra("artist", artist);
        intent.setFlags(FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(context, intent);
    }

    public void showAuthorizedDevices(Context context) {
        startActivity(context, AuthorizedDevicesFragmentActivity.class, FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    public void showAlbums(Context context, String albumListType, String albumListPath, String albumListTitle) {
        Intent intent = new Intent(context, AlbumsFragmentActivity.class);
        intent.putExtra("type", albumListType);
        intent.putExtra("path", albumListPath);
        intent.putExtra("title", albumListTitle);
        intent.setFlags(FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(context, intent);
    }

    /**
     * Opens the system audio effects panel if some app provides one. When none is installed, the
     * ActivityNotFoundException is only printed and the call silently does nothing.
     */
    public void showAudioEffects(FragmentActivity context) {
        Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0);
        try {
            // Started for a result with request code 0 and without the private helper, so the
            // current activity stays open underneath the panel.
            context.startActivityForResult(intent, 0);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void showChangePassword(Context context) {
        startActivity(context, ChangePasswordFragmentActivity.class, FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    public void showCriticsFavorites(Context context) {
        startActivity(context, CriticsFavoritesFragmentActivity.class, FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    public void showDebugOptions(Context context) {
        startActivity(context, DebugOptionsActivity.class, FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    public void showEditProfile(Context context) {
        startActivity(context, EditProfileFragmentActivity.class, FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    public void showFacebookAuth(Context context) {
        startActivity(context, FacebookAuthorizationFragmentActivity.class, FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    public void showFeaturedVideos(Context context) {
        startActivity(context, FeaturedVideosFragmentActivity.class, FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    public void showFeaturedPlaylists(Context context) {
        startActivity(context, FeaturedPlaylistsFragmentActivity.class, FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    public void showFeaturedAlbums(Context context) {
        startActivity(context, FeaturedAlbumsFragmentActivity.class, FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    public void showFeaturedTracks(Context context) {
        startActivity(context, FeaturedTracksFragmentActivity.class, FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    public void showFriends(Context context) {
        startActivity(context, FriendsFragmentActivity.class, FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    /**
     * Identifies the user only by id, whereas the overload below passes the whole User object
     * under a different key. The receiving screen must check for both extras.
     */
    public void showUser(int userId, Context context) {
        Intent intent = new Intent(context, UserFragmentActivity.class);
        intent.putExtra("user_id", userId);
        startActivity(context, intent);
    }

    public void showUser(User user, Context context) {
        Intent intent = new Intent(context, UserFragmentActivity.class);
        intent.putExtra("user", user);
        startActivity(context, intent);
    }

    public void showGenre(EditorialItem genre, Context context) {
        Intent intent = new Intent(context, GenreFragmentActivity.class);
        intent.putExtra("editorial_item", genre);
        intent.setFlags(FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(context, intent);
    }

    public void showGenres(Context context) {
        startActivity(context, GenresFragmentActivity.class, FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    /**
     * SINGLE_TOP lets the private helper keep an existing Home caller alive instead of finishing
     * it, while any other caller is finished after Home starts.
     */
    public void showHome(Context context) {
        startActivity(context, HomeFragmentActivity.class, FLAG_ACTIVITY_SINGLE_TOP);
    }

    /**
     * With history it defers to popNavigationStack with no current intent. Otherwise it always
     * goes Home, even for a user who is offline.
     */
    public void showLastOrHome(Context context) {
        if (stack.isEmpty()) {
            showHome(context);
        } else {
            popNavigationStack(context, null);
        }
    }

    public void showMood(EditorialItem mood, Context context) {
        Intent intent = new Intent(context, MoodFragmentActivity.class);
        intent.putExtra("editorial_item", mood);
        intent.setFlags(FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(context, intent);
    }

    public void showMoods(Context context) {
        startActivity(context, MoodsFragmentActivity.class, FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    public void showMusicSearch(Context context) {
        startActivity(context, MusicSearchFragmentActivity.class, FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    public void showMyMusic(Context context) {
        startActivity(context, MyMusicFragmentActivity.class, FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    public void showMyProfile(Context context) {
        startActivity(context, MyProfileFragmentActivity.class, FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    public void showNowPlaying(Context context) {
        startActivity(context, NowPlayingFragmentActivity.class, FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    /**
     * -1 means no page is requested, so the extra is left out.
     */
    public void showOfflineContent(Context context) {
        showOfflineContent(context, -1);
    }

    public void showOfflineContent(Context context, int currentPosition) {
        Intent intent = new Intent(context, OfflineContentFragmentActivity.class);
        // Any page index of 0 or more is forwarded, including 0. Only negative values leave the
        // offline screen to choose its own page.
        if (currentPosition > -1) {
            intent.putExtra("view_pager_current_item", currentPosition);
        }
        intent.setFlags(FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(context, intent);
    }

    public void showOnboarding(Context context) {
        startActivity(context, OnboardingFragmentActivity.class, FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    private void showPlaylistFragmentActivity(String uuid, Context context) {
        Intent intent = new Intent(context, PlaylistFragmentActivity.class);
        intent.putExtra("playlist_uuid", uuid);
        startActivity(context, intent);
    }

    public void showPlaylist(String uuid, Context context) {
        GoogleAnalyticsFactory.showPlaylist(context, uuid);
        showPlaylistFragmentActivity(uuid, context);
    }

    /**
     * The Playlist overload still navigates by uuid alone; only the analytics call sees the full
     * object.
     */
    public void showPlaylist(Playlist playlist, Context context) {
        GoogleAnalyticsFactory.showPlaylist(context, playlist);
        showPlaylistFragmentActivity(playlist.getUuid(), context);
    }

    public void showPlaylists(Context context, String playlistListType, String playlistListPath, String playlistListTitle) {
        Intent intent = new Intent(context, PlaylistsFragmentActivity.class);
        intent.putExtra("type", playlistListType);
        intent.putExtra("path", playlistListPath);
        intent.putExtra("title", playlistListTitle);
        intent.setFlags(FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(context, intent);
    }

    public void showPlayQueue(Context context) {
        startActivity(context, PlayQueueFragmentActivity.class, FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    /**
     * Dispatches a promotion by its type, with the artifact id read as a URL for EXTURL, as a
     * playlist uuid for PLAYLIST, and as an integer for the other types. Types not listed do
     * nothing, though the press is still logged to analytics.
     */
    public void showPromotionElement(PromotionElement element, Context context) {
        GoogleAnalyticsFactory.trackPromotionElementPress(context, element);
        try {
            // Upper-casing makes the match case-insensitive, so "album" and "Album" both reach the
            // ALBUM case.
            switch (element.getType().toUpperCase()) {
                case "EXTURL":
                    showBrowser(element.getArtifactId(), context);
                    break;
                case "VIDEO":
                    // A non-numeric artifact id for any integer type throws here and is only
                    // printed by the catch below, leaving the user on the current screen.
                    showVideoPlayer(Integer.parseInt(element.getArtifactId()), context);
                    break;
                case "TRACK":
                    MusicFactory.getInstance().playTrack(Integer.parseInt(element.getArtifactId()));
                    break;
                case "ALBUM":
                    showAlbum(Integer.parseInt(element.getArtifactId()), context);
                    break;
                case "ARTIST":
                    showArtist(Integer.parseInt(element.getArtifactId()), context);
                    break;
                case "PLAYLIST":
                    showPlaylist(element.getArtifactId(), context);
                    break;
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * The search-start event is tagged even when the user is already on the search screen and the
     * REORDER_TO_FRONT check makes the navigation a no-op.
     */
    public void showSearch(Context context) {
        LocalyticsService.getInstance().tagEventSearchStart();
        startActivity(context, SearchFragmentActivity.class, FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    public void showSettings(Context context) {
        startActivity(context, SettingsFragmentActivity.class, FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    public void showSharingFavorites(Context context) {
        startActivity(context, SharingFavoritesFragmentActivity.class, FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    public void showTracks(Context context, String trackListType, String trackListPath, String trackListTitle) {
        Intent intent = new Intent(context, TracksFragmentActivity.class);
        intent.putExtra("type", trackListType);
        intent.putExtra("path", trackListPath);
        intent.putExtra("title", trackListTitle);
        intent.setFlags(FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(context, intent);
    }

    public void showLastFm(Context context) {
        startActivity(context, LastFmAuthorizationFragmentActivity.class, FLAG_ACTIVITY_REORDER_TO_FRONT);
    }

    public void showVideoPlayer(int videoId, Context context) {
        Intent intent = new Intent(context, VideoPlayerFragmentActivity.class);
        intent.putExtra("videoId", videoId);
        startActivity(context, intent);
    }

    /**
     * Starts playback of a list at startPlayIndex. The index is passed through unchecked, so the
     * receiving screen must handle an out-of-range value.
     */
    public void showVideoPlayer(List<Video> videoList, int startPlayIndex, Context context) {
        Intent intent = new Intent(context, VideoPlayerFragmentActivity.class);
        // The cast requires the runtime List to be Serializable (an ArrayList is), otherwise it
        // throws ClassCastException before anything starts.
        intent.putExtra("video_list", (Serializable) videoList);
        intent.putExtra("video_start_index", startPlayIndex);
        startActivity(context, intent);
    }

    /**
     * Opens the URL in the in-app browser screen, unlike openUrlExternally, which hands it to
     * another app and keeps the current activity.
     */
    public void showBrowser(String url, Context context) {
        Intent intent = new Intent(context, BrowserFragmentActivity.class);
        intent.putExtra("browser_url", url);
        startActivity(context, intent);
    }

    /**
     * The LoginAction is stored as an extra for the login screen to act on. With REORDER_TO_FRONT,
     * calling this from the login screen is a no-op and the new action is dropped.
     */
    public void showLogin(Context context, LoginAction action) {
        Intent intent = new Intent(context, LoginFragmentActivity.class);
        intent.putExtra("login_action", action);
        intent.setFlags(FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(context, intent);
    }
}
