/*
 * Builds analytics events and hands them to the Localytics SDK, each as an event name plus a map
 * of string attributes, through one shared instance. There are two paths. The tagEvent methods
 * build a fresh attribute map from their arguments and the stored screen and section, then send it
 * at once. The sendEvent methods send attributes that callers gathered earlier through
 * addEventAttribute, fill missing keys with defaults, and then drop the pending map. Screen and
 * section are read when an event is built, so setCurrentScreen and setCurrentSection must run
 * before the tag call they should describe. Skip and audio-played events for tracks started from a
 * playlist first fetch that playlist on an I/O thread and send the event from the main thread once
 * it arrives.
 */
package com.sellenia.wamp.service;

import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.sellenia.wamp.App;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.enums.PlayContext;
import com.sellenia.wamp.enums.PlayQueuePosition;
import com.sellenia.wamp.enums.RepeatMode;
import com.sellenia.wamp.enums.SoundQuality;
import com.sellenia.wamp.enums.StreamSource;
import com.sellenia.wamp.factory.PlaylistFactory;
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.model.Artist;
import com.sellenia.wamp.model.EditorialItem;
import com.sellenia.wamp.model.PlayQueueTrack;
import com.sellenia.wamp.model.PlayQueueTrackMetadata;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.model.StreamUrl;
import com.sellenia.wamp.model.Track;
import com.ixdavan.mmid.MobileSDK.GNSearchResponse;
import com.localytics.android.Localytics;
import com.localytics.android.LocalyticsActivityLifecycleCallbacks;

