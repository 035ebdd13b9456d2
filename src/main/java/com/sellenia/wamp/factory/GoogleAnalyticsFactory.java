/*
 * Sends usage events, screen views and timing hits to a Google Analytics tracker through static
 * methods. Each public event method takes its category from a context's or class's simple name,
 * its action from one of the constants below and its label from model fields, then passes them to
 * trackEvent. trackEvent drops the hit while the session is offline and prefixes the label with
 * the login's country code. Timing hits go through trackTiming, which some callers force past the
 * offline check. initialize must run before any hit is sent, because every send uses the static
 * tracker. Play timing keeps shared static state: startPlayTiming records a pending start, and
 * trackPlayTiming reports it and clears it.
 */
package com.sellenia.wamp.factory;

import android.app.Activity;
import android.content.Context;

import com.sellenia.wamp.App;
import com.sellenia.wamp.LoginFragmentActivity;
import com.sellenia.wamp.MusicSearchFragmentActivity;
import com.sellenia.wamp.R;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.enums.SoundQuality;
import com.sellenia.wamp.enums.StreamResponseType;
import com.sellenia.wamp.enums.StreamSource;
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.model.Artist;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.model.PromotionElement;
import com.sellenia.wamp.model.SearchSuggestion;
import com.sellenia.wamp.model.StreamUrl;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.player.MusicService;
import com.sellenia.wamp.util.NavigationStack;
import com.sellenia.wamp.util.NetworkUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.ixdavan.mmid.MobileSDK.GNSearchResponse;

/**
 * Holds no instance state; all members are static and share a single tracker.
 */
public class GoogleAnalyticsFactory
{
    // EVENT ACTIONS
    public static final String EVENT_ACTION_ADDED_FAVORITE_ALBUM = "added_favorite_album";
    public static final String EVENT_ACTION_ADDED_FAVORITE_ARTIST = "added_favorite_artist";
    public static final String EVENT_ACTION_ADDED_FAVORITE_PLAYLIST = "added_favorite_playlist";
    public static final String EVENT_ACTION_ADDED_FAVORITE_TRACK = "added_favorite_track";
    public static final String EVENT_ACTION_REMOVED_FAVORITE_ALBUM = "removed_favorite_album";
    public static final String EVENT_ACTION_REMOVED_FAVORITE_ARTIST = "removed_favorite_artist";
    public static final String EVENT_ACTION_REMOVED_FAVORITE_PLAYLIST = "removed_favorite_playlist";
    public static final String EVENT_ACTION_REMOVED_FAVORITE_TRACK = "removed_favorite_track";
    public static final String EVENT_ACTION_ADDED_OFFLINE_ALBUM_OK = "added_offline_album_ok";
    public static final String EVENT_ACTION_ADDED_OFFLINE_ALBUM_FAILED = "added_offline_album_failed";
    public static final String EVENT_ACTION_ADDED_OFFLINE_PLAYLIST_OK = "added_offline_playlist_ok";
    public static final String EVENT_ACTION_ADDED_OFFLINE_PLAYLIST_FAILED = "added_offline_playlist_failed";
    public static final String EVENT_ACTION_REMOVED_OFFLINE_ALBUM = "removed_offline_album";
    public static final String EVENT_ACTION_REMOVED_OFFLINE_PLAYLIST = "removed_offline_playlist";
    public static final String EVENT_ACTION_SHOW_ALBUM = "show_album";
    public static final String EVENT_ACTION_SHOW_ARTIST = "show_artist";
    public static final String EVENT_ACTION_SHOW_PLAYLIST = "show_playlist";
    public static final String EVENT_ACTION_ARTIST_RADIO = "artist_radio";
    public static final String EVENT_ACTION_TRACK_RADIO = "track_radio";
    public static final String EVENT_ACTION_SHARE = "share"; // appended with app name
    public static final String EVENT_ACTION_BUTTON_PRESS = "button_press";
    public static final String EVENT_ACTION_LONG_PRESS = "long_press";
    public static final String EVENT_ACTION_PROMOTION_ELEMENT_PRESS = "promotion_element_press";
    public static final String EVENT_ACTION_RECOVER_OFFLINE_CONTENT = "recover_offline_content";
    public static final String EVENT_ACTION_SEARCH = "search";
    public static final String EVENT_ACTION_SEARCH_FROM_SUGGESTION = "search_from_suggestion";
    public static final String EVENT_ACTION_STACK_HISTORY_EXHAUSTED = "stack_history_exhausted";
    public static final String EVENT_ACTION_RETRIEVE_STREAM_FAILED_STREAM_OBJECT_IS_NULL = "retrieve_stream_failed_stream_object_is_null";
    public static final String EVENT_ACTION_RETRIEVE_STREAM_FAILED_STREAM_URL_IS_NULL = "retrieve_stream_failed_stream_url_is_null";
    public static final String EVENT_ACTION_RETRIEVE_STREAM_FAILED_USER_LOGGED_OUT = "retrieve_stream_failed_user_logged_out";
    public static final String EVENT_ACTION_RETRIEVE_STREAM_FAILED_BAD_NETWORK = "retrieve_stream_failed_bad_network";
    public static final String EVENT_ACTION_RETRIEVE_STREAM_FAILED_NO_NETWORK = "retrieve_stream_failed_no_network";
    public static final String EVENT_ACTION_RETRIEVE_STREAM_OK = "retrieve_stream_ok";
    public static final String EVENT_ACTION_MUSIC_SEARCH_CANCELLED = "music_search_cancelled";
    public static final String EVENT_ACTION_MUSIC_SEARCH_NOT_RECOGNIZED = "music_search_not_recognized";
    public static final String EVENT_ACTION_MUSIC_SEARCH_RECOGNIZED_BUT_NO_MATCH = "music_search_recognized_but_no_match";
    public static final String EVENT_ACTION_MUSIC_SEARCH_RECOGNIZED = "music_search_recognized";
    public static final String EVENT_ACTION_PLAYBACK_BUFFER_UNDERRUN = "playback_buffer_underrun";
    public static final String EVENT_ACTION_BUFFER_UNDERRUN = "buffer_underrun";
    public static final String EVENT_ACTION_NAV_BUTTON_PRESS = "nav_button_press";

