/*
 * Static helpers shared across the app for formatting dates and durations, reading sound-quality
 * preferences, deriving device-bound identifiers and keys, and deciding offline and streaming
 * privileges for albums and tracks. Many methods read process-wide state: the stored preferences,
 * the current user session, the network type, the storage locations and the audio player. The
 * device id from getUniqueId is cached in preferences on first use, and both getCryptoKey and
 * getPassphrase are derived from it. Two builders turn HTML or tagged text into spannable text
 * whose clickable spans navigate within the app.
 */
package com.sellenia.wamp.misc;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;

import com.sellenia.wamp.App;
import com.sellenia.wamp.R;
import com.sellenia.wamp.comparator.AutoCompleteTypeComparator;
import com.sellenia.wamp.core.Config;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.enums.OfflinePrivilege;
import com.sellenia.wamp.enums.SoundQuality;
import com.sellenia.wamp.enums.StorageLocation;
import com.sellenia.wamp.enums.StreamSource;
import com.sellenia.wamp.enums.StreamingPrivilege;
import com.sellenia.wamp.enums.TrackStatus;
import com.sellenia.wamp.factory.MusicFactory;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.factory.StorageFactory;
import com.sellenia.wamp.factory.TrackFactory;
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.model.Autocomplete;
import com.sellenia.wamp.model.SearchSuggestion;
import com.sellenia.wamp.model.StreamUrl;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.model.UserSubscription;
import com.sellenia.wamp.player.MusicService;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.service.SearchService;
import com.sellenia.wamp.util.NetworkUtils;
import com.sellenia.wamp.util.SecurePreferences;
import com.sellenia.wamp.util.UserSubscriptionUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds static utility/helper methods.
 */
public class Utils {

    public static final String DEVICE_UNIQUE_ID_KEY = "device_unique_id";
    public static final String ISO_8601_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    public static final String ISO_8601_SIMPLE_DATE_FORMAT = "yyyy-MM-dd";

    /**
     * The 1$ index makes every conversion reuse the single millisecond argument, giving the
     * abbreviated month name in the default locale, a two-digit day and a four-digit year.
     */
    public static String formatDateToShortDate(long dateInMillis) {
        return String.format("%1$tb %1$td, %1$tY", dateInMillis);
    }

    public static String formatDateToYear(long dateInMillis) {
        return String.format("%1$tY", dateInMillis);
    }

    /**
     * @param durationInSeconds The duration to format in seconds.
     * @return The formatted duration. Example: '02:03' for 123 seconds.
     */
    public static String formatDuration(int durationInSeconds) {
        // Hours take whole 3600-second blocks and minutes take what remains, so 3723 seconds gives
        // hour 1, minutes 2, seconds 3 and the text "1:02:03"; without an hour the hour field is
        // left out.
        int hour = durationInSeconds / 3600;
        int minutes = (durationInSeconds - (hour * 3600)) / 60;
        int seconds = durationInSeconds % 60;

        return hour == 0 ? String.format("%02d:%02d", minutes, seconds)
                : String.format("%d:%02d:%02d", hour, minutes, seconds);
    }

    public static SoundQuality getSoundQualityForOffline() {
        // The preference stores an ordinal index into SoundQuality.values(), so reordering that
        // enum changes what saved settings mean, and a stored value outside the enum's range
        // throws ArrayIndexOutOfBoundsException.
        return SoundQuality.values()[SecurePreferences.getInstance()
                .getInt("offline_quality", Config.DEFAULT_OFFLINE_SOUND_QUALITY.ordinal())];
    }

    public static SoundQuality getSoundQualityForStreaming() {
        // The choice follows the network type at the moment of the call, so the result can change
        // between calls as the connection changes.
        return NetworkUtils.isWifi() ? getSoundQualityForStreamingWifi() : getSoundQualityForStreamingMobile();
    }

    public static SoundQuality getSoundQualityForStreamingWifi() {
        return SoundQuality.values()[SecurePreferences.getInstance()
                .getInt("streaming_quality", Config.DEFAULT_STREAMING_SOUND_QUALITY.ordinal())];
    }