import java.util.HashMap;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class LocalyticsService {

    /**
     * Attribute keys used in event maps. The public ones are also passed by callers as keys to
     * addEventAttribute, so changing one of these strings changes the key sent with every event
     * that uses it. The private ones are only referenced inside this class.
     */
    public static final String ATTRIBUTE_NAME_ALBUM_ID = "Album ID";
    public static final String ATTRIBUTE_NAME_ALBUM_NAME = "Album Name";
    public static final String ATTRIBUTE_NAME_ARTIST_ID = "Artist ID";
    public static final String ATTRIBUTE_NAME_ARTIST_NAME = "Artist Name";
    private static final String ATTRIBUTE_NAME_ACTION = "Action";
    public static final String ATTRIBUTE_NAME_CONTENT_TYPE = "Content Type";
    /**
     * Filled from the play-queue position by getAddPositionFromPlayQueuePosition. Only Add To Play
     * Queue events carry it.
     */
    private static final String ATTRIBUTE_NAME_ADD_POSITION = "Add Position";
    private static final String ATTRIBUTE_NAME_CONTENT_ID = "Content ID";
    private static final String ATTRIBUTE_NAME_CHANGE = "Change";
    private static final String ATTRIBUTE_NAME_CONTENT_NAME = "Content Name";
    private static final String ATTRIBUTE_NAME_CURRENT_SCREEN = "Current Screen";
    private static final String ATTRIBUTE_NAME_CURRENT_SECTION = "Current Section";
    private static final String ATTRIBUTE_NAME_DELETED_TRACKS = "Deleted Tracks";
    private static final String ATTRIBUTE_NAME_DELETE_PLAY_QUEUE = "Delete Play Queue";
    public static final String ATTRIBUTE_NAME_DEVICE_ORIENTATION = "Device Orientation";
    public static final String ATTRIBUTE_NAME_GENRE_ID = "Genre ID";
    public static final String ATTRIBUTE_NAME_GENRE_NAME = "Genre Name";
    public static final String ATTRIBUTE_NAME_METHOD = "Method";
    /**
     * Set from a device feature check in tagEventAudioSearch, not from a runtime permission.
     */
    private static final String ATTRIBUTE_NAME_MICROPHONE_ACCESS = "Microphone Access";
    public static final String ATTRIBUTE_NAME_MOOD_ID = "Mood ID";
    public static final String ATTRIBUTE_NAME_MOOD_NAME = "Mood Name";
    public static final String ATTRIBUTE_NAME_OFFLINE_MODE = "Offline Mode";
    private static final String ATTRIBUTE_NAME_MOVED_TRACKS = "Moved Tracks";
    public static final String ATTRIBUTE_NAME_PLAYLIST_ID = "Playlist ID";
    public static final String ATTRIBUTE_NAME_PLAYLIST_NAME = "Playlist Name";
    public static final String ATTRIBUTE_NAME_POSITION_CLICKED = "Position Clicked";
    public static final String ATTRIBUTE_NAME_CLICKED = "Clicked";
    public static final String ATTRIBUTE_NAME_CLICK = "Click";
    public static final String ATTRIBUTE_NAME_PROMO_ID = "Promo ID";
    public static final String ATTRIBUTE_NAME_PROMO_NAME = "Promo Name";
    public static final String ATTRIBUTE_NAME_PROMO_TYPE = "Promo Type";
    public static final String ATTRIBUTE_NAME_QUALITY = "Quality";
    private static final String ATTRIBUTE_NAME_RADIO_SOURCE = "Radio Source";
    public static final String ATTRIBUTE_NAME_RESET_PASSWORD = "Reset Password";
    private static final String ATTRIBUTE_NAME_RESULT = "Result";
    private static final String ATTRIBUTE_NAME_RESULT_ID = "Result ID";
    private static final String ATTRIBUTE_NAME_RESULT_NAME = "Result Name";
    private static final String ATTRIBUTE_NAME_RESULT_TYPE = "Result Type";
    /**
     * Holds Yes or No, worked out from the played milliseconds in the private tagEventAudioPlayed.
     */
    public static final String ATTRIBUTE_NAME_MORE_THAN_30_SECS = "More Than 30 Secs";
    private static final String ATTRIBUTE_NAME_SEARCH_TERM = "Search Term";
    private static final String ATTRIBUTE_NAME_SHARE_METHOD = "Share Method";
    public static final String ATTRIBUTE_NAME_SOURCE = "Source";
    private static final String ATTRIBUTE_NAME_SOURCE_ID = "Source ID";
    private static final String ATTRIBUTE_NAME_SOURCE_NAME = "Source Name";
    private static final String ATTRIBUTE_NAME_STATE = "State";
    private static final String ATTRIBUTE_NAME_STORAGE = "Storage";
    private static final String ATTRIBUTE_NAME_SKIP_TRACK = "Skip Track";
    public static final String ATTRIBUTE_NAME_SWIPE_COUNT = "Swipe Count";
    public static final String ATTRIBUTE_NAME_TRACK_ID = "Track ID";
    public static final String ATTRIBUTE_NAME_TRACK_NAME = "Track Name";
    /**
     * Artist Page Summary sets this from the screen that was shown before the current one.
     */
    public static final String ATTRIBUTE_NAME_VIEW_SOURCE = "View Source";

    /**
     * Keys naming a setting. tagEventSettings puts the key it is given both as the value of Change
     * and as a key of its own that holds the new state. A settings event therefore always has
     * exactly two entries.
     */
    public static final String ATTRIBUTE_SETTINGS_ALLOW_DOWNLOADING = "Allow Downloading";
    public static final String ATTRIBUTE_SETTINGS_AUTHORIZED_DEVICES = "Authorized Devices";
    public static final String ATTRIBUTE_SETTINGS_CROSSFADE = "Crossfade";
    public static final String ATTRIBUTE_SETTINGS_DELETE_OFFLINE = "Delete Offline";
    public static final String ATTRIBUTE_SETTINGS_EQUALIZER = "Equalizer";
    public static final String ATTRIBUTE_SETTINGS_FACEBOOK = "Facebook";
    public static final String ATTRIBUTE_SETTINGS_LOG_OUT = "Log Out";
    public static final String ATTRIBUTE_SETTINGS_OFFLINE_QUALITY = "Offline Quality";
    public static final String ATTRIBUTE_SETTINGS_OPTIMIZED_PLAYBACK = "Optimized Playback";
    public static final String ATTRIBUTE_SETTINGS_PRIVATE_SESSION = "Private Session";
    public static final String ATTRIBUTE_SETTINGS_PUSH_NOTIFICATIONS = "Push Notifications";
    public static final String ATTRIBUTE_SETTINGS_REPEAT = "Repeat";
    public static final String ATTRIBUTE_SETTINGS_RESTORE_OFFLINE = "Restore Offline";
    public static final String ATTRIBUTE_SETTINGS_SHARE_ALBUMS = "Share Albums";
    public static final String ATTRIBUTE_SETTINGS_SHARE_ALL = "Share All";
    public static final String ATTRIBUTE_SETTINGS_SHARE_ARTISTS = "Share Artists";
    public static final String ATTRIBUTE_SETTINGS_SHARE_PLAYLISTS = "Share Playlists";
    public static final String ATTRIBUTE_SETTINGS_SHARE_TRACKS = "Share Tracks";
    public static final String ATTRIBUTE_SETTINGS_SHUFFLE = "Shuffle";
    public static final String ATTRIBUTE_SETTINGS_STREAMING_QUALITY_MOBILE = "Streaming Quality Mobile";
    public static final String ATTRIBUTE_SETTINGS_STREAMING_QUALITY_WIFI = "Streaming Quality WiFi";
    /**
     * Same text as ATTRIBUTE_NAME_STORAGE. A settings event keyed by this and an audio-played
     * event's storage field therefore share one key string.
     */
    public static final String ATTRIBUTE_SETTINGS_STORAGE = "Storage";
    public static final String ATTRIBUTE_SETTINGS_LAST_FM = "Last.fm";

    /**
     * Attribute values. N/A fills every id or name field that does not apply to the content type.
     * This way events of different content types still carry the same set of keys.
     */
    public static final String ATTRIBUTE_VALUE_ACTIVATE_OFFLINE_MODE = "Activate Offline Mode";
    public static final String ATTRIBUTE_VALUE_ADD = "Add";
    public static final String ATTRIBUTE_VALUE_ADD_TO_FAVORITES = "Add To Favorites";
    public static final String ATTRIBUTE_VALUE_ADD_TO_OFFLINE = "Add To Offline";
    public static final String ATTRIBUTE_VALUE_ADD_TO_PLAYLIST = "Add To Playlist";
    public static final String ATTRIBUTE_VALUE_ADD_TO_QUEUE_AS_LAST = "Add To Queue As Last";
    public static final String ATTRIBUTE_VALUE_ADD_TO_QUEUE_AS_NEXT = "Add To Queue As Next";
    public static final String ATTRIBUTE_VALUE_ALBUM = "Album";
    public static final String ATTRIBUTE_VALUE_ARTIST = "Artist";
    public static final String ATTRIBUTE_VALUE_BACK = "Back";
    public static final String ATTRIBUTE_VALUE_CACHE = "Cache";
    public static final String ATTRIBUTE_VALUE_CANCEL = "Cancel";
    public static final String ATTRIBUTE_VALUE_CLEAR_SEARCH_HISTORY = "Clear Search History";
    /**
     * Private, with the same text as ATTRIBUTE_NAME_CLICKED. sendEventLogin and
     * tagEventConversionToTidal use it as an attribute key, and tagEventSettingsClicked uses it as
     * the value it records.
     */
    private static final String ATTRIBUTE_VALUE_CLICKED = "Clicked";
    public static final String ATTRIBUTE_VALUE_CREATE_PLAYLIST = "Create Playlist";
    public static final String ATTRIBUTE_VALUE_DEACTIVATE_OFFLINE_MODE = "Deactivate Offline Mode";
    public static final String ATTRIBUTE_VALUE_DELETE = "Delete";
    public static final String ATTRIBUTE_VALUE_EMPTY_PLAY_QUEUE = "Empty Play Queue";
    public static final String ATTRIBUTE_VALUE_ENTER_EDIT_MODE = "Enter Edit Mode";
    private static final String ATTRIBUTE_VALUE_ERROR = "Error";
    public static final String ATTRIBUTE_VALUE_EXIT_EDIT_MODE = "Exit Edit Mode";
    public static final String ATTRIBUTE_VALUE_FAVORITE = "Favorite";
    public static final String ATTRIBUTE_VALUE_FILTER_ALL = "Filter All";
    public static final String ATTRIBUTE_VALUE_FILTER_FAVORITES = "Filter Favorites";
    public static final String ATTRIBUTE_VALUE_FILTER_OWN = "Filter Own";
    public static final String ATTRIBUTE_VALUE_FORGOT_PASSWORD = "Forgot Password";
    public static final String ATTRIBUTE_VALUE_FOUND = "Found";
    public static final String ATTRIBUTE_VALUE_FOUND_BUT_NOT_IN_CATALOGUE = "Found But Not In Catalogue";
    public static final String ATTRIBUTE_VALUE_GO_TO_ALBUM = "Go To Album";
    public static final String ATTRIBUTE_VALUE_GO_TO_ARTIST = "Go To Artist";
    public static final String ATTRIBUTE_VALUE_HIFI = "HiFi";
    public static final String ATTRIBUTE_VALUE_HIGH = "High";
    public static final String ATTRIBUTE_VALUE_LAST = "Last";
    public static final String ATTRIBUTE_VALUE_LOCAL = "Local";
    /**
     * Used both as the default for pending attributes that were never recorded and as the filler
     * for fields that don't fit the content type.
     */
    public static final String ATTRIBUTE_VALUE_NA = "N/A";
    public static final String ATTRIBUTE_VALUE_NATIVE = "Native";
    public static final String ATTRIBUTE_VALUE_NEXT = "Next";
    public static final String ATTRIBUTE_VALUE_NO = "No";
    public static final String ATTRIBUTE_VALUE_NORMAL = "Normal";
    public static final String ATTRIBUTE_VALUE_NOT_FOUND = "Not Found";
    public static final String ATTRIBUTE_VALUE_NOTHING = "Nothing";
    public static final String ATTRIBUTE_VALUE_NOW_PLAYING = "Now Playing";
    public static final String ATTRIBUTE_VALUE_OFF = "Off";
    public static final String ATTRIBUTE_VALUE_ON = "On";
    public static final String ATTRIBUTE_VALUE_OFFLINE = "Offline";
    public static final String ATTRIBUTE_VALUE_ONLINE = "Online";
    public static final String ATTRIBUTE_VALUE_PLAY_NOW = "Play Now";
    public static final String ATTRIBUTE_VALUE_PLAY_QUEUE = "Play Queue";
    public static final String ATTRIBUTE_VALUE_PLAYBAR = "Playbar";
    public static final String ATTRIBUTE_VALUE_PLAYLIST = "Playlist";
    public static final String ATTRIBUTE_VALUE_PREVIOUS = "Previous";
    public static final String ATTRIBUTE_VALUE_RADIO = "Radio";
    public static final String ATTRIBUTE_VALUE_RECENT_SEARCH = "Recent Search";
    public static final String ATTRIBUTE_VALUE_REMOTE_CONTROL = "Remote Control";
    public static final String ATTRIBUTE_VALUE_REMOVE = "Remove";
    public static final String ATTRIBUTE_VALUE_REMOVE_FROM_FAVORITES = "Remove From Favorites";
    public static final String ATTRIBUTE_VALUE_REMOVE_FROM_OFFLINE = "Remove From Offline";
    public static final String ATTRIBUTE_VALUE_REMOVE_FROM_PLAY_QUEUE = "Remove From Play Queue";
    public static final String ATTRIBUTE_VALUE_REMOVE_FROM_PLAYLIST = "Remove From Playlist";
    public static final String ATTRIBUTE_VALUE_RENAME = "Rename";
    public static final String ATTRIBUTE_VALUE_REPEAT = "Repeat";
    public static final String ATTRIBUTE_VALUE_SCREEN = "Screen";
    public static final String ATTRIBUTE_VALUE_SEARCH_BUTTON = "Search Button";
    public static final String ATTRIBUTE_VALUE_SERVER = "Server";
    public static final String ATTRIBUTE_VALUE_SHARE = "Share";
    public static final String ATTRIBUTE_VALUE_SHUFFLE = "Shuffle";
    public static final String ATTRIBUTE_VALUE_SORT = "Sort";
    public static final String ATTRIBUTE_VALUE_SPID = "Spid";
    public static final String ATTRIBUTE_VALUE_SUGGESTION = "Suggestion";
    public static final String ATTRIBUTE_VALUE_TRACK_INFO = "Track Info";
    public static final String ATTRIBUTE_VALUE_TRACK = "Track";
    public static final String ATTRIBUTE_VALUE_TRY_TIDAL = "Try TIDAL";
    public static final String ATTRIBUTE_VALUE_URL = "URL";
    public static final String ATTRIBUTE_VALUE_WEB = "Web";
    public static final String ATTRIBUTE_VALUE_WIDGET = "Widget";
    public static final String ATTRIBUTE_VALUE_YES = "Yes";
    public static final String ATTRIBUTE_VALUE_FACEBOOK = "Facebook";
    public static final String ATTRIBUTE_VALUE_TWITTER = "Twitter";
    public static final String ATTRIBUTE_VALUE_VIDEO = "Video";
    public static final String ATTRIBUTE_VALUE_LANDSCAPE = "Landscape";
    public static final String ATTRIBUTE_VALUE_PORTRAIT = "Portrait";
    /**
     * Though listed among the values, these are attribute keys. sendEventArtistPageSummary
     * defaults each one to No, so callers only have to record the sections that were actually
     * viewed.
     */
    public static final String ATTRIBUTE_NAME_VIEWED_ALBUMS = "Viewed Albums";
    public static final String ATTRIBUTE_NAME_VIEWED_BIO = "Viewed Bio";
    public static final String ATTRIBUTE_NAME_VIEWED_EP_AND_SINGLES = "Viewed EP & Singles";
    public static final String ATTRIBUTE_NAME_VIEWED_OTHER_ALBUMS = "Viewed Other Albums";
    public static final String ATTRIBUTE_NAME_VIEWED_SIMILAR = "Viewed Similar";
    public static final String ATTRIBUTE_NAME_VIEWED_STORE = "Viewed Store";
    public static final String ATTRIBUTE_NAME_VIEWED_TRACKS = "Viewed Tracks";
    public static final String ATTRIBUTE_NAME_VIEWED_TWEETS = "Viewed Tweets";
    public static final String ATTRIBUTE_NAME_VIEWED_VIDEOS = "Viewed Videos";
    public static final String ATTRIBUTE_VALUE_NOTIFICATION_BIG = "Notification Big";
    public static final String ATTRIBUTE_VALUE_NOTIFICATION_SMALL = "Notification Small";

    /**
     * The Add To Playlist, Artist Page Summary, Login, Promotions and Skip names are public
     * because callers gather their attributes through addEventAttribute or drop them with
     * removeEvent. The private names are only built and sent inside this class.
     */
    public static final String EVENT_NAME_ADD_TO_PLAYLIST = "Add To Playlist";
    public static final String EVENT_NAME_ADD_TO_PLAY_QUEUE = "Add To Play Queue";
    public static final String EVENT_NAME_ARTIST_PAGE_SUMMARY = "Artist Page Summary";
    private static final String EVENT_NAME_AUDIO_PLAYED = "Audio Played";
    private static final String EVENT_NAME_AUDIO_SEARCH = "Audio Search";
    private static final String EVENT_NAME_CONTEXT_MENU_SUMMARY = "Context Menu Summary";
    private static final String EVENT_NAME_CONVERSION_TO_TIDAL = "Conversion to Tidal";
    private static final String EVENT_NAME_FAVORITE_CONTENT = "Favorite Content";
    private static final String EVENT_NAME_GENRES_SUMMARY = "Genres Summary";
    private static final String EVENT_NAME_LEFT_MENU = "Left Menu";
    public static final String EVENT_NAME_LOGIN = "Login";
    private static final String EVENT_NAME_MOODS_SUMMARY = "Moods Summary";
    private static final String EVENT_NAME_MORE_BUTTON = "More Button";
    private static final String EVENT_NAME_OFFLINE_CONTENT = "Offline Content";
    private static final String EVENT_NAME_PLAY_QUEUE_SUMMARY = "Play Queue Summary";
    public static final String EVENT_NAME_PROMOTIONS = "Promotions";
    private static final String EVENT_NAME_RADIO = "Radio";
    private static final String EVENT_NAME_REPEAT = "Repeat";
    private static final String EVENT_NAME_SEARCH_ENTERED = "Search Entered";
    private static final String EVENT_NAME_SEARCH_RESULTS_PAGE = "Search Results Page";
    private static final String EVENT_NAME_SEARCH_START = "Search Start";
    private static final String EVENT_NAME_SETTINGS_PAGE = "Settings Page";
    private static final String EVENT_NAME_SHARE_CONTENT = "Share Content";
    public static final String EVENT_NAME_SKIP = "Skip";
    private static final String EVENT_NAME_SHUFFLE = "Shuffle";

    /**
     * Screen names meant for setCurrentScreen. They are reported under Current Screen, and through
     * mPreviousScreen under View Source.
     */
    public static final String SCREEN_NAME_ALBUM_PAGE = "Album Page";
    public static final String SCREEN_NAME_ARTIST_PAGE = "Artist Page";
    public static final String SCREEN_NAME_AUDIO_SEARCH = "Audio Search";
    public static final String SCREEN_NAME_FRIEND_PAGE = "Friend Page";
    public static final String SCREEN_NAME_GENRES = "Genres";
    /**
     * All lowercase, unlike SCREEN_NAME_GENRES, so the two are different strings and are reported
     * as different screens.
     */
    public static final String SCREEN_NAME_GENRE = "genres";
    public static final String SCREEN_NAME_LOGIN = "Login";
    public static final String SCREEN_NAME_MOODS = "Moods";
    /**
     * All lowercase, unlike SCREEN_NAME_MOODS, so the two are reported as distinct values.
     */
    public static final String SCREEN_NAME_MOOD = "moods";
    public static final String SCREEN_NAME_MY_FRIENDS = "My Friends";
    public static final String SCREEN_NAME_MY_MUSIC = "My Music";
    public static final String SCREEN_NAME_MY_PROFILE = "My Profile";
    public static final String SCREEN_NAME_NOW_PLAYING = "Now Playing";
    public static final String SCREEN_NAME_OFFLINE_CONTENT = "Offline Content";
    public static final String SCREEN_NAME_PLAY_QUEUE = "Play Queue";
    public static final String SCREEN_NAME_POPYOULAR = "Popyoular";
    public static final String SCREEN_NAME_PLAYLIST_PAGE = "Playlist Page";
    public static final String SCREEN_NAME_SEARCH = "Search";
    public static final String SCREEN_NAME_SEARCH_RESULTS = "Search Results";
    public static final String SCREEN_NAME_SETTINGS = "Settings";
    public static final String SCREEN_NAME_SIGN_UP = "Sign Up";
    public static final String SCREEN_NAME_WELCOME_PAGE = "Welcome Page";
    public static final String SCREEN_NAME_WHATS_NEW = "Whats New";

    /**
     * Section names meant for setCurrentSection, reported under Current Section. SECTION_NAME_NA
     * has the same text as ATTRIBUTE_VALUE_NA.
     */
    public static final String SECTION_NAME_ACTION_BAR = "Action Bar";
    public static final String SECTION_NAME_ALBUMS = "Albums";
    public static final String SECTION_NAME_ARTISTS = "Artists";
    public static final String SECTION_NAME_EPS = "Eps";
    public static final String SECTION_NAME_HEADER = "Header";
    public static final String SECTION_NAME_NA = "N/A";
    public static final String SECTION_NAME_OTHER = "Other";
    public static final String SECTION_NAME_PLAYBAR = "Playbar";
    public static final String SECTION_NAME_PLAYLISTS = "Playlists";
    public static final String SECTION_NAME_POSTFIX_NEW = "New";
    public static final String SECTION_NAME_POSTFIX_RADIO = "Radio";
    public static final String SECTION_NAME_SIMILAR = "Similar";
    public static final String SECTION_NAME_TRACKS = "Tracks";
    public static final String SECTION_NAME_VIDEOS = "Videos";

    /**
     * The one shared instance. It stays null until the first getInstance call creates it.
     */
    private static LocalyticsService sInstance;
    /**
     * Last value given to setCurrentScreen, null until the first call. Events copy it when they
     * are built, so it reflects the screen at send time, not when the user acted.
     */
    private String mCurrentScreen;
    /**
     * Screen that was current before the latest setCurrentScreen call. For example, after
     * setCurrentScreen(Search) and then setCurrentScreen(Artist Page), this holds Search. Setting
     * the same screen twice in a row makes it equal to the current screen.
     */
    private String mPreviousScreen;
    /**
     * Last value given to setCurrentSection. A screen change does not clear it, so it keeps the
     * old section until a caller sets a new one.
     */
    private String mCurrentSection;
    /**
     * Pending events keyed by event name, each mapping attribute keys to values. An entry grows
     * through addEventAttribute until its send method or removeEvent drops it. Adding the same key
     * twice keeps only the later value.
     */
    private Map<String, Map<String, String>> mEvents = new HashMap<>();

    /**
     * Private so the only way to get an instance is getInstance. Integrating the SDK here ties
     * that setup to the first use of the class, which needs App.getInstance() to be available by
     * then.
     */
    private LocalyticsService() {
        Localytics.integrate(App.getInstance());
    }

    /**
     * Returns the shared instance. The first call builds it, which also integrates the SDK; later
     * calls return the same object without integrating again.
     */
    public static LocalyticsService getInstance() {
        if (sInstance == null) {
            sInstance = new LocalyticsService();
        }
        return sInstance;
    }

    /**
     * Registers the SDK's activity lifecycle callbacks on the application so the SDK is told about
     * activity transitions. Each call registers one more new callback object, so this belongs in
     * one-time startup code.
     */
    public void initialize() {
        App.getInstance().registerActivityLifecycleCallbacks(new LocalyticsActivityLifecycleCallbacks(App.getInstance()));
    }

    public String getCurrentScreen() {
        return mCurrentScreen;
    }

    /**
     * Moves the old current screen into the previous-screen field before storing the new one. This
     * is the only place mPreviousScreen changes, so every screen switch must go through here for
     * View Source to be right.
     */
    public void setCurrentScreen(String currentScreen) {
        mPreviousScreen = mCurrentScreen;
        mCurrentScreen = currentScreen;
    }

    public String getCurrentSection() {
        return mCurrentSection;
    }

    /**
     * Unlike setCurrentScreen, this keeps no history. The earlier section is simply replaced.
     */
    public void setCurrentSection(String currentSection) {
        mCurrentSection = currentSection;
    }

    /**
     * Stores the int as its decimal text, so 3 becomes "3", then records it like any string
     * attribute.
     */
    public void addEventAttribute(String eventName, String attributeName, int attributeValue) {
        addEventAttribute(eventName, attributeName, String.valueOf(attributeValue));
    }

    /**
     * Records one attribute on a pending event, creating the event's map on first use. Nothing is
     * sent here; the matching sendEvent method sends the map and clears it. Values recorded here
     * win over that method's defaults, but screen, section and action in Add To Playlist, and
     * every field Skip sets, are overwritten at send time.
     */
    public void addEventAttribute(String eventName, String attributeName, String attributeValue) {
        // The map is only created here. This lets the send methods, except the one for Promotions,
        // treat a missing entry as "nothing recorded" and skip the event.
        if (!mEvents.containsKey(eventName)) {
            mEvents.put(eventName, new HashMap<>());
        }

        mEvents.get(eventName).put(attributeName, attributeValue);
    }

    /**
     * Reads the orientation from the configuration at call time. Any value other than landscape or
     * portrait, such as undefined, gives the literal "N/A", which matches ATTRIBUTE_VALUE_NA.
     */
    private String getDeviceOrientationAttributeValue() {
        int orientation = App.getInstance().getResources().getConfiguration().orientation;
        String deviceOrientation = "N/A";
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            deviceOrientation = ATTRIBUTE_VALUE_LANDSCAPE;
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            deviceOrientation = ATTRIBUTE_VALUE_PORTRAIT;
        }
        return deviceOrientation;
    }

    /**
     * Sends the pending Add To Playlist event. If addEventAttribute was never called for it,
     * nothing happens. Any artist, album, track or playlist field not recorded becomes N/A.
     */
    public void sendEventAddToPlaylist(String action) {
        Map<String, String> event = mEvents.get(EVENT_NAME_ADD_TO_PLAYLIST);
        if (event != null) {
            setDefaultAttributeValueIfEmpty(event, ATTRIBUTE_NAME_ARTIST_ID, ATTRIBUTE_VALUE_NA);
            setDefaultAttributeValueIfEmpty(event, ATTRIBUTE_NAME_ARTIST_NAME, ATTRIBUTE_VALUE_NA);
            setDefaultAttributeValueIfEmpty(event, ATTRIBUTE_NAME_ALBUM_ID, ATTRIBUTE_VALUE_NA);
            setDefaultAttributeValueIfEmpty(event, ATTRIBUTE_NAME_ALBUM_NAME, ATTRIBUTE_VALUE_NA);
            setDefaultAttributeValueIfEmpty(event, ATTRIBUTE_NAME_TRACK_ID, ATTRIBUTE_VALUE_NA);
            setDefaultAttributeValueIfEmpty(event, ATTRIBUTE_NAME_TRACK_NAME, ATTRIBUTE_VALUE_NA);
            setDefaultAttributeValueIfEmpty(event, ATTRIBUTE_NAME_PLAYLIST_ID, ATTRIBUTE_VALUE_NA);
            setDefaultAttributeValueIfEmpty(event, ATTRIBUTE_NAME_PLAYLIST_NAME, ATTRIBUTE_VALUE_NA);
            // Screen, section and action are put without checking, so they replace any values
            // recorded earlier and reflect the state at the moment of sending.
            event.put(ATTRIBUTE_NAME_CURRENT_SCREEN, mCurrentScreen);
            event.put(ATTRIBUTE_NAME_CURRENT_SECTION, mCurrentSection);
            event.put(ATTRIBUTE_NAME_ACTION, action);

            // Sends the map and then removes it, so the next add-to-playlist flow starts from an
            // empty set of attributes.
            processEvent(EVENT_NAME_ADD_TO_PLAYLIST);
        }
    }

    /**
     * Sends the pending artist page summary, but only if something was recorded for it first. Each
     * Viewed flag left unset becomes No. Orientation is read now, and View Source is the screen
     * before the current one, so the result depends on this running before the screen changes
     * again.
     */
    public void sendEventArtistPageSummary() {
        Map<String, String> event = mEvents.get(EVENT_NAME_ARTIST_PAGE_SUMMARY);
        if (event != null) {
            setDefaultAttributeValueIfEmpty(event, ATTRIBUTE_NAME_VIEWED_ALBUMS, ATTRIBUTE_VALUE_NO);
            setDefaultAttributeValueIfEmpty(event, ATTRIBUTE_NAME_VIEWED_BIO, ATTRIBUTE_VALUE_NO);
            setDefaultAttributeValueIfEmpty(event, ATTRIBUTE_NAME_VIEWED_EP_AND_SINGLES, ATTRIBUTE_VALUE_NO);
            setDefaultAttributeValueIfEmpty(event, ATTRIBUTE_NAME_VIEWED_OTHER_ALBUMS, ATTRIBUTE_VALUE_NO);
            setDefaultAttributeValueIfEmpty(event, ATTRIBUTE_NAME_VIEWED_SIMILAR, ATTRIBUTE_VALUE_NO);
            setDefaultAttributeValueIfEmpty(event, ATTRIBUTE_NAME_VIEWED_STORE, ATTRIBUTE_VALUE_NO);
            setDefaultAttributeValueIfEmpty(event, ATTRIBUTE_NAME_VIEWED_TRACKS, ATTRIBUTE_VALUE_NO);
            setDefaultAttributeValueIfEmpty(event, ATTRIBUTE_NAME_VIEWED_TWEETS, ATTRIBUTE_VALUE_NO);
            setDefaultAttributeValueIfEmpty(event, ATTRIBUTE_NAME_VIEWED_VIDEOS, ATTRIBUTE_VALUE_NO);
            event.put(ATTRIBUTE_NAME_DEVICE_ORIENTATION, getDeviceOrientationAttributeValue());
            event.put(ATTRIBUTE_NAME_VIEW_SOURCE, mPreviousScreen);

            processEvent(EVENT_NAME_ARTIST_PAGE_SUMMARY);
        }
    }

    /**
     * Sends the pending Login event only when attributes were recorded. The Clicked key defaults
     * to Nothing and Reset Password to No when callers did not set them.
     */
    public void sendEventLogin() {
        Map<String, String> event = mEvents.get(EVENT_NAME_LOGIN);
        if (event != null) {
            setDefaultAttributeValueIfEmpty(event, ATTRIBUTE_VALUE_CLICKED, ATTRIBUTE_VALUE_NOTHING);
            setDefaultAttributeValueIfEmpty(event, ATTRIBUTE_NAME_RESET_PASSWORD, ATTRIBUTE_VALUE_NO);

            processEvent(EVENT_NAME_LOGIN);
        }
    }

    /**
     * Unlike the other send methods, this sends even when nothing was recorded, because it creates
     * an empty pending map first. For example, with no earlier calls the event goes out with Click
     * No, Position Clicked 0, Swipe Count 0, all promo fields N/A, and the orientation read now.
     */
    public void sendEventPromotions() {
        if (!mEvents.containsKey(EVENT_NAME_PROMOTIONS)) {
            mEvents.put(EVENT_NAME_PROMOTIONS, new HashMap<>());
        }

        Map<String, String> event = mEvents.get(EVENT_NAME_PROMOTIONS);
        if (event != null) {
            setDefaultAttributeValueIfEmpty(event, ATTRIBUTE_NAME_CLICK, ATTRIBUTE_VALUE_NO);
            // Position and swipe count default to the text "0" rather than N/A, so they always
            // read as numbers.
            setDefaultAttributeValueIfEmpty(event, ATTRIBUTE_NAME_POSITION_CLICKED, String.valueOf(0));
            setDefaultAttributeValueIfEmpty(event, ATTRIBUTE_NAME_PROMO_ID, ATTRIBUTE_VALUE_NA);
            setDefaultAttributeValueIfEmpty(event, ATTRIBUTE_NAME_PROMO_NAME, ATTRIBUTE_VALUE_NA);
            setDefaultAttributeValueIfEmpty(event, ATTRIBUTE_NAME_PROMO_TYPE, ATTRIBUTE_VALUE_NA);
            setDefaultAttributeValueIfEmpty(event, ATTRIBUTE_NAME_SWIPE_COUNT, String.valueOf(0));
            // Orientation is always overwritten with the value at send time, even if a caller
            // recorded one.
            event.put(ATTRIBUTE_NAME_DEVICE_ORIENTATION, getDeviceOrientationAttributeValue());

            processEvent(EVENT_NAME_PROMOTIONS);
        }
    }

    /**
     * Only a queue track with play metadata leads to a send. Any other Track, or a queue track
     * without metadata, is ignored without error. For a playlist context the send happens after
     * this method returns; other contexts send at once with N/A playlist fields.
     */
    public void sendEventSkip(com.sellenia.wamp.model.Track track, String action) {
        if (track instanceof PlayQueueTrack) {
            final PlayQueueTrack playQueueTrack = (PlayQueueTrack) track;
            final PlayQueueTrackMetadata playQueueTrackMetadata = playQueueTrack.getPlayQueueTrackMetadata();

            if (playQueueTrackMetadata != null) {
                if (playQueueTrackMetadata.getPlayContext() == PlayContext.PLAYLIST) {
                    // The playlist is fetched on an I/O thread and delivered on the main thread.
                    // The pending Skip map is read only when it arrives, so attributes added
                    // before then are included, and if removeEvent runs first nothing is sent.
                    PlaylistFactory.getInstance().getPlaylistObservable(playQueueTrackMetadata.getPlayContextId())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new BaseObserver<Playlist>() {

                                @Override
                                public void onNext(Playlist playlist) {
                                    // Runs on the main thread because of observeOn, so the pending
                                    // map is read there. Each emitted playlist calls the private
                                    // overload again.
                                    sendEventSkip(playQueueTrack, action, playlist.getUuid(),
                                            playlist.getPlaylistName());
                                }
                            });
                } else {
                    sendEventSkip(playQueueTrack, action, ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_NA);
                }

            }
        }
    }

    /**
     * Sends the pending Skip event. It overwrites action, track and playlist fields with the given
     * values and turns numeric ids into decimal text. If nothing was recorded for Skip through
     * addEventAttribute, nothing is sent, even though all these values are at hand.
     */
    private void sendEventSkip(final com.sellenia.wamp.model.Track track, final String action,
                               final String playlistId, String playlistName) {
        Map<String, String> event = mEvents.get(EVENT_NAME_SKIP);
        if (event != null) {
            event.put(ATTRIBUTE_NAME_ACTION, action);
            event.put(ATTRIBUTE_NAME_ARTIST_ID, String.valueOf(track.getArtistId()));
            event.put(ATTRIBUTE_NAME_ARTIST_NAME, track.getArtist());
            event.put(ATTRIBUTE_NAME_ALBUM_ID, String.valueOf(track.getAlbumId()));
            event.put(ATTRIBUTE_NAME_ALBUM_NAME, track.getAlbum());
            event.put(ATTRIBUTE_NAME_TRACK_ID, String.valueOf(track.getTrackId()));
            event.put(ATTRIBUTE_NAME_TRACK_NAME, track.getTitle());
            event.put(ATTRIBUTE_NAME_PLAYLIST_ID, playlistId);
            event.put(ATTRIBUTE_NAME_PLAYLIST_NAME, playlistName);

            processEvent(EVENT_NAME_SKIP);
        }
    }

    /**
     * Only a missing key counts as empty. A key already present is left alone, even if it maps to
     * null or to an empty string.
     */
    private void setDefaultAttributeValueIfEmpty(Map<String, String> attributes, String name, String value) {
        if (!attributes.containsKey(name)) {
            attributes.put(name, value);
        }
    }

    /**
     * A null album is ignored. Artist and album come from the album, while track and playlist
     * fields are N/A and the content type is Album.
     */
    public void tagEventAddToPlayQueueAlbum(Album album, PlayQueuePosition playQueuePosition) {
        if (album != null) {
            tagEventAddToPlayQueue(String.valueOf(album.getArtistId()), album.getArtist(),
                    String.valueOf(album.getAlbumId()), album.getTitle(), ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_NA,
                    ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_ALBUM,
                    playQueuePosition);
        }
    }

    /**
     * For a track added outside a playlist, both playlist fields become N/A.
     */
    public void tagEventAddToPlayQueueTrack(Track track, PlayQueuePosition playQueuePosition) {
        tagEventAddToPlayQueueTrack(track, playQueuePosition, ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_NA);
    }

    /**
     * A null track is ignored. The playlist uuid and name are passed through as given, so callers
     * choose whether they are real values or N/A.
     */
    public void tagEventAddToPlayQueueTrack(Track track, PlayQueuePosition playQueuePosition,
                                            String playlistUuid, String playlistName) {
        if (track != null) {
            tagEventAddToPlayQueue(String.valueOf(track.getArtistId()), track.getArtist(),
                    String.valueOf(track.getAlbumId()), track.getAlbum(),
                    String.valueOf(track.getTrackId()), track.getTitle(),
                    playlistUuid, playlistName, ATTRIBUTE_VALUE_TRACK, playQueuePosition);
        }
    }

    /**
     * A null playlist is ignored. Only the two playlist fields carry data; all artist, album and
     * track fields are N/A.
     */
    public void tagEventAddToPlayQueuePlaylist(Playlist playlist, PlayQueuePosition playQueuePosition) {
        if (playlist != null) {
            tagEventAddToPlayQueue(ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_NA,
                    ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_NA,
                    playlist.getUuid(), playlist.getPlaylistName(), ATTRIBUTE_VALUE_PLAYLIST, playQueuePosition);
        }
    }

    /**
     * Builds a fresh map, so nothing recorded for pending events gets into it, and sends it at
     * once. The add position is derived from the enum, so playQueuePosition must not be null.
     */
    private void tagEventAddToPlayQueue(String artistId, String artistName, String albumId, String albumName,
                                        String trackId, String trackName, String playlistId, String playlistName,
                                        String contentType, PlayQueuePosition playQueuePosition) {
        Map<String, String> eventAttributes = new HashMap<>();
        eventAttributes.put(ATTRIBUTE_NAME_CURRENT_SCREEN, mCurrentScreen);
        eventAttributes.put(ATTRIBUTE_NAME_CURRENT_SECTION, mCurrentSection);
        eventAttributes.put(ATTRIBUTE_NAME_ADD_POSITION, getAddPositionFromPlayQueuePosition(playQueuePosition));
        eventAttributes.put(ATTRIBUTE_NAME_CONTENT_TYPE, contentType);
        eventAttributes.put(ATTRIBUTE_NAME_ARTIST_ID, artistId);
        eventAttributes.put(ATTRIBUTE_NAME_ARTIST_NAME, artistName);
        eventAttributes.put(ATTRIBUTE_NAME_ALBUM_ID, albumId);
        eventAttributes.put(ATTRIBUTE_NAME_ALBUM_NAME, albumName);
        eventAttributes.put(ATTRIBUTE_NAME_TRACK_ID, trackId);
        eventAttributes.put(ATTRIBUTE_NAME_TRACK_NAME, trackName);
        eventAttributes.put(ATTRIBUTE_NAME_PLAYLIST_ID, playlistId);
        eventAttributes.put(ATTRIBUTE_NAME_PLAYLIST_NAME, playlistName);

        processEvent(EVENT_NAME_ADD_TO_PLAY_QUEUE, eventAttributes);
    }

    /**
     * NEXT maps to Next and LAST to Last; any other constant gives N/A. A switch on a null enum
     * throws NullPointerException, so callers must pass a value.
     */
    private String getAddPositionFromPlayQueuePosition(PlayQueuePosition playQueuePosition) {
        String addPosition = ATTRIBUTE_VALUE_NA;
        switch (playQueuePosition) {
            case NEXT:
                addPosition = ATTRIBUTE_VALUE_NEXT;
                break;
            case LAST:
                addPosition = ATTRIBUTE_VALUE_LAST;
                break;
        }
        return addPosition;
    }

    /**
     * Same routing as the public sendEventSkip. Only queue tracks with metadata are tagged, and a
     * playlist context waits for the playlist lookup. Unlike Skip, this event needs no pending
     * attributes, because the private overload builds its own map.
     */
    public void tagEventAudioPlayed(Track track, final StreamUrl streamUrl, final double millisecondsPlayed) {
        if (track instanceof PlayQueueTrack) {
            final PlayQueueTrack playQueueTrack = (PlayQueueTrack) track;
            final PlayQueueTrackMetadata playQueueTrackMetadata = playQueueTrack.getPlayQueueTrackMetadata();

            if (playQueueTrackMetadata != null) {
                if (playQueueTrackMetadata.getPlayContext() == PlayContext.PLAYLIST) {
                    // The event is tagged after this method returns, on the main thread, once the
                    // lookup emits the playlist. Stream URL and played time are captured now
                    // through the final parameters.
                    PlaylistFactory.getInstance().getPlaylistObservable(playQueueTrackMetadata.getPlayContextId())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new BaseObserver<Playlist>() {
                                @Override
                                public void onNext(Playlist playlist) {
                                    tagEventAudioPlayed(playQueueTrack, streamUrl, millisecondsPlayed,
                                            playlist.getUuid(), playlist.getPlaylistName());
                                }
                            });
                } else {
                    tagEventAudioPlayed(playQueueTrack, streamUrl, millisecondsPlayed, ATTRIBUTE_VALUE_NA,
                            ATTRIBUTE_VALUE_NA);
                }
            }
        }
    }

    /**
     * Screen and section come from the track's own play metadata, which holds where playback was
     * started, rather than from the current fields. The metadata was null-checked by the caller.
     */
    private void tagEventAudioPlayed(PlayQueueTrack playQueueTrack, StreamUrl streamUrl, double millisecondsPlayed,
                                     String playlistId, String playlistName) {
        PlayQueueTrackMetadata playQueueTrackMetadata = playQueueTrack.getPlayQueueTrackMetadata();

        Map<String, String> eventAttributes = new HashMap<>();
        eventAttributes.put(ATTRIBUTE_NAME_CURRENT_SCREEN, playQueueTrackMetadata.getCurrentScreen());
        eventAttributes.put(ATTRIBUTE_NAME_CURRENT_SECTION, playQueueTrackMetadata.getCurrentSection());
        eventAttributes.put(ATTRIBUTE_NAME_ARTIST_ID, String.valueOf(playQueueTrack.getArtistId()));
        eventAttributes.put(ATTRIBUTE_NAME_ARTIST_NAME, playQueueTrack.getArtist());
        eventAttributes.put(ATTRIBUTE_NAME_ALBUM_ID, String.valueOf(playQueueTrack.getAlbumId()));
        eventAttributes.put(ATTRIBUTE_NAME_ALBUM_NAME, playQueueTrack.getAlbum());
        eventAttributes.put(ATTRIBUTE_NAME_TRACK_ID, String.valueOf(playQueueTrack.getTrackId()));
        eventAttributes.put(ATTRIBUTE_NAME_TRACK_NAME, playQueueTrack.getTitle());
        eventAttributes.put(ATTRIBUTE_NAME_PLAYLIST_ID, playlistId);
        eventAttributes.put(ATTRIBUTE_NAME_PLAYLIST_NAME, playlistName);
        // A null stream URL gives a null sound quality, which getQualityFromSoundQuality turns
        // into N/A.
        eventAttributes.put(ATTRIBUTE_NAME_QUALITY, getQualityFromSoundQuality(
                streamUrl != null ? streamUrl.getSoundQuality() : null));
        // The division is done in double, so 30000 ms gives 30.0 and reports Yes, while 29999 ms
        // gives 29.999 and reports No.
        eventAttributes.put(ATTRIBUTE_NAME_MORE_THAN_30_SECS, millisecondsPlayed / 1000 >= 30 ? ATTRIBUTE_VALUE_YES : ATTRIBUTE_VALUE_NO);
        // Offline state is read from the user session at send time. On the playlist path, that is
        // when the playlist arrives.
        eventAttributes.put(ATTRIBUTE_NAME_OFFLINE_MODE, UserSession.getInstance().isOffline() ? ATTRIBUTE_VALUE_OFFLINE : ATTRIBUTE_VALUE_ONLINE);

        // Storage stays N/A when the stream URL is null or its source is none of cache, offline or
        // online. The three sources map to Cache, Local and Server.
        String storage = ATTRIBUTE_VALUE_NA;
        if (streamUrl != null) {
            if (streamUrl.getStreamSource() == StreamSource.CACHE) {
                storage = ATTRIBUTE_VALUE_CACHE;
            } else if (streamUrl.getStreamSource() == StreamSource.OFFLINE) {
                storage = ATTRIBUTE_VALUE_LOCAL;
            } else if (streamUrl.getStreamSource() == StreamSource.ONLINE) {
                storage = ATTRIBUTE_VALUE_SERVER;
            }
        }
        eventAttributes.put(ATTRIBUTE_NAME_STORAGE, storage);

        processEvent(EVENT_NAME_AUDIO_PLAYED, eventAttributes);
    }

    /**
     * LOW reports Normal, HIGH reports High, and both lossless levels report HiFi. Null or any
     * other value gives N/A. The settings event uses this too, so both report the same labels.
     */
    private String getQualityFromSoundQuality(SoundQuality soundQuality) {
        String quality = ATTRIBUTE_VALUE_NA;
        if (soundQuality != null) {
            switch (soundQuality) {
                case LOW:
                    quality = ATTRIBUTE_VALUE_NORMAL;
                    break;
                case HIGH:
                    quality = ATTRIBUTE_VALUE_HIGH;
                    break;
                case LOSSLESS:
                case LOSSLESS_HD:
                    quality = ATTRIBUTE_VALUE_HIFI;
                    break;
            }
        }
        return quality;
    }

    /**
     * A failed recognition still records microphone availability; both track fields are N/A.
     */
    public void tagEventAudioSearchError() {
        tagEventAudioSearch(ATTRIBUTE_VALUE_ERROR, ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_NA);
    }

    /**
     * A null track is ignored. A found track reports its id as decimal text and its title.
     */
    public void tagEventAudioSearchFound(Track track) {
        if (track != null) {
            tagEventAudioSearch(ATTRIBUTE_VALUE_FOUND, String.valueOf(track.getTrackId()),
                    track.getTitle());
        }
    }

    /**
     * A null response is ignored. The title comes from the recognition response, and the track id
     * is reported as N/A.
     */
    public void tagEventAudioSearchFoundButNotInCatalogue(GNSearchResponse response) {
        if (response != null) {
            String trackName = response.getTrackTitle();
            tagEventAudioSearch(ATTRIBUTE_VALUE_FOUND_BUT_NOT_IN_CATALOGUE, ATTRIBUTE_VALUE_NA, trackName);
        }
    }

    public void tagEventAudioSearchNotFound() {
        tagEventAudioSearch(ATTRIBUTE_VALUE_NOT_FOUND, ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_NA);
    }

    /**
     * Microphone Access shows whether the device declares the microphone feature through the
     * package manager. It does not show whether the app holds the recording permission.
     */
    private void tagEventAudioSearch(String result, String trackId, String trackName) {
        PackageManager packageManager = App.getInstance().getPackageManager();
        boolean microphoneAccess = packageManager.hasSystemFeature(PackageManager.FEATURE_MICROPHONE);

        Map<String, String> eventAttributes = new HashMap<>();
        eventAttributes.put(ATTRIBUTE_NAME_MICROPHONE_ACCESS,
                microphoneAccess ? ATTRIBUTE_VALUE_YES : ATTRIBUTE_VALUE_NO);
        eventAttributes.put(ATTRIBUTE_NAME_RESULT, result);
        eventAttributes.put(ATTRIBUTE_NAME_TRACK_ID, trackId);
        eventAttributes.put(ATTRIBUTE_NAME_TRACK_NAME, trackName);

        processEvent(EVENT_NAME_AUDIO_SEARCH, eventAttributes);
    }

    /**
     * For menu actions with no specific item, both content id and content name become N/A.
     */
    public void tagEventContextMenuSummary(String action, String contentType) {
        tagEventContextMenuSummary(action, ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_NA, contentType);
    }

    /**
     * The int id is sent as its decimal text, for example 42 becomes "42".
     */
    public void tagEventContextMenuSummary(String action, int contentId, String contentName, String contentType) {
        tagEventContextMenuSummary(action, String.valueOf(contentId), contentName, contentType);
    }

    /**
     * Combines the action and content fields with the current screen and section, and sends them
     * at once.
     */
    public void tagEventContextMenuSummary(String action, String contentId, String contentName, String contentType) {
        Map<String, String> eventAttributes = new HashMap<>();
        eventAttributes.put(ATTRIBUTE_NAME_CURRENT_SCREEN, mCurrentScreen);
        eventAttributes.put(ATTRIBUTE_NAME_CURRENT_SECTION, mCurrentSection);
        eventAttributes.put(ATTRIBUTE_NAME_ACTION, action);
        eventAttributes.put(ATTRIBUTE_NAME_CONTENT_ID, contentId);
        eventAttributes.put(ATTRIBUTE_NAME_CONTENT_NAME, contentName);
        eventAttributes.put(ATTRIBUTE_NAME_CONTENT_TYPE, contentType);

        processEvent(EVENT_NAME_CONTEXT_MENU_SUMMARY, eventAttributes);
    }

    /**
     * Uses the clicked label both as the value of Clicked and as a second key whose value is the
     * position. For example, clicked Banner with position 2 gives {Clicked: Banner, Banner: 2}.
     */
    public void tagEventConversionToTidal(String clicked, int position) {
        Map<String, String> eventAttributes = new HashMap<>();
        eventAttributes.put(ATTRIBUTE_VALUE_CLICKED, clicked);
        eventAttributes.put(clicked, String.valueOf(position));

        processEvent(EVENT_NAME_CONVERSION_TO_TIDAL, eventAttributes);
    }

    /**
     * The artist must not be null, because its getters are called directly. Only the artist fields
     * carry data; all the rest are N/A.
     */
    public void tagEventFavoriteContentArtist(Artist artist, String action) {
        tagEventFavoriteContent(String.valueOf(artist.getArtistId()), artist.getArtistName(),
                ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_NA,
                ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_NA,
                ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_NA,
                action, ATTRIBUTE_VALUE_ARTIST);
    }

    /**
     * The album must not be null. Artist and album fields come from it, and track and playlist
     * fields are N/A.
     */
    public void tagEventFavoriteContentAlbum(Album album, String action) {
        tagEventFavoriteContent(String.valueOf(album.getArtistId()), album.getArtist(),
                String.valueOf(album.getAlbumId()), album.getTitle(),
                ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_NA,
                ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_NA,
                action, ATTRIBUTE_VALUE_ALBUM);
    }

    /**
     * The track must not be null. It fills artist, album and track fields, and the playlist fields
     * are N/A.
     */
    public void tagEventFavoriteContentTrack(Track track, String action) {
        tagEventFavoriteContent(String.valueOf(track.getArtistId()), track.getArtist(),
                String.valueOf(track.getAlbumId()), track.getAlbum(),
                String.valueOf(track.getTrackId()), track.getTitle(),
                ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_NA,
                action, ATTRIBUTE_VALUE_TRACK);
    }

    /**
     * The playlist must not be null. Its uuid and name fill the playlist fields, and everything
     * else is N/A.
     */
    public void tagEventFavoriteContentPlaylist(Playlist playlist, String action) {
        tagEventFavoriteContent(ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_NA,
                ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_NA,
                ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_NA,
                playlist.getUuid(), playlist.getPlaylistName(),
                action, ATTRIBUTE_VALUE_PLAYLIST);
    }

    /**
     * Shared builder for the four favorite variants, so every favorite event has the same ten
     * content keys plus screen and section.
     */
    private void tagEventFavoriteContent(String artistId, String artistName,
                                         String albumId, String albumName,
                                         String trackId, String trackName,
                                         String playlistId, String playlistName,
                                         String action, String contentType) {
        Map<String, String> eventAttributes = new HashMap<>();
        eventAttributes.put(ATTRIBUTE_NAME_CURRENT_SCREEN, mCurrentScreen);
        eventAttributes.put(ATTRIBUTE_NAME_CURRENT_SECTION, mCurrentSection);
        eventAttributes.put(ATTRIBUTE_NAME_ARTIST_ID, artistId);
        eventAttributes.put(ATTRIBUTE_NAME_ARTIST_NAME, artistName);
        eventAttributes.put(ATTRIBUTE_NAME_ALBUM_ID, albumId);
        eventAttributes.put(ATTRIBUTE_NAME_ALBUM_NAME, albumName);
        eventAttributes.put(ATTRIBUTE_NAME_TRACK_ID, trackId);
        eventAttributes.put(ATTRIBUTE_NAME_TRACK_NAME, trackName);
        eventAttributes.put(ATTRIBUTE_NAME_PLAYLIST_ID, playlistId);
        eventAttributes.put(ATTRIBUTE_NAME_PLAYLIST_NAME, playlistName);
        eventAttributes.put(ATTRIBUTE_NAME_ACTION, action);
        eventAttributes.put(ATTRIBUTE_NAME_CONTENT_TYPE, contentType);

        processEvent(EVENT_NAME_FAVORITE_CONTENT, eventAttributes);
    }

    /**
     * The genre id comes from the item's path rather than from a numeric id. The item must not be
     * null.
     */
    public void tagEventGenresSummary(EditorialItem editorialItem) {
        Map<String, String> eventAttributes = new HashMap<>();
        eventAttributes.put(ATTRIBUTE_NAME_GENRE_ID, editorialItem.getPath());
        eventAttributes.put(ATTRIBUTE_NAME_GENRE_NAME, editorialItem.getName());

        processEvent(EVENT_NAME_GENRES_SUMMARY, eventAttributes);
    }

    /**
     * Unlike most events here, this carries the current screen but not the current section.
     */
    public void tagEventLeftMenu(String action) {
        Map<String, String> eventAttributes = new HashMap<>();
        eventAttributes.put(ATTRIBUTE_NAME_CURRENT_SCREEN, mCurrentScreen);
        eventAttributes.put(ATTRIBUTE_NAME_ACTION, action);

        processEvent(EVENT_NAME_LEFT_MENU, eventAttributes);
    }

    /**
     * As with genres, the mood id comes from the item's path, and the item must not be null.
     */
    public void tagEventMoodsSummary(EditorialItem editorialItem) {
        Map<String, String> eventAttributes = new HashMap<>();
        eventAttributes.put(ATTRIBUTE_NAME_MOOD_ID, editorialItem.getPath());
        eventAttributes.put(ATTRIBUTE_NAME_MOOD_NAME, editorialItem.getName());

        processEvent(EVENT_NAME_MOODS_SUMMARY, eventAttributes);
    }

    /**
     * Carries only the current screen and section, with no content fields.
     */
    public void tagEventMoreButton() {
        Map<String, String> eventAttributes = new HashMap<>();
        eventAttributes.put(ATTRIBUTE_NAME_CURRENT_SCREEN, mCurrentScreen);
        eventAttributes.put(ATTRIBUTE_NAME_CURRENT_SECTION, mCurrentSection);

        processEvent(EVENT_NAME_MORE_BUTTON, eventAttributes);
    }

    /**
     * The album must not be null. Playlist fields are N/A and the content type is Album.
     */
    public void tagEventOfflineContentAlbum(Album album, String action) {
        tagEventOfflineContent(String.valueOf(album.getArtistId()), album.getArtist(),
                String.valueOf(album.getAlbumId()), album.getTitle(),
                ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_NA,
                action, ATTRIBUTE_VALUE_ALBUM);
    }

    /**
     * The playlist must not be null. Artist and album fields are N/A and the content type is
     * Playlist.
     */
    public void tagEventOfflineContentPlaylist(Playlist playlist, String action) {
        tagEventOfflineContent(ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_NA,
                ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_NA,
                playlist.getUuid(), playlist.getPlaylistName(),
                action, ATTRIBUTE_VALUE_PLAYLIST);
    }

    /**
     * Unlike the favorite and share builders, this has no track fields. Offline content is
     * recorded only for albums and playlists.
     */
    private void tagEventOfflineContent(String artistId, String artistName,
                                        String albumId, String albumName,
                                        String playlistId, String playlistName,
                                        String action, String contentType) {
        Map<String, String> eventAttributes = new HashMap<>();
        eventAttributes.put(ATTRIBUTE_NAME_CURRENT_SCREEN, mCurrentScreen);
        eventAttributes.put(ATTRIBUTE_NAME_CURRENT_SECTION, mCurrentSection);
        eventAttributes.put(ATTRIBUTE_NAME_ARTIST_ID, artistId);
        eventAttributes.put(ATTRIBUTE_NAME_ARTIST_NAME, artistName);
        eventAttributes.put(ATTRIBUTE_NAME_ALBUM_ID, albumId);
        eventAttributes.put(ATTRIBUTE_NAME_ALBUM_NAME, albumName);
        eventAttributes.put(ATTRIBUTE_NAME_PLAYLIST_ID, playlistId);
        eventAttributes.put(ATTRIBUTE_NAME_PLAYLIST_NAME, playlistName);
        eventAttributes.put(ATTRIBUTE_NAME_ACTION, action);
        eventAttributes.put(ATTRIBUTE_NAME_CONTENT_TYPE, contentType);

        processEvent(EVENT_NAME_OFFLINE_CONTENT, eventAttributes);
    }

    /**
     * Booleans become Yes or No and counts become decimal text. For example, (true, 3, 0, false)
     * sends Delete Play Queue Yes, Deleted Tracks 3, Moved Tracks 0, Skip Track No.
     */
    public void tagEventPlayQueueSummary(boolean deletePlayQueue, int deletedTracks, int movedTracks, boolean skipTrack) {
        Map<String, String> eventAttributes = new HashMap<>();
        eventAttributes.put(ATTRIBUTE_NAME_CURRENT_SCREEN, mCurrentScreen);
        eventAttributes.put(ATTRIBUTE_NAME_DELETE_PLAY_QUEUE, deletePlayQueue ? ATTRIBUTE_VALUE_YES : ATTRIBUTE_VALUE_NO);
        eventAttributes.put(ATTRIBUTE_NAME_DELETED_TRACKS, String.valueOf(deletedTracks));
        eventAttributes.put(ATTRIBUTE_NAME_MOVED_TRACKS, String.valueOf(movedTracks));
        eventAttributes.put(ATTRIBUTE_NAME_SKIP_TRACK, skipTrack ? ATTRIBUTE_VALUE_YES : ATTRIBUTE_VALUE_NO);

        processEvent(EVENT_NAME_PLAY_QUEUE_SUMMARY, eventAttributes);
    }

    /**
     * The artist must not be null. Its id and name become the radio source id and name, with
     * source type Artist.
     */
    public void tagEventRadioArtist(Artist artist) {
        tagEventRadio(ATTRIBUTE_VALUE_ARTIST, artist.getArtistId(), artist.getArtistName());
    }

    /**
     * The track must not be null. Its id and title become the radio source id and name, with
     * source type Track.
     */
    public void tagEventRadioTrack(Track track) {
        tagEventRadio(ATTRIBUTE_VALUE_TRACK, track.getTrackId(), track.getTitle());
    }

    /**
     * The int source id is sent as decimal text, together with the current screen and section.
     */
    private void tagEventRadio(String radioSource, int sourceId, String sourceName) {
        Map<String, String> eventAttributes = new HashMap<>();
        eventAttributes.put(ATTRIBUTE_NAME_CURRENT_SCREEN, mCurrentScreen);
        eventAttributes.put(ATTRIBUTE_NAME_CURRENT_SECTION, mCurrentSection);
        eventAttributes.put(ATTRIBUTE_NAME_RADIO_SOURCE, radioSource);
        eventAttributes.put(ATTRIBUTE_NAME_SOURCE_ID, String.valueOf(sourceId));
        eventAttributes.put(ATTRIBUTE_NAME_SOURCE_NAME, sourceName);

        processEvent(EVENT_NAME_RADIO, eventAttributes);
    }

    /**
     * The repeat mode is turned into a label by getStateFromRepeatMode, so a null mode is reported
     * as Off.
     */
    public void tagEventRepeat(RepeatMode repeatMode) {
        Map<String, String> eventAttributes = new HashMap<>();
        eventAttributes.put(ATTRIBUTE_NAME_CURRENT_SCREEN, mCurrentScreen);
        eventAttributes.put(ATTRIBUTE_NAME_CURRENT_SECTION, mCurrentSection);
        eventAttributes.put(ATTRIBUTE_NAME_STATE, getStateFromRepeatMode(repeatMode));

        processEvent(EVENT_NAME_REPEAT, eventAttributes);
    }

    /**
     * ALL maps to Play Queue, SINGLE to Track, and anything else, null included, to Off. The
     * comparison uses ==, so null needs no separate check.
     */
    private String getStateFromRepeatMode(RepeatMode repeatMode) {
        String state = ATTRIBUTE_VALUE_OFF;
        if (repeatMode == RepeatMode.ALL) {
            state = ATTRIBUTE_VALUE_PLAY_QUEUE;
        } else if (repeatMode == RepeatMode.SINGLE) {
            state = ATTRIBUTE_VALUE_TRACK;
        }
        return state;
    }

    /**
     * The search term and click are sent exactly as given, without screen or section.
     */
    public void tagEventSearchEntered(String searchTerm, String click) {
        Map<String, String> eventAttributes = new HashMap<>();
        eventAttributes.put(ATTRIBUTE_NAME_SEARCH_TERM, searchTerm);
        eventAttributes.put(ATTRIBUTE_NAME_CLICK, click);

        processEvent(EVENT_NAME_SEARCH_ENTERED, eventAttributes);
    }

    /**
     * The int result id is sent as its decimal text.
     */
    public void tagEventSearchResultsPage(int resultId, String resultName,
                                          String resultType, String searchTerm) {
        tagEventSearchResultsPage(String.valueOf(resultId), resultName, resultType, searchTerm);
    }

    /**
     * Sends the chosen result together with the term that produced it.
     */
    public void tagEventSearchResultsPage(String resultId, String resultName,
                                          String resultType, String searchTerm) {
        Map<String, String> eventAttributes = new HashMap<>();
        eventAttributes.put(ATTRIBUTE_NAME_RESULT_ID, resultId);
        eventAttributes.put(ATTRIBUTE_NAME_RESULT_NAME, resultName);
        eventAttributes.put(ATTRIBUTE_NAME_RESULT_TYPE, resultType);
        eventAttributes.put(ATTRIBUTE_NAME_SEARCH_TERM, searchTerm);

        processEvent(EVENT_NAME_SEARCH_RESULTS_PAGE, eventAttributes);
    }

    /**
     * Carries only the screen that was current when search began.
     */
    public void tagEventSearchStart() {
        Map<String, String> eventAttributes = new HashMap<>();
        eventAttributes.put(ATTRIBUTE_NAME_CURRENT_SCREEN, mCurrentScreen);

        processEvent(EVENT_NAME_SEARCH_START, eventAttributes);
    }

    /**
     * Records a setting that has no state, such as a button, with the value Clicked.
     */
    public void tagEventSettingsClicked(String change) {
        tagEventSettings(change, ATTRIBUTE_VALUE_CLICKED);
    }

    /**
     * The boolean becomes On or Off.
     */
    public void tagEventSettings(String change, boolean state) {
        tagEventSettings(change, state ? ATTRIBUTE_VALUE_ON : ATTRIBUTE_VALUE_OFF);
    }

    /**
     * The int is sent as its decimal text.
     */
    public void tagEventSettings(String change, int attributeValue) {
        tagEventSettings(change, String.valueOf(attributeValue));
    }

    /**
     * Uses the same labels as the repeat event, so the settings page and the player report repeat
     * modes alike.
     */
    public void tagEventSettings(String change, RepeatMode repeatMode) {
        tagEventSettings(change, getStateFromRepeatMode(repeatMode));
    }

    /**
     * Uses the same quality labels as Audio Played, so Normal, High and HiFi mean the same in
     * both.
     */
    public void tagEventSettings(String change, SoundQuality soundQuality) {
        tagEventSettings(change, getQualityFromSoundQuality(soundQuality));
    }

    /**
     * The change name is both the value of Change and its own key. For example,
     * tagEventSettings(Shuffle, true) sends {Change: Shuffle, Shuffle: On}. A change named Change
     * would leave one entry holding the state.
     */
    public void tagEventSettings(String change, String attributeValue) {
        Map<String, String> eventAttributes = new HashMap<>();
        eventAttributes.put(ATTRIBUTE_NAME_CHANGE, change);
        eventAttributes.put(change, attributeValue);

        processEvent(EVENT_NAME_SETTINGS_PAGE, eventAttributes);
    }

    /**
     * Only the artist fields carry data, and the int id becomes decimal text.
     */
    public void tagEventShareContentArtist(int artistId, String artistName, String shareMethod) {
        tagEventShareContent(String.valueOf(artistId), artistName, ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_NA,
                ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_NA,
                ATTRIBUTE_VALUE_ARTIST, shareMethod);
    }

    /**
     * Artist and album ids become decimal text; track and playlist fields are N/A.
     */
    public void tagEventShareContentAlbum(int artistId, String artistName, int albumId, String albumName,
                                          String shareMethod) {
        tagEventShareContent(String.valueOf(artistId), artistName, String.valueOf(albumId), albumName,
                ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_NA,
                ATTRIBUTE_VALUE_ALBUM, shareMethod);
    }

    /**
     * Fills artist, album and track fields, with the playlist fields N/A.
     */
    public void tagEventShareContentTrack(int artistId, String artistName, int albumId, String albumName,
                                          int trackId, String trackName, String shareMethod) {
        tagEventShareContent(String.valueOf(artistId), artistName, String.valueOf(albumId), albumName,
                String.valueOf(trackId), trackName, ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_NA,
                ATTRIBUTE_VALUE_TRACK, shareMethod);
    }

    /**
     * The playlist id is already a string and is passed through; every other content field is N/A.
     */
    public void tagEventShareContentPlaylist(String playlistId, String playlistName, String shareMethod) {
        tagEventShareContent(ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_NA,
                ATTRIBUTE_VALUE_NA, ATTRIBUTE_VALUE_NA, playlistId, playlistName,
                ATTRIBUTE_VALUE_PLAYLIST, shareMethod);
    }

    /**
     * Shared builder that gives every share event the same ten content keys plus screen, section
     * and share method.
     */
    private void tagEventShareContent(String artistId, String artistName, String albumId,
                                      String albumName, String trackId, String trackName,
                                      String playlistId, String playlistName, String contentType,
                                      String shareMethod) {
        Map<String, String> eventAttributes = new HashMap<>();
        eventAttributes.put(ATTRIBUTE_NAME_CURRENT_SCREEN, mCurrentScreen);
        eventAttributes.put(ATTRIBUTE_NAME_CURRENT_SECTION, mCurrentSection);
        eventAttributes.put(ATTRIBUTE_NAME_ARTIST_ID, artistId);
        eventAttributes.put(ATTRIBUTE_NAME_ARTIST_NAME, artistName);
        eventAttributes.put(ATTRIBUTE_NAME_ALBUM_ID, albumId);
        eventAttributes.put(ATTRIBUTE_NAME_ALBUM_NAME, albumName);
        eventAttributes.put(ATTRIBUTE_NAME_TRACK_ID, trackId);
        eventAttributes.put(ATTRIBUTE_NAME_TRACK_NAME, trackName);
        eventAttributes.put(ATTRIBUTE_NAME_PLAYLIST_ID, playlistId);
        eventAttributes.put(ATTRIBUTE_NAME_PLAYLIST_NAME, playlistName);
        eventAttributes.put(ATTRIBUTE_NAME_CONTENT_TYPE, contentType);
        eventAttributes.put(ATTRIBUTE_NAME_SHARE_METHOD, shareMethod);

        processEvent(EVENT_NAME_SHARE_CONTENT, eventAttributes);
    }

    /**
     * The boolean is reported as On or Off under State, with the current screen and section.
     */
    public void tagEventShuffle(boolean state) {
        Map<String, String> eventAttributes = new HashMap<>();
        eventAttributes.put(ATTRIBUTE_NAME_CURRENT_SCREEN, mCurrentScreen);
        eventAttributes.put(ATTRIBUTE_NAME_CURRENT_SECTION, mCurrentSection);
        eventAttributes.put(ATTRIBUTE_NAME_STATE, state ? ATTRIBUTE_VALUE_ON : ATTRIBUTE_VALUE_OFF);

        processEvent(EVENT_NAME_SHUFFLE, eventAttributes);
    }

    // Sends the collected attributes of a pending event and discards them afterwards.
    private void processEvent(String eventName) {
        // A name with no pending map does nothing. The remove follows the send, so the next round
        // for this event starts from an empty map.
        if (mEvents.containsKey(eventName)) {
            processEvent(eventName, mEvents.get(eventName));
            removeEvent(eventName);
        }
    }

    /**
     * Every event leaves through here. The attribute map goes to the SDK as built, including null
     * values such as a screen that was never set.
     */
    private void processEvent(String eventName, Map<String, String> attributes) {
        Localytics.tagEvent(eventName, attributes);
    }

    /**
     * Public so callers can drop a pending event they started but will not send. If nothing is
     * pending under that name, it does nothing.
     */
    public void removeEvent(String eventName) {
        mEvents.remove(eventName);
    }
}