    /**
     * Positional format taking three string arguments, joined by slashes.
     */
    public static final String EVENT_LABEL_IXDAVAN_FORMAT = "%1$s/%2$s/%3$s";

    // TIMING EVENTS
    public static final String EVENT_NAME_LOGIN_TIMING = "login_timing";
    public static final String EVENT_NAME_RETRIEVE_STREAM_TIMING = "retrieve_stream_timing";

    public static final String EVENT_NAME_PLAY_TIMING_ALBUM = "play_timing_album";
    public static final String EVENT_NAME_PLAY_TIMING_ARTIST = "play_timing_artist";
    public static final String EVENT_NAME_PLAY_TIMING_ARTIST_RADIO = "play_timing_artist_radio";
    public static final String EVENT_NAME_PLAY_TIMING_TRACK_RADIO = "play_timing_track_radio";
    public static final String EVENT_NAME_PLAY_TIMING_PLAYLIST = "play_timing_playlist";
    public static final String EVENT_NAME_PLAY_TIMING_TRACKS = "play_timing_tracks";
    public static final String EVENT_NAME_PLAY_TIMING_QUEUE = "play_timing_queue";
    public static final String EVENT_NAME_PLAY_TIMING_PREVIOUS = "play_timing_previous";
    public static final String EVENT_NAME_PLAY_TIMING_NEXT = "play_timing_next";

    /**
     * Added to the stream source name in trackPlayTiming, but only for ONLINE streams, with
     * NetworkUtils.isMobile choosing between the two.
     */
    public static final String EVENT_NAME_PLAY_TIMING_WIFI_POSTFIX = "_WIFI";
    public static final String EVENT_NAME_PLAY_TIMING_MOBILE_POSTFIX = "_MOBILE";

