/*
 * Prompts the user to switch apps and, on acceptance, fetches a login token off the main thread,
 * builds a deep link from that token and the stored playback and quality settings, and opens it
 * externally through a fixed https redirect URL. Once the token arrives, offline album IDs and
 * playlist UUIDs are reported to the server in a separate stream whose errors are swallowed. Both
 * buttons tag an analytics event with the stored count of times the prompt was shown. A progress
 * dialog covers the token request and is closed when that stream terminates, on success or error.
 */
package com.sellenia.wamp.fragment.dialog;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.sellenia.wamp.R;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.core.Config;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.enums.RepeatMode;
import com.sellenia.wamp.factory.DialogFactory;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.module.AlbumModule;
import com.sellenia.wamp.module.PlaylistModule;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.rx.ActionDismissDialog;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.service.UserService;
import com.sellenia.wamp.util.SecurePreferences;
import com.sellenia.wamp.util.ToastUtils;
import com.google.common.base.Charsets;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class ConversionToTidalDialog extends PromptDialog {
    public static final String TAG = ConversionToTidalDialog.class.getSimpleName();
    private Context context;

    /**
     * Only this constructor sets the context. The external link is later opened with it, or with
     * the activity when it is unset.
     */
    public ConversionToTidalDialog(Context context) {
        super(context.getString(R.string.conversion_title),
                context.getString(R.string.conversion_message),
                context.getString(R.string.conversion_button_positive),
                context.getString(R.string.conversion_button_negative));
        // useTidalIcon is inherited from PromptDialog; both constructors set it, so a dialog
        // recreated through the no-argument constructor shows the same icon.
        useTidalIcon = true;
        this.context = context;
    }

    @SuppressWarnings("unused")
    public ConversionToTidalDialog() {
        useTidalIcon = true;
    }

    @Override
    protected void positiveClick() {
        // Shown before any work starts; the ActionDismissDialog in doOnTerminate closes it on both
        // completion and error of the token stream.
        DialogFragment progressDialog = DialogFactory.getInstance().showProgressDialog(getActivity().getSupportFragmentManager(), R.string.please_wait);
        // Resolved once here, before subscribing, and captured as final so the observer uses it
        // whenever the token arrives.
        final Context linkContext = context != null ? context : getActivity();
        // Defaults to 0 when the key was never stored; this dialog only reads the counter and
        // never changes it.
        int nrOfTimesShown = SecurePreferences.getInstance().getInt("conversion_nr_of_times_shown", 0);
        LocalyticsService.getInstance().tagEventConversionToTidal("Yes", nrOfTimesShown);
        // subscribeOn runs the blocking token call on the io scheduler; observeOn moves every
        // later step, including the sync trigger in doOnNext and the observer, onto the main
        // thread.
        getLoginToken()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(syncOfflineContent())
                .doOnTerminate(new ActionDismissDialog(progressDialog))
                .subscribe(new BaseObserver<String>() {
                    @Override
                    public void onNext(String token) {
                        super.onNext(token);
                        // createUri builds the inner link from the token and settings,
                        // percent-encodes it, and wraps it as the af_dp parameter of the redirect
                        // URL.
                        Uri uri = createUri(token);
                        NavigationFactory.getInstance().openUrlExternally(uri.toString(), linkContext);
                    }

                    @Override
                    public void onError(RestError e) {
                        super.onError(e);
                        // Shown for every RestError, network or not, after the base handler has
                        // run.
                        ToastUtils.show(R.string.network_error, Toast.LENGTH_SHORT);
                    }
                });
    }

    @NonNull
    private Observable<String> getLoginToken() {
        // Wraps the synchronous UserService.getLoginToken call so it runs on the scheduler picked
        // by subscribeOn; it emits exactly one token and completes, or emits the caught RestError
        // as an error.
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                try {
                    String token = UserService.getLoginToken();
                    subscriber.onNext(token);
                    subscriber.onCompleted();
                } catch (RestError restError) {
                    restError.printStackTrace();
                    subscriber.onError(restError);
                }
            }
        });
    }


    /**
     * Sends the offline albums and playlists to the server in the background, ignoring errors.
     */
    @NonNull
    private Action1<String> syncOfflineContent() {
        return new Action1<String>() {
            @Override
            public void call(String s) {
                // Being its own subscription, the upload neither delays opening the link nor holds
                // the progress dialog open, and its outcome never reaches the token observer.
                getAddOfflineContentObservable()
                        .onErrorResumeNext(Observable.<Void>empty())
                        .subscribeOn(Schedulers.io())
                        .subscribe();
            }
        };
    }

    private Observable<Void> getAddOfflineContentObservable() {
        // zip pairs the first emission of each source; if either source completes without
        // emitting, the combiner never runs and nothing is uploaded.
        return Observable.zip(
                AlbumModule.getInstance().getOfflineAlbumsObservable(),
                PlaylistModule.getInstance().getOfflinePlaylistsObservable(),
                new Func2<List<Album>, List<Playlist>, Void>() {
                    @Override
                    public Void call(List<Album> offlineAlbums, List<Playlist> offlinePlaylists) {
                        // A null list is treated as empty, so the upload still happens; for
                        // example null albums and two playlists send an empty ID list and two
                        // UUIDs.
                        List<Integer> albumIds = new ArrayList<>();
                        if (offlineAlbums != null) {
                            for (Album album : offlineAlbums) {
                                albumIds.add(album.getAlbumId());
                            }
                        }
                        List<String> playlistUuids = new ArrayList<>();
                        if (offlinePlaylists != null) {
                            for (Playlist playlist : offlinePlaylists) {
                                playlistUuids.add(playlist.getUuid());
                            }
                        }
                        try {
                            // A RestError here is only printed, so the stream still emits and
                            // completes; upload failures never reach the outer onErrorResumeNext.
                            UserService.addOfflineContent(albumIds, playlistUuids);
                        } catch (RestError restError) {
                            restError.printStackTrace();
                        }
                        // A Void stream can only emit null.
                        return null;
                    }
                });
    }

    /**
     * The deep link is encoded twice: once by URLEncoder, then again by appendQueryParameter, so a
     * ':' becomes %3A and then %253A in the final URL string.
     */
    private Uri createUri(String token) {
        Uri deepLink = createDeepLink(token);
        String encodedDeepLink = createEncodedDeepLink(deepLink);

        // Scheme, host and path are fixed literals; only the af_dp value varies with the token and
        // settings.
        return new Uri.Builder().scheme("https")
                .authority("go.onelink.me")
                .path("3548635215")
                .appendQueryParameter("af_dp", encodedDeepLink)
                .build();
    }

    /**
     * Reads eight stored settings, applying a default for each missing key, and writes them as
     * query parameters of a custom-scheme link whose path is the token.
     */
    private Uri createDeepLink(String token) {
        // WIMP settings
        final String CROSSFADE_DURATION_SECONDS_PREF_KEY = "crossfade_duration_seconds";
        final String OFFLINE_QUALITY_PREF_KEY = "offline_quality";
        final String OPTIMIZED_PLAYBACK_PREF_KEY = "optimized_playback";
        final String REPEAT_MODE_PREF_KEY = "repeat_mode";
        final String SHUFFLE_MODE_PREF_KEY = "shuffle_mode";
        final String STORAGE_LOCATION_PREF_KEY = "storage_location";
        final String STREAMING_QUALITY_MOBILE_PREF_KEY = "streaming_quality_mobile";
        final String STREAMING_QUALITY_PREF_KEY = "streaming_quality";

        // TIDAL settings
        final String TIDAL_CROSSFADING_SECONDS = "crossfade_duration_seconds";
        final String TIDAL_OFFLINE_QUALITY = "offline_quality";
        final String TIDAL_OPTIMIZED_PLAYBACK = "optimized_playback";
        // This is the only key whose name differs from its source key: the string stored under
        // repeat_mode is sent as repeat_mode_int, defaulting to RepeatMode.NONE.name().
        final String TIDAL_REPEAT_MODE = "repeat_mode_int";
        final String TIDAL_SHUFFLE_MODE = "shuffle_mode";
        final String TIDAL_STORAGE_LOCATION = "storage_location";
        final String TIDAL_STREAMING_QUALITY_MOBILE = "streaming_quality_mobile";
        final String TIDAL_STREAMING_QUALITY = "streaming_quality";

        SecurePreferences prefs = SecurePreferences.getInstance();
        int crossfadeDurationSeconds = prefs.getInt(CROSSFADE_DURATION_SECONDS_PREF_KEY, 0);
        // The quality defaults are enum ordinals, so the numbers sent depend on the declaration
        // order of the sound-quality enum.
        int offlineQuality = prefs.getInt(OFFLINE_QUALITY_PREF_KEY, Config.DEFAULT_OFFLINE_SOUND_QUALITY.ordinal());
        boolean optimizedPlayback = prefs.getBoolean(OPTIMIZED_PLAYBACK_PREF_KEY, true);
        String repeatMode = prefs.getString(REPEAT_MODE_PREF_KEY, RepeatMode.NONE.name());
        boolean shuffleMode = prefs.getBoolean(SHUFFLE_MODE_PREF_KEY, false);
        int storageLocation = prefs.getInt(STORAGE_LOCATION_PREF_KEY, 0);
        int streamingQualityMobile = prefs.getInt(STREAMING_QUALITY_MOBILE_PREF_KEY, Config.DEFAULT_STREAMING_SOUND_QUALITY.ordinal());
        int streamingQuality = prefs.getInt(STREAMING_QUALITY_PREF_KEY, Config.DEFAULT_STREAMING_SOUND_QUALITY.ordinal());

        // Uri.Builder encodes the token as a path and the values as query parameters; booleans
        // become "true" or "false", e.g. optimized_playback=true when unset.
        Uri.Builder builder = new Uri.Builder().scheme("tidal")
                .authority("conversionFromWimp")
                .path(token)
                .appendQueryParameter(TIDAL_CROSSFADING_SECONDS, String.valueOf(crossfadeDurationSeconds))
                .appendQueryParameter(TIDAL_OFFLINE_QUALITY, String.valueOf(offlineQuality))
                .appendQueryParameter(TIDAL_OPTIMIZED_PLAYBACK, String.valueOf(optimizedPlayback))
                .appendQueryParameter(TIDAL_REPEAT_MODE, repeatMode)
                .appendQueryParameter(TIDAL_SHUFFLE_MODE, String.valueOf(shuffleMode))
                .appendQueryParameter(TIDAL_STORAGE_LOCATION, String.valueOf(storageLocation))
                .appendQueryParameter(TIDAL_STREAMING_QUALITY_MOBILE, String.valueOf(streamingQualityMobile))
                .appendQueryParameter(TIDAL_STREAMING_QUALITY, String.valueOf(streamingQuality));

        // Read synchronously on the main thread from onNext, independently of the zip stream used
        // for the upload.
        List<Album> offlineAlbums = AlbumModule.getInstance().getOfflineAlbums();
        List<Playlist> offlinePlaylists = PlaylistModule.getInstance().getOfflinePlaylists();
        // client_id is added only when at least one offline album or playlist exists: no albums
        // and an empty playlist list leave it out, one album adds it.
        if ((offlineAlbums != null && !offlineAlbums.isEmpty())
                || (offlinePlaylists != null && !offlinePlaylists.isEmpty())) {
            String clientId = String.valueOf(UserSession.getInstance().getSession().getClient().getId());
            builder.appendQueryParameter("client_id", clientId);
        }

        return builder.build();
    }

    @Nullable
    private String createEncodedDeepLink(Uri deepLink) {
        // Stays null when UTF-8 is reported unsupported, in which case the exception is only
        // printed.
        String encodedDeepLink = null;

        try {
            // URLEncoder uses form encoding, so a space becomes '+' rather than %20.
            encodedDeepLink = URLEncoder.encode(deepLink.toString(), Charsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encodedDeepLink;
    }

    @Override
    protected void negativeClick() {
        // Reads the same counter key with the same default of 0 as positiveClick, so both answers
        // carry comparable counts.
        int nrOfTimesShown = SecurePreferences.getInstance().getInt("conversion_nr_of_times_shown", 0);
        LocalyticsService.getInstance().tagEventConversionToTidal("No", nrOfTimesShown);
    }
}