    public static SoundQuality getSoundQualityForStreamingMobile() {
        return SoundQuality.values()[SecurePreferences.getInstance()
                .getInt("streaming_quality_mobile", Config.DEFAULT_STREAMING_SOUND_QUALITY.ordinal())];
    }

    /**
     * These build public web links from numeric ids; the playlist variant takes a String because
     * getSpannableString passes the id as text.
     */
    public static String getAlbumUrl(int albumId) {
        return "http://wimpmusic.com/album/" + albumId;
    }

    public static String getArtistUrl(int artistId) {
        return "http://wimpmusic.com/artist/" + artistId;
    }

    public static String getPlaylistUrl(String playlistId) {
        return "http://wimpmusic.com/playlist/" + playlistId;
    }

    public static String getTrackUrl(int trackId) {
        return "http://wimpmusic.com/track/" + trackId;
    }

    /**
     * The key is the SHA-1 hex text of the MD5 hex of the decimal track id joined with the device
     * id, encoded in the platform default charset, so it is bound to both the track and this
     * device.
     */
    public static byte[] getCryptoKey(int trackId) {
        String cryptoKeyString = md5(trackId).concat(getUniqueId());
        String key = sha1(cryptoKeyString);
        return key.getBytes();
    }

    /**
     * The passphrase depends only on the device id, so it stays the same for as long as the stored
     * id in preferences is kept.
     */
    public static String getPassphrase() {
        return sha1(getUniqueId());
    }