    /**
     * Start time of the pending play timing, in epoch milliseconds; zero means nothing is pending,
     * and trackPlayTiming checks for that before it reports.
     */
    private static long playTimingStartTime;
    /**
     * Sent as the timing variable of the pending play timing; null also means nothing is pending.
     */
    private static String playTimingName;

    /**
     * Assigned only by initialize; any send before that call dereferences null.
     */
    private static Tracker tracker;

    public static void initialize()
    {
        // Configures the tracker from the R.xml.analytics resource and uses the application
        // instance as the context.
        tracker = GoogleAnalytics.getInstance(App.getInstance()).newTracker(R.xml.analytics);
    }

    private static String getClassName(Context context)
    {
        // Gives the simple name of the runtime class, so an activity instance yields its own class
        // name; a null context yields null, and trackEvent then leaves the category unset.
        return context != null && context.getClass() != null ? context.getClass().getSimpleName() : null;
    }

    private static String getClassName(Class<?> categoryClass)
    {
        return categoryClass != null ? categoryClass.getSimpleName() : null;
    }

    private static boolean shouldTrack()
    {
        // Every event and every unforced timing is suppressed while the user session reports
        // offline mode.
        return !UserSession.getInstance().isOffline();
    }

    private static String getAlbumLabel(Album album)
    {
        // Builds artistId:artist/albumId:title, for example 7:A/12:B for artist 7 named A and
        // album 12 titled B; string concatenation writes null fields as "null", and a null album
        // throws.
        return album.getArtistId() + ":" + album.getArtist() + "/" + album.getAlbumId() + ":" + album.getTitle();
    }

    private static String getAlbumLabel(Track track)
    {
        // Same shape as the Album overload, with the track's album name in place of the album
        // title.
        return track.getArtistId() + ":" + track.getArtist() + "/" + track.getAlbumId() + ":" + track.getAlbum();
    }

    private static String getArtistLabel(Album album)
    {
        return album.getArtistId() + ":" + album.getArtist();
    }

    private static String getArtistLabel(Artist artist)
    {
        return artist.getArtistId() + ":" + artist.getArtistName();
    }

    private static String getArtistLabel(Track track)
    {
        return track.getArtistId() + ":" + track.getArtist();
    }

    private static String getPlaylistLabel(Playlist playlist)
    {
        return playlist.getUuid() + ":" + playlist.getPlaylistName();
    }

    private static String getTrackLabel(Track track)
    {
        // Three id:name segments joined by slashes: artist, album, then track, for example
        // 7:A/12:B/99:C.
        return track.getArtistId() + ":" + track.getArtist() + "/" + track.getAlbumId() + ":" + track.getAlbum() + "/" + track.getTrackId() + ":" + track.getTitle();
    }

    /**
     * A null argument is simply not set on the builder, and value becomes the event value when
     * present.
     */
    private static void trackEvent(String category, String action, String label, Long value)
    {
        if (shouldTrack())
        {
            if (UserSession.getInstance().getLogin() != null)
            {
                // Adds the prefix only when a login exists. For country code SE, label 7:A becomes
                // "[SE] 7:A", and a null label becomes "[SE] null", so the null-label check below
                // only takes effect when there is no login.
                label = "[" + UserSession.getInstance().getLogin().getCountryCode() + "] " + label;
            }

            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();

            if (category != null)
            {
                eventBuilder.setCategory(category);
            }

            if (action != null)
            {
                eventBuilder.setAction(action);
            }

            if (label != null)
            {
                eventBuilder.setLabel(label);
            }

            if (value != null)
            {
                eventBuilder.setValue(value);
            }

            tracker.send(eventBuilder.build());
        }
    }