    public static String getDeviceName() {
        String deviceName = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        // Both names are compared with the empty string and nothing else; when the model is empty,
        // only the capitalised manufacturer is returned, and when both are empty a localized
        // generic name is used.
        if (deviceName.equals("")) {
            if (manufacturer.equals("")) {
                deviceName = App.getInstance().getString(R.string.android_device);
            } else {
                deviceName = manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1); // Capitalize
            }
        } else if (!manufacturer.equals("") && !deviceName.startsWith(manufacturer)) {
            deviceName = manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1) + " " + deviceName;
        }
        return deviceName;
    }

    public static String getUniqueId() {
        // A cached value wins; on first use the telephony device id is tried first, then the
        // secure ANDROID_ID setting.
        String uniqueId = SecurePreferences.getInstance().getString(DEVICE_UNIQUE_ID_KEY, null);
        if (uniqueId == null) {
            uniqueId = ((TelephonyManager) App.getInstance().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            if (uniqueId == null) {
                uniqueId = Settings.Secure.getString(App.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
            }
            // The id is saved so later calls, and the keys derived from it, stay stable even if
            // the telephony value becomes unavailable.
            SecurePreferences.getInstance().putString(DEVICE_UNIQUE_ID_KEY, uniqueId).apply();
        }
        return uniqueId;
    }

    /**
     * Uses the album's readiness flags; tracks are checked separately through
     * getStreamingPrivilege.
     */
    public static OfflinePrivilege getOfflinePrivilege(Album album) {
        return getOfflinePrivilege(album.isStreamReady(), album.isAllowStreaming());
    }

    /**
     * Passing true for both flags leaves only the storage, account and network checks.
     */
    public static OfflinePrivilege getOfflinePrivilege() {
        return getOfflinePrivilege(true, true);
    }

    /**
     * The checks run in a fixed order and the first failing one decides the result, so a missing
     * SD card is reported even when the user is also not authorized.
     */
    private static OfflinePrivilege getOfflinePrivilege(boolean isStreamReady, boolean isAllowStreaming) {
        // no sdcard found
        if (StorageFactory.getInstance().getStorageLocations().contains(StorageLocation.NOT_AVAILABLE)) {
            return OfflinePrivilege.NO_SD_CARD;
        }

        // user can't download music
        if (!UserSession.getInstance().getSession().getClient().isAuthorizedForOffline()) {
            return OfflinePrivilege.NOT_AUTHORIZED;
        }

        // user is on mobile data and downloading is allowed only on wifi
        if (!isOffliningAllowed()) {
            return OfflinePrivilege.NOT_ALLOWED_ON_3G;
        }

        // user request offline mode for an album marked as 'not ready'
        if (!isStreamReady && !isAllowStreaming) {
            // Within the readiness check, an album that is neither stream-ready nor streamable is
            // NOT_ALLOWED, while one that is streamable but not ready is NOT_READY.
            return OfflinePrivilege.NOT_ALLOWED;
        } else if (!isStreamReady) {
            return OfflinePrivilege.NOT_READY;
        }

        // user can download music
        return OfflinePrivilege.OK;
    }

    /**
     * An empty or null query gives null, whereas a failed request gives an empty list, so callers
     * must handle both.
     */
    public static List<SearchSuggestion> getSearchSuggestion(String query, int maxRows) {
        if (query == null || query.equals("")) {
            return null;
        }

        List<SearchSuggestion> searchSuggestions = new ArrayList<>();
        try {
            List<Autocomplete> items = SearchService.getAutocomplete(query, 0, maxRows).getItems();

            // sort autocompletes: artists, albums, playlists, tracks
            List<String> sortOrder = Arrays.asList("ARTIST", "ALBUM", "PLAYLIST", "TRACK");
            // The comparator ranks items by their type in the order of the sortOrder list.
            Collections.sort(items, new AutoCompleteTypeComparator(sortOrder));

            for (Autocomplete autoComplete : items) {
                searchSuggestions.add(new SearchSuggestion(autoComplete));
            }
        } catch (RestError restError) {
            restError.printStackTrace();
        }
        return searchSuggestions;
    }

    /**
     * Returns an empty builder for null or empty input instead of parsing.
     */
    public static SpannableStringBuilder getSpannableString(String inString, final FragmentActivity activity) {
        if (inString == null || inString.equals("")) {
            return new SpannableStringBuilder();
        }

        SpannableStringBuilder spannable = new SpannableStringBuilder(Html.fromHtml(inString));

        // Group 1 is the link type, group 2 the numeric id and group 3 the visible title; DOTALL
        // lets a title span line breaks, and the lazy match stops at the nearest closing tag.
        Pattern wimpLinkPattern = Pattern.compile("\\[wimpLink (track|album|artist|playlist)Id=\"(\\d+)\"\\](.*?)\\[/wimpLink\\]", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher wimpLinkMatcher = wimpLinkPattern.matcher(spannable.toString());

        // The matcher scans a snapshot string that is never edited, so its offsets refer to the
        // original length and must be shifted after each replacement.
        int oldLen = spannable.length();

        while (wimpLinkMatcher.find()) {
            final String type = wimpLinkMatcher.group(1);
            final int id = Integer.parseInt(wimpLinkMatcher.group(2));
            final String title = wimpLinkMatcher.group(3);

            // Each replacement shrinks the text by the tag length, so "[wimpLink
            // trackId=\"7\"]Song[/wimpLink]" (37 chars) becomes "Song" (4 chars) and every later
            // match moves 33 characters to the left.
            int skipped = oldLen - spannable.length();
            int start = wimpLinkMatcher.start() - skipped;
            int end = wimpLinkMatcher.end() - skipped;
            spannable.replace(start, end, title);
            // When no user is logged in, the tags are still stripped to their titles, but no click
            // handler is attached.
            if (UserSession.getInstance().isLoggedIn()) {
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        // Tracks start playing directly, albums and artists open in-app screens,
                        // and playlists open their web link in the in-app browser; a type outside
                        // these four does nothing.
                        switch (type) {
                            case "track":
                                MusicFactory.getInstance().playTrack(id);
                                break;
                            case "album":
                                NavigationFactory.getInstance().showAlbum(id, activity);
                                break;
                            case "artist":
                                NavigationFactory.getInstance().showArtist(id, activity);
                                break;
                            case "playlist":
                                NavigationFactory.getInstance().showBrowser(getPlaylistUrl(String.valueOf(id)), activity);
                                break;
                        }
                    }
                }, start, start + title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    /**
     * HTML links are rebuilt as ClickableSpans so that every URL opens in the in-app browser
     * instead of through the default URLSpan handler.
     */
    public static SpannableStringBuilder getPlaylistDescriptionSpannableString(String inString, final FragmentActivity activity) {
        SpannableStringBuilder spannable = new SpannableStringBuilder(Html.fromHtml(inString));

        Pattern linkPattern = Pattern.compile("\\<a href=\"(.*?)\"\\>(.*?)\\</a\\>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        // The anchors are matched in the raw HTML, because the rendered spannable no longer
        // contains the tags.
        Matcher linkMatcher = linkPattern.matcher(inString);

        // The URLSpans created by Html.fromHtml are removed first, so only the in-app handlers
        // below respond to clicks.
        URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
        for (URLSpan span : spans) {
            spannable.removeSpan(span);
        }

        while (linkMatcher.find()) {
            final String url = linkMatcher.group(1);
            // Rendered HTML collapses runs of spaces, so the link text is collapsed the same way
            // before it is searched for.
            final String title = linkMatcher.group(2).replaceAll("[ ]{2,}", " ");
            // indexOf finds the first occurrence only, so two links with the same text both attach
            // to the first place that text appears.
            int start = spannable.toString().indexOf(title);
            // link text not found in the rendered text (e.g. it contained markup or entities)
            if (start < 0) {
                continue;
            }
            int end = start + title.length();
            spannable.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    NavigationFactory.getInstance().showBrowser(url, activity);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannable;
    }

    public static StreamingPrivilege getStreamingPrivilege(Track track) {
        return getStreamingPrivilege(track.getTrackId(), track.isStreamReady(), track.isAllowStreaming());
    }

    /**
     * Offline mode is tested before login, so an offline session is judged only by its offline
     * expiry and the local copy, and the track's readiness flags are ignored.
     */
    private static StreamingPrivilege getStreamingPrivilege(int trackId, boolean isStreamReady, boolean isAllowStreaming) {
        // offline user
        if (UserSession.getInstance().isOffline()) {
            // user offline period expired
            if (new Date().after(UserSession.getInstance().getUserSubscription().getAllowOfflineUntil())) {
                // The offline period is compared with the current device time at each call.
                return StreamingPrivilege.OFFLINE_EXPIRED;
            }
            // offline user, track offlined - OK
            else if (TrackFactory.getInstance().isOfflineTrack(trackId)) {
                return StreamingPrivilege.OK_OFFLINE;
            }
            // offline user, track not offlined - NOT_AVAILABLE
            else {
                return StreamingPrivilege.NOT_AVAILABLE_OFFLINE;
            }
        }
        // online user
        else if (UserSession.getInstance().isLoggedIn()) {
            // offlined track is OK (and should be prioritized for playing)
            if (TrackFactory.getInstance().isOfflineTrack(trackId)) {
                // For a logged-in user, a downloaded copy takes priority over the stream-readiness
                // flags.
                return StreamingPrivilege.OK_OFFLINE;
            }

            // track is fully available
            else if (isStreamReady) {
                return StreamingPrivilege.OK_ONLINE;
            }

            // track marked as 'not ready'
            else if (isAllowStreaming) {
                return StreamingPrivilege.NOT_READY;
            }

            // track is on playlist even though it's not allowed for streaming
            else {
                return StreamingPrivilege.NOT_ALLOWED;
            }
        }

        // neither offline nor logged in
        else {
            return StreamingPrivilege.LOGGED_OUT;
        }
    }

    public static TrackStatus getTrackStatus(int trackId) {
        // 0 stands for no current track, so only a loaded track's id can match by real id.
        int currentTrackId = 0;
        if (MusicFactory.getAudioPlayer().getCurrentTrack() != null) {
            currentTrackId = MusicFactory.getAudioPlayer().getCurrentTrack().getTrackId();
        }

        // States other than playing or paused, and any other track id, give NONE.
        if (trackId == currentTrackId) {
            switch (MusicFactory.getAudioPlayer().getState()) {
                case PLAYING:
                    return TrackStatus.PLAYING;
                case INTERRUPTED_PAUSED:
                case PAUSED:
                    return TrackStatus.PAUSED;
            }
        }
        return TrackStatus.NONE;
    }

    public static boolean isOffliningAllowed() {
        // Offlining is allowed on any non-mobile network; on mobile data it needs the
        // allow_3g_offline setting, which defaults to false.
        return !NetworkUtils.isMobile() || SecurePreferences.getInstance()
                .getBoolean("allow_3g_offline", false);
    }

    /**
     * The int is hashed through its decimal string form.
     */
    public static String md5(int toHash) {
        return md5("" + toHash);
    }

    public static String md5(String toHash) {
        return hash(toHash, "MD5");
    }

    public static String sha1(String toHash) {
        return hash(toHash, "SHA-1");
    }

    /**
     * Returns an empty string if the platform does not provide the algorithm; the input is encoded
     * in the platform default charset before hashing.
     */
    private static String hash(String in, String algorithm) {
        String toReturn = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
            messageDigest.update(in.getBytes());
            byte[] digest = messageDigest.digest();
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < digest.length; i++) {
                // Masking with 0xFF turns the signed byte into its 0 to 255 value before hex
                // conversion, so a byte of -1 yields "ff" rather than a sign-extended value.
                stringBuilder.append(Integer.toHexString(0xFF & digest[i]));
            }
            toReturn = stringBuilder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return toReturn;
    }

    public static boolean shouldHighlightHifi() {

        // The current stream is read from MusicService state, so the result follows whatever is
        // playing at the time of the call.
        StreamUrl streamUrl = MusicService.getCurrentStream();

        boolean shouldHighlight = true;

        if (streamUrl == null || streamUrl.getSoundQuality() == null) {
            // no current stream or unknown quality
            shouldHighlight = false;
        } else {

            boolean isCacheSource = streamUrl.getStreamSource() == StreamSource.CACHE;

            // A cached stream whose quality ordinal is above the quality chosen for the current
            // network is one that was kept from an earlier, higher setting.
            boolean isHighQualityStreamFromCache =
                    streamUrl.getSoundQuality().ordinal() > Utils.getSoundQualityForStreaming().ordinal() && isCacheSource;

            // The HiFi highlight shows only when the current stream is lossless and is not one of
            // those higher-than-chosen cached streams.
            shouldHighlight = !(!MusicService.isCurrentStreamLossless() || isHighQualityStreamFromCache);
        }

        return shouldHighlight;
    }

    public static boolean shouldShowHiFiUpgradedDialog(UserSubscription oldUserSubscription,
                                                       UserSubscription newUserSubscription) {

        // With no new subscription there is nothing to compare, so the dialog is never shown.
        if (newUserSubscription == null) {
            return false;
        }

        // check user has subscribed to HiFi
        SoundQuality oldSubscriptionSoundQuality = UserSubscriptionUtils.getHighestSoundQuality(oldUserSubscription);
        // The old subscription's best quality is compared with the new one's HiFi flag to detect
        // an upgrade.
        boolean isHifiSupported = newUserSubscription.isHifiAvailable();

        // check user has already set HiFi as a preference
        SoundQuality streamingMobile = Utils.getSoundQualityForStreamingMobile();
        SoundQuality streamingWifi = Utils.getSoundQualityForStreamingWifi();
        SoundQuality offline = Utils.getSoundQualityForOffline();
        // These ordinal comparisons rely on SoundQuality being declared from low to high, and any
        // of the three settings at LOSSLESS or above counts as HiFi already set.
        boolean isHifiAlreadySet = streamingMobile.ordinal() >= SoundQuality.LOSSLESS.ordinal()
                || streamingWifi.ordinal() >= SoundQuality.LOSSLESS.ordinal()
                || offline.ordinal() >= SoundQuality.LOSSLESS.ordinal();

        // the old subscription's highest sound quality was below HiFi
        boolean isOldProfileEligible = oldSubscriptionSoundQuality.ordinal() < SoundQuality.LOSSLESS.ordinal();

        // show the dialog if:
        // old profile was below HiFi, new profile HiFi, and HiFi has not been set up.
        return isHifiSupported && !isHifiAlreadySet && isOldProfileEligible;
    }
}