    /**
     * Sets the activity's class name as the screen name on the shared tracker, then sends a screen
     * view hit; a null activity sends nothing.
     */
    public static void trackScreen(Activity activity)
    {
        if (shouldTrack() && activity != null)
        {
            tracker.setScreenName(getClassName(activity));

            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    /**
     * forceTrack sends the hit even while the session is offline.
     */
    private static void trackTiming(String category, long intervalInMilliseconds, String name, String label, boolean forceTrack)
    {
        if (shouldTrack() || forceTrack)
        {
            HitBuilders.TimingBuilder timingBuilder = new HitBuilders.TimingBuilder();

            if (category != null)
            {
                timingBuilder.setCategory(category);
            }

            // A negative interval leaves the timing value unset rather than sending it.
            if (intervalInMilliseconds >= 0)
            {
                timingBuilder.setValue(intervalInMilliseconds);
            }

            if (name != null)
            {
                // The name becomes the timing variable, and label carries extra detail such as a
                // login method or a stream source.
                timingBuilder.setVariable(name);
            }

            if (label != null)
            {
                timingBuilder.setLabel(label);
            }

            tracker.send(timingBuilder.build());
        }
    }

    // EVENT TRACKING
    public static void addedFavoriteAlbum(Context context, Album album)
    {
        trackEvent(getClassName(context), EVENT_ACTION_ADDED_FAVORITE_ALBUM, getAlbumLabel(album), null);
    }

    public static void addedFavoriteArtist(Context context, Artist artist)
    {
        trackEvent(getClassName(context), EVENT_ACTION_ADDED_FAVORITE_ARTIST, getArtistLabel(artist), null);
    }

    public static void addedFavoritePlaylist(Context context, Playlist playlist)
    {
        trackEvent(getClassName(context), EVENT_ACTION_ADDED_FAVORITE_PLAYLIST, getPlaylistLabel(playlist), null);
    }

    public static void addedFavoriteTrack(Context context, Track track)
    {
        trackEvent(getClassName(context), EVENT_ACTION_ADDED_FAVORITE_TRACK, getTrackLabel(track), null);
    }

    public static void removedFavoriteAlbum(Context context, Album album)
    {
        trackEvent(getClassName(context), EVENT_ACTION_REMOVED_FAVORITE_ALBUM, getAlbumLabel(album), null);
    }

    public static void removedFavoriteArtist(Context context, Artist artist)
    {
        trackEvent(getClassName(context), EVENT_ACTION_REMOVED_FAVORITE_ARTIST, getArtistLabel(artist), null);
    }

    public static void removedFavoritePlaylist(Context context, Playlist playlist)
    {
        trackEvent(getClassName(context), EVENT_ACTION_REMOVED_FAVORITE_PLAYLIST, getPlaylistLabel(playlist), null);
    }

    public static void removedFavoriteTrack(Context context, Track track)
    {
        trackEvent(getClassName(context), EVENT_ACTION_REMOVED_FAVORITE_TRACK, getTrackLabel(track), null);
    }

    /**
     * The succeeded flag selects the OK action or the FAILED action; the label is the same album
     * label either way.
     */
    public static void addedOfflineAlbum(Context context, Album album, boolean succeeded)
    {
        if (succeeded)
        {
            trackEvent(getClassName(context), EVENT_ACTION_ADDED_OFFLINE_ALBUM_OK, getAlbumLabel(album), null);
        }
        else
        {
            trackEvent(getClassName(context), EVENT_ACTION_ADDED_OFFLINE_ALBUM_FAILED, getAlbumLabel(album), null);
        }
    }

    public static void addedOfflinePlaylist(Context context, Playlist playlist, boolean succeeded)
    {
        if (succeeded)
        {
            trackEvent(getClassName(context), EVENT_ACTION_ADDED_OFFLINE_PLAYLIST_OK, getPlaylistLabel(playlist), null);
        }
        else
        {
            trackEvent(getClassName(context), EVENT_ACTION_ADDED_OFFLINE_PLAYLIST_FAILED, getPlaylistLabel(playlist), null);
        }
    }

    public static void removedOfflineAlbum(Context context, Album album)
    {
        trackEvent(getClassName(context), EVENT_ACTION_REMOVED_OFFLINE_ALBUM, getAlbumLabel(album), null);
    }

    public static void removedOfflinePlaylist(Context context, Playlist playlist)
    {
        trackEvent(getClassName(context), EVENT_ACTION_REMOVED_OFFLINE_PLAYLIST, getPlaylistLabel(playlist), null);
    }

    /**
     * This overload has only the numeric id, so the label is the id in decimal (42 becomes "42")
     * and carries no names.
     */
    public static void showAlbum(Context context, int albumId)
    {
        trackEvent(getClassName(context), EVENT_ACTION_SHOW_ALBUM, "" + albumId, null);
    }

    public static void showAlbum(Context context, Album album)
    {
        trackEvent(getClassName(context), EVENT_ACTION_SHOW_ALBUM, getAlbumLabel(album), null);
    }

    public static void showAlbum(Context context, Track track)
    {
        trackEvent(getClassName(context), EVENT_ACTION_SHOW_ALBUM, getAlbumLabel(track), null);
    }

    public static void showArtist(Context context, int artistId)
    {
        trackEvent(getClassName(context), EVENT_ACTION_SHOW_ARTIST, "" + artistId, null);
    }

    public static void showArtist(Context context, Album album)
    {
        trackEvent(getClassName(context), EVENT_ACTION_SHOW_ARTIST, getArtistLabel(album), null);
    }

    public static void showArtist(Context context, Artist artist)
    {
        trackEvent(getClassName(context), EVENT_ACTION_SHOW_ARTIST, getArtistLabel(artist), null);
    }

    public static void showArtist(Context context, Track track)
    {
        trackEvent(getClassName(context), EVENT_ACTION_SHOW_ARTIST, getArtistLabel(track), null);
    }

    /**
     * Uses the raw uuid as the label, without the playlist name.
     */
    public static void showPlaylist(Context context, String uuid)
    {
        trackEvent(getClassName(context), EVENT_ACTION_SHOW_PLAYLIST, uuid, null);
    }

    public static void showPlaylist(Context context, Playlist playlist)
    {
        trackEvent(getClassName(context), EVENT_ACTION_SHOW_PLAYLIST, getPlaylistLabel(playlist), null);
    }

    public static void trackArtistRadio(Context context, int artistId, int count)
    {
        // count is sent as the event value after being widened to long.
        trackEvent(getClassName(context), EVENT_ACTION_ARTIST_RADIO, "" + artistId, (long) count);
    }

    public static void trackButtonPress(Context context, String buttonAction)
    {
        trackEvent(getClassName(context), EVENT_ACTION_BUTTON_PRESS, buttonAction, null);
    }

    public static void trackNavButtonPress(Context context, String buttonAction)
    {
        trackNavButtonPress(context, buttonAction, null);
    }

    /**
     * A null index leaves the event value unset, which is the path the two-argument overload
     * takes.
     */
    public static void trackNavButtonPress(Context context, String buttonAction, Long index)
    {
        trackEvent(getClassName(context), EVENT_ACTION_NAV_BUTTON_PRESS, buttonAction, index);
    }

    public static void trackLongPress(Context context, String viewType)
    {
        trackEvent(getClassName(context), EVENT_ACTION_LONG_PRESS, viewType, null);
    }

    public static void trackPromotionElementPress(Context context, PromotionElement promotionElement)
    {
        // Sends nothing if the element, its artifact id or its type is null; a null header is
        // still written as "null" in the label.
        if (promotionElement != null && promotionElement.getArtifactId() != null && promotionElement.getType() != null)
        {
            String promotionLabel = promotionElement.getArtifactId() + ":" + promotionElement.getType().toLowerCase() + ":" + promotionElement.getHeader();

            trackEvent(getClassName(context), EVENT_ACTION_PROMOTION_ELEMENT_PRESS, promotionLabel, null);
        }
    }

    public static void trackRecoverOfflineContent(Context context)
    {
        trackEvent(getClassName(context), EVENT_ACTION_RECOVER_OFFLINE_CONTENT, null, null);
    }

    public static void trackSearch(Context context, String query)
    {
        trackEvent(getClassName(context), EVENT_ACTION_SEARCH, query, null);
    }

    public static void trackSearchSuggestion(Context context, SearchSuggestion searchSuggestion)
    {
        if (searchSuggestion != null && searchSuggestion.getKind() != null)
        {
            // Label is id:kind with the enum name lower-cased, for example id 5 of kind ARTIST
            // gives "5:artist".
            String searchTypeAndId = searchSuggestion.getId() + ":" + searchSuggestion.getKind().name().toLowerCase();

            trackEvent(getClassName(context), EVENT_ACTION_SEARCH_FROM_SUGGESTION, searchTypeAndId, null);
        }
    }

    public static void trackStackHistoryExhausted(int maxStackSize)
    {
        // There is no context here, so the category is the NavigationStack class name, and the
        // label is the stack size in decimal.
        trackEvent(getClassName(NavigationStack.class), EVENT_ACTION_STACK_HISTORY_EXHAUSTED, "" + maxStackSize, null);
    }

    public static void trackSharing(Context context, String url, String appName)
    {
        // The action gets the app name appended, lower-cased and with spaces turned into
        // underscores, so "My App" gives share_my_app; appName must be non-null.
        trackEvent(getClassName(context), EVENT_ACTION_SHARE + "_" + appName.toLowerCase().replace(" ", "_"), url, null);
    }

    public static void trackTrackRadio(Context context, int trackId, int count)
    {
        trackEvent(getClassName(context), EVENT_ACTION_TRACK_RADIO, "" + trackId, (long) count);
    }

    /**
     * Classifies a stream lookup into one action and sends it with the track label under the
     * MusicService category; the track must be non-null.
     */
    public static void trackRetrieveStream(StreamUrl streamUrl, Track track)
    {
        String action = EVENT_ACTION_RETRIEVE_STREAM_OK;
        String errorMessage = "";

        // The null check has to come first because every later branch calls getStreamResponseType;
        // an OK response with no URL is caught before the non-OK branch.
        if (streamUrl == null)
        {
            action = EVENT_ACTION_RETRIEVE_STREAM_FAILED_STREAM_OBJECT_IS_NULL;
        }
        else if (streamUrl.getStreamResponseType().equals(StreamResponseType.OK) &&
                streamUrl.getUrl() == null)
        {
            action = EVENT_ACTION_RETRIEVE_STREAM_FAILED_STREAM_URL_IS_NULL;
        }
        else if (!streamUrl.getStreamResponseType().equals(StreamResponseType.OK))
        {
            // A response type other than the three listed leaves the action as retrieve_stream_ok,
            // although the exception message below is still appended.
            switch (streamUrl.getStreamResponseType())
            {
                case INVALID_SESSION:
                    action = EVENT_ACTION_RETRIEVE_STREAM_FAILED_USER_LOGGED_OUT;
                    break;

                case BAD_NETWORK:
                    action = EVENT_ACTION_RETRIEVE_STREAM_FAILED_BAD_NETWORK;
                    break;

                case NO_NETWORK:
                    action = EVENT_ACTION_RETRIEVE_STREAM_FAILED_NO_NETWORK;
                    break;
            }

            // Appended only for non-OK responses and only when the message is non-empty, for
            // example a label ending in " [timeout]".
            if (streamUrl.getException() != null && streamUrl.getException().getMessage() != null && !streamUrl.getException().getMessage().equals(""))
            {
                errorMessage = " [" + streamUrl.getException().getMessage() + "]";
            }
        }

        trackEvent(getClassName(MusicService.class), action, getTrackLabel(track) + errorMessage, null);
    }

    public static void musicSearchCancelled()
    {
        trackEvent(getClassName(MusicSearchFragmentActivity.class), EVENT_ACTION_MUSIC_SEARCH_CANCELLED, null, null);
    }

    public static void musicSearchNotRecognized()
    {
        trackEvent(getClassName(MusicSearchFragmentActivity.class), EVENT_ACTION_MUSIC_SEARCH_NOT_RECOGNIZED, null, null);
    }

    public static void musicSearchRecognizedButNoMatch(GNSearchResponse response)
    {
        // Fills EVENT_LABEL_IXDAVAN_FORMAT as artist/album/track. A null field is formatted as
        // "null". The response must be non-null.
        String GNLabel = String.format(EVENT_LABEL_IXDAVAN_FORMAT, response.getArtist(), response.getAlbumTitle(), response.getTrackTitle());

        trackEvent(getClassName(MusicSearchFragmentActivity.class), EVENT_ACTION_MUSIC_SEARCH_RECOGNIZED_BUT_NO_MATCH, GNLabel, null);
    }

    public static void musicSearchRecognized(Track track)
    {
        trackEvent(getClassName(MusicSearchFragmentActivity.class), EVENT_ACTION_MUSIC_SEARCH_RECOGNIZED, getTrackLabel(track), null);
    }

    // TIMING TRACKING
    public static void trackLoginTiming(long intervalInMilliseconds, String loginMethod)
    {
        // Forced, so the login timing is sent even while the session is offline.
        trackTiming(getClassName(LoginFragmentActivity.class), intervalInMilliseconds, EVENT_NAME_LOGIN_TIMING, loginMethod, true);
    }

    public static void trackRetrieveStreamTiming(long intervalInMilliseconds, String streamSource)
    {
        // Not forced, so this timing is dropped while offline.
        trackTiming(getClassName(MusicService.class), intervalInMilliseconds, EVENT_NAME_RETRIEVE_STREAM_TIMING, streamSource, false);
    }

    public static void trackPlaybackBufferUnderrun(int trackId)
    {
        trackEvent(getClassName(MusicService.class), EVENT_ACTION_PLAYBACK_BUFFER_UNDERRUN, "" + trackId, null);
    }

    /**
     * Sends nothing for a null quality; otherwise the enum constant name is the label.
     */
    public static void trackBufferUnderrun(SoundQuality quality)
    {
        if (quality != null)
        {
            trackEvent(getClassName(MusicService.class), EVENT_ACTION_BUFFER_UNDERRUN, quality.name(), null);
        }
    }

    /**
     * Replaces any pending timing, so only the latest start gets reported.
     */
    public static void startPlayTiming(String timingName)
    {
        playTimingStartTime = System.currentTimeMillis();
        playTimingName = timingName;
    }

    /**
     * Reports the time since startPlayTiming as a timing hit for the current stream, labelled with
     * its source, network and sound quality.
     */
    public static void trackPlayTiming()
    {
        StreamUrl streamUrl = MusicService.getCurrentStream();

        // If nothing is pending or there is no current stream, the method returns without clearing
        // state, so a later call can still report the pending start.
        if (playTimingStartTime > 0 && playTimingName != null && streamUrl != null)
        {
            SoundQuality soundQuality = streamUrl.getSoundQuality();
            StreamSource streamSource = streamUrl.getStreamSource();

            if (streamSource != null && soundQuality != null)
            {
                // Elapsed milliseconds since the recorded start, measured with the wall clock.
                long timingTotalTime = System.currentTimeMillis() - playTimingStartTime;
                String additionalInformation = streamSource.name();

                if (streamSource.equals(StreamSource.ONLINE))
                {
                    if (NetworkUtils.isMobile())
                    {
                        additionalInformation += EVENT_NAME_PLAY_TIMING_MOBILE_POSTFIX;
                    }
                    else
                    {
                        additionalInformation += EVENT_NAME_PLAY_TIMING_WIFI_POSTFIX;
                    }
                }

                // For example, an ONLINE stream on a mobile network gives "ONLINE_MOBILE / "
                // followed by the quality; other sources carry no network postfix.
                additionalInformation += " / " + soundQuality;

                // Forced, so the play timing is sent even while offline.
                trackTiming(getClassName(MusicService.class), timingTotalTime, playTimingName, additionalInformation, true);

                // The state is cleared only after a report, so each start is reported at most
                // once.
                playTimingStartTime = 0;
                playTimingName = null;
            }
        }
    }
}
