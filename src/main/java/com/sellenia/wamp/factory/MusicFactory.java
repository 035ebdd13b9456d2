/*
 * Turns requests to play or queue albums, playlists, artists, single tracks and radio stations
 * into play-queue changes and player calls on one shared player. Requests given by id first load
 * the data through the other factories on an I/O thread and handle the result on the Android main
 * thread. Track lists are wrapped in Tracks, filtered and often shuffled, then either added to the
 * queue or used to replace it. Each queued list carries metadata naming the current screen,
 * section and play context. On a load error, a network-error toast appears only if the error
 * reports itself as not handled.
 */
package com.sellenia.wamp.factory;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.util.Pair;
import android.widget.Toast;

import com.sellenia.wamp.R;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.enums.PlayContext;
import com.sellenia.wamp.enums.PlayQueuePosition;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.model.Artist;
import com.sellenia.wamp.model.JsonList;
import com.sellenia.wamp.model.PlayQueueTrackMetadata;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.model.collection.Tracks;
import com.sellenia.wamp.player.AudioPlayer;
import com.sellenia.wamp.player.BaseAudioPlayer;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.rx.ActionDismissDialog;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.StringUtils;
import com.sellenia.wamp.util.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action2;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

/**
 * Lazily created singleton; getInstance builds it on first use, and that instance owns the one
 * AudioPlayer returned by getAudioPlayer.
 */
public class MusicFactory {
    /**
     * Passed as the last argument, after 0, when requesting an artist's top tracks in playArtist.
     */
    private static final int MAX_NUMBER_OF_TRACKS = 50;

    private static MusicFactory instance;

    /**
     * Created once in the private constructor and used by every play method here, so all playback
     * goes through the same player.
     */
    private final BaseAudioPlayer audioPlayer;

    private MusicFactory() {
        audioPlayer = new AudioPlayer();
    }

    /**
     * Calling this creates the singleton, and with it the player, if neither exists yet.
     */
    public static BaseAudioPlayer getAudioPlayer() {
        return getInstance().audioPlayer;
    }

    public static MusicFactory getInstance() {
        if (instance == null) {
            instance = new MusicFactory();
        }
        return instance;
    }

    public void queueAlbumAsNext(final int albumId) {
        queueAlbum(albumId, PlayQueuePosition.NEXT);
    }

    public void queueAlbumAsLast(final int albumId) {
        queueAlbum(albumId, PlayQueuePosition.LAST);
    }

    /**
     * An id of 0 is ignored. Album details and album tracks are requested together, and zip pairs
     * them so onNext gets both at once. An error from either request goes to onError.
     */
    private void queueAlbum(final int albumId, final PlayQueuePosition playQueuePosition) {
        if (albumId == 0) {
            return;
        }

        Observable.zip(
                AlbumFactory.getInstance().getAlbumObservable(albumId),
                TrackFactory.getInstance().getAlbumTracksObservable(albumId),
                new Func2<Album, List<Track>, Pair<Album, List<Track>>>() {
                    @Override
                    public Pair<Album, List<Track>> call(Album album, List<Track> tracks) {
                        return new Pair<>(album, tracks);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Pair<Album, List<Track>>>() {
                    // Tags the analytics event with the whole album, then queues its tracks with
                    // the album id in text form as the play-context id, for example 42 becomes
                    // "42".
                    @Override
                    public void onNext(Pair<Album, List<Track>> pair) {
                        Album album = pair.first;
                        List<Track> tracks = pair.second;
                        LocalyticsService.getInstance().tagEventAddToPlayQueueAlbum(album, playQueuePosition);
                        queueTracks(tracks, playQueuePosition, PlayContext.ALBUM, String.valueOf(albumId));
                    }

                    @Override
                    public void onError(RestError restError) {
                        super.onError(restError);
                        // The toast is shown only when the error is still unhandled after the base
                        // observer's onError has run.
                        if (!restError.isHandled()) {
                            ToastUtils.showNetworkError();
                        }
                    }
                });
    }

    public void queuePlaylistAsNext(final String playlistUuid) {
        queuePlaylist(playlistUuid, PlayQueuePosition.NEXT);
    }

    public void queuePlaylistAsLast(final String playlistUuid) {
        queuePlaylist(playlistUuid, PlayQueuePosition.LAST);
    }

    /**
     * A null or empty uuid is ignored before any request is made.
     */
    private void queuePlaylist(final String playlistUuid, final PlayQueuePosition playQueuePosition) {
        if (playlistUuid == null || playlistUuid.isEmpty()) {
            return;
        }

        PlaylistFactory.getInstance().getPlaylistObservable(playlistUuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Playlist>() {
                    @Override
                    public void onNext(Playlist playlist) {
                        // A null playlist result is skipped without a toast and without tagging.
                        if (playlist != null) {
                            LocalyticsService.getInstance().tagEventAddToPlayQueuePlaylist(playlist, playQueuePosition);
                            queueTracks(playlist.getTracks(), playQueuePosition, PlayContext.PLAYLIST, playlistUuid);
                        }
                    }

                    @Override
                    public void onError(RestError restError) {
                        super.onError(restError);
                        if (!restError.isHandled()) {
                            ToastUtils.showNetworkError();
                        }
                    }
                });
    }

    /**
     * Shared by album and playlist queueing. The list is wrapped, filtered, then shuffled on
     * request, and the result is added at the given position. There is no empty check here, so an
     * empty result is still passed to addToQueue.
     */
    private void queueTracks(List<Track> trackList, PlayQueuePosition playQueuePosition, PlayContext playContext, String playContextId) {
        Tracks tracks = Tracks.from(trackList);
        tracks.filter();
        tracks.requestShuffle();
        PlayQueueFactory.getInstance().addToQueue(tracks.toList(), playQueuePosition, createPlayQueueTrackMetadata(playContext, playContextId));
    }

    /**
     * queueTrackAsNext and queueTrackAsLast differ only in the position they pass.
     */
    public void queueTrackAsNext(final Track track, PlayContext playContext, String playContextId) {
        queueTrack(track, playContext, playContextId, PlayQueuePosition.NEXT);
    }

    public void queueTrackAsLast(final Track track, PlayContext playContext, String playContextId) {
        queueTrack(track, playContext, playContextId, PlayQueuePosition.LAST);
    }

    /**
     * The track's streaming privilege decides what happens. Not-ready shows its start date and
     * not-allowed shows a message. Every other value, including not-available-offline, is tagged
     * and added to the queue.
     */
    private void queueTrack(final Track track, PlayContext playContext, String playContextId, PlayQueuePosition playQueuePosition) {
        switch (Utils.getStreamingPrivilege(track)) {
            case NOT_READY:
                String streamReadyDate = Utils.formatDateToShortDate(track.getStreamStartDate());
                String msg = StringUtils.format(R.string.stream_privilege_track_not_ready, streamReadyDate);
                ToastUtils.show(msg, Toast.LENGTH_SHORT);
                break;
            case NOT_ALLOWED:
                ToastUtils.show(R.string.stream_privilege_track_not_allowed, Toast.LENGTH_SHORT);
                break;
            default:
                tagAddTrackToLocalyticsAddToPlayQueueEvent(track, playContext, playContextId, playQueuePosition);
                PlayQueueFactory.getInstance().addToQueue(track, playQueuePosition, createPlayQueueTrackMetadata(playContext, playContextId));
                break;
        }
    }

    /**
     * For playlist context, the playlist is fetched so the event can carry its uuid and name. That
     * fetch is asynchronous, so the event is tagged after queueTrack has already added the track.
     * Other contexts are tagged at once.
     */
    private void tagAddTrackToLocalyticsAddToPlayQueueEvent(final Track track, PlayContext playContext, String playContextId, final PlayQueuePosition playQueuePosition) {
        // This observer does not override onError, so a failed fetch skips the tag and shows no
        // toast of its own.
        if (playContext == PlayContext.PLAYLIST) {
            PlaylistFactory.getInstance().getPlaylistObservable(playContextId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<Playlist>() {
                        @Override
                        public void onNext(Playlist playlist) {
                            if (playlist != null) {
                                LocalyticsService.getInstance().tagEventAddToPlayQueueTrack(track, playQueuePosition, playlist.getUuid(), playlist.getPlaylistName());
                            }
                        }
                    });
        } else {
            LocalyticsService.getInstance().tagEventAddToPlayQueueTrack(track, playQueuePosition);
        }
    }

    /**
     * Starts the album play timing before loading, then zips album details with album tracks and
     * hands both to the private playAlbum.
     */
    public void playAlbum(final int albumId) {
        if (albumId == 0) {
            return;
        }

        GoogleAnalyticsFactory.startPlayTiming("play_timing_album");
        Observable.zip(
                AlbumFactory.getInstance().getAlbumObservable(albumId),
                TrackFactory.getInstance().getAlbumTracksObservable(albumId),
                new Func2<Album, List<Track>, Pair<Album, List<Track>>>() {
                    @Override
                    public Pair<Album, List<Track>> call(Album album, List<Track> tracks) {
                        return new Pair<>(album, tracks);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Pair<Album, List<Track>>>() {
                    @Override
                    public void onNext(Pair<Album, List<Track>> pair) {
                        Album album = pair.first;
                        List<Track> tracks = pair.second;
                        playAlbum(album, tracks);
                    }

                    @Override
                    public void onError(RestError restError) {
                        super.onError(restError);
                        if (!restError.isHandled()) {
                            ToastUtils.showNetworkError();
                        }
                    }
                });
    }

    /**
     * Used when the Album is already in hand, so only its tracks are fetched. The given album
     * object is reused in onNext.
     */
    public void playAlbum(final Album album) {
        if (album == null) {
            return;
        }

        GoogleAnalyticsFactory.startPlayTiming("play_timing_album");
        TrackFactory.getInstance().getAlbumTracksObservable(album.getAlbumId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<List<Track>>() {
                    @Override
                    public void onNext(List<Track> trackList) {
                        playAlbum(album, trackList);
                    }

                    @Override
                    public void onError(RestError restError) {
                        super.onError(restError);
                        if (!restError.isHandled()) {
                            ToastUtils.showNetworkError();
                        }
                    }
                });
    }

    /**
     * Shared end of both public playAlbum overloads. Filtering and shuffling run first, so the
     * empty check sees the final list.
     */
    private void playAlbum(Album album, List<Track> trackList) {
        Tracks tracks = Tracks.from(trackList);
        tracks.filter();
        tracks.requestShuffle();
        // When nothing is left, the album's flags choose the toast. If the album is not
        // stream-ready but streaming is allowed, the not-ready message with its start date
        // appears. If it is not stream-ready and streaming is not allowed, the not-allowed message
        // appears. If it is stream-ready, the tracks-not-available message appears.
        if (tracks.isEmpty()) {
            if (!album.isStreamReady()) {
                if (album.isAllowStreaming()) {
                    String streamReady = Utils.formatDateToShortDate(album.getStreamStartDate());
                    String msg = StringUtils.format(R.string.stream_privilege_album_not_ready, streamReady);
                    ToastUtils.show(msg, Toast.LENGTH_SHORT);
                } else {
                    ToastUtils.show(R.string.stream_privilege_album_not_allowed, Toast.LENGTH_SHORT);
                }
            } else {
                ToastUtils.show(R.string.stream_privilege_tracks_not_available, Toast.LENGTH_SHORT);
            }
        } else {
            // The queue is replaced only on this branch, with the album id as the context id.
            PlayQueueTrackMetadata playQueueTrackMetadata = createPlayQueueTrackMetadata(PlayContext.ALBUM, String.valueOf(album.getAlbumId()));
            addToQueueAndPlayTracks(tracks, playQueueTrackMetadata);
        }
    }

    /**
     * Fetches the artist's top tracks, then filters, shuffles and plays them with ARTIST context.
     * An empty result makes addToQueueAndPlayTracks do nothing, with no toast.
     */
    public void playArtist(final int artistId) {
        if (artistId == 0) {
            return;
        }

        GoogleAnalyticsFactory.startPlayTiming("play_timing_artist");
        TrackFactory.getInstance().getTopTracksByArtistObservable(artistId, 0, MAX_NUMBER_OF_TRACKS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<JsonList<Track>>() {
                    @Override
                    public void onNext(JsonList<Track> trackJsonList) {
                        Tracks tracks = Tracks.from(trackJsonList.getItems());
                        tracks.filter();
                        tracks.requestShuffle();
                        PlayQueueTrackMetadata playQueueTrackMetadata = createPlayQueueTrackMetadata(PlayContext.ARTIST, String.valueOf(artistId));
                        addToQueueAndPlayTracks(tracks, playQueueTrackMetadata);
                    }

                    @Override
                    public void onError(RestError restError) {
                        super.onError(restError);
                        if (!restError.isHandled()) {
                            ToastUtils.showNetworkError();
                        }
                    }
                });
    }

    /**
     * When the playlist already carries tracks, they are used directly. A null or empty track list
     * falls back to loading the playlist by uuid, and that overload starts its own play timing, so
     * timing starts once on either path.
     */
    public void playPlaylist(Playlist playlist) {
        if (playlist == null) {
            return;
        }

        if (playlist.getTracks() == null || playlist.getTracks().isEmpty()) {
            playPlaylist(playlist.getUuid());
        } else {
            GoogleAnalyticsFactory.startPlayTiming("play_timing_playlist");
            playPlaylist(playlist, playlist.getTracks());
        }
    }

    /**
     * Ignores a null or empty uuid, loads the playlist, then plays the tracks it returns.
     */
    public void playPlaylist(String uuid) {
        if (uuid == null || uuid.isEmpty()) {
            return;
        }

        GoogleAnalyticsFactory.startPlayTiming("play_timing_playlist");
        PlaylistFactory.getInstance().getPlaylistObservable(uuid)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Playlist>() {
                    @Override
                    public void onNext(Playlist playlist) {
                        playPlaylist(playlist, playlist.getTracks());
                    }

                    @Override
                    public void onError(RestError restError) {
                        super.onError(restError);
                        if (!restError.isHandled()) {
                            ToastUtils.showNetworkError();
                        }
                    }
                });
    }

    /**
     * Like the album path, but every empty result gets the same tracks-not-available toast. The
     * context id is the playlist's uuid.
     */
    private void playPlaylist(Playlist playlist, List<Track> trackList) {
        Tracks tracks = Tracks.from(trackList);
        tracks.filter();
        tracks.requestShuffle();
        if (tracks.isEmpty()) {
            ToastUtils.show(R.string.stream_privilege_tracks_not_available, Toast.LENGTH_SHORT);
        } else {
            PlayQueueTrackMetadata playQueueTrackMetadata = createPlayQueueTrackMetadata(PlayContext.PLAYLIST, playlist.getUuid());
            addToQueueAndPlayTracks(tracks, playQueueTrackMetadata);
        }
    }

    /**
     * Loads the track by id and passes it to playTrack(Track).
     */
    public void playTrack(int trackId) {
        TrackFactory.getInstance().getTrackObservable(trackId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Track>() {
                    @Override
                    public void onNext(Track track) {
                        playTrack(track);
                    }

                    @Override
                    public void onError(RestError restError) {
                        super.onError(restError);
                        if (!restError.isHandled()) {
                            ToastUtils.showNetworkError();
                        }
                    }
                });
    }

    /**
     * A null track is ignored. Otherwise a one-item mutable list is passed to playTracks with no
     * play context and no context id.
     */
    public void playTrack(Track track) {
        if (track != null) {
            ArrayList<Track> tracks = new ArrayList<>(Collections.singletonList(track));
            playTracks(tracks, null, null);
        }
    }

    /**
     * Only the first track's streaming privilege is checked, and it is checked before filtering.
     * Not-ready, not-allowed and not-available-offline each show a toast and stop there. Any other
     * value filters the list and shuffles it while keeping the first track first, then replaces
     * the queue and starts playback.
     */
    public void playTracks(List<Track> trackList, PlayContext playContext, String playContextId) {
        GoogleAnalyticsFactory.startPlayTiming("play_timing_tracks");
        Tracks tracks = Tracks.from(trackList);
        // The empty check runs on the unfiltered list. A list that filtering empties is still
        // handed to addToQueueAndPlayTracks, which then does nothing.
        if (tracks.isEmpty()) {
            ToastUtils.show(R.string.stream_privilege_tracks_not_available, Toast.LENGTH_SHORT);
        } else {
            Track firstTrack = tracks.getFirstTrack();
            switch (Utils.getStreamingPrivilege(firstTrack)) {
                case NOT_READY:
                    String streamReadyDate = Utils.formatDateToShortDate(firstTrack.getStreamStartDate());
                    String msg = StringUtils.format(R.string.stream_privilege_track_not_ready, streamReadyDate);
                    ToastUtils.show(msg, Toast.LENGTH_SHORT);
                    break;
                case NOT_ALLOWED:
                    ToastUtils.show(R.string.stream_privilege_track_not_allowed, Toast.LENGTH_SHORT);
                    break;
                case NOT_AVAILABLE_OFFLINE:
                    ToastUtils.show(R.string.stream_privilege_track_not_available_offline, Toast.LENGTH_SHORT);
                    break;
                default:
                    tracks.filter();
                    tracks.requestShuffleKeepingFirst();
                    PlayQueueTrackMetadata playQueueTrackMetadata = createPlayQueueTrackMetadata(playContext, playContextId);
                    addToQueueAndPlayTracks(tracks, playQueueTrackMetadata);
                    break;
            }
        }
    }

    /*
     * START - Radio funtionality
     */

    public void playArtistRadio(Artist artist, FragmentManager fragmentManager) {
        // Shows a progress dialog titled with the artist name while the radio track list is built.
        GoogleAnalyticsFactory.startPlayTiming("play_timing_artist_radio");
        final DialogFragment progressDialogFragment =
                DialogFactory.getInstance().showProgressDialog(fragmentManager,
                        StringUtils.getString(R.string.creating_radio),
                        artist.getArtistName());

        // Requests the radio list with 0 and 100 as the last two arguments. doOnTerminate comes
        // after observeOn, so the dialog is dismissed on the main thread whether the request
        // completes or fails. The radio tracks are filtered but not shuffled.
        TrackFactory.getInstance().getArtistRadioObservable(artist, 0, 100)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(new ActionDismissDialog(progressDialogFragment))
                .subscribe(new BaseObserver<List<Track>>() {
                    @Override
                    public void onNext(List<Track> trackList) {
                        Tracks tracks = Tracks.from(trackList);
                        tracks.filter();
                        PlayQueueTrackMetadata playQueueTrackMetadata = createPlayQueueTrackMetadataForRadio();
                        addToQueueAndPlayTracks(tracks, playQueueTrackMetadata);
                    }

                    @Override
                    public void onError(RestError restError) {
                        super.onError(restError);
                        if (!restError.isHandled()) {
                            ToastUtils.showNetworkError();
                        }
                    }
                });
    }

    /**
     * Builds a radio from the track and replaces the queue with it, then starts playback.
     */
    public void playTrackRadio(Track track, FragmentManager fragmentManager) {
        GoogleAnalyticsFactory.startPlayTiming("play_timing_track_radio");
        createTrackRadio(track, fragmentManager, new Action2<Tracks, PlayQueueTrackMetadata>() {
            @Override
            public void call(Tracks tracks, PlayQueueTrackMetadata playQueueTrackMetadata) {
                addToQueueAndPlayTracks(tracks, playQueueTrackMetadata);
            }
        });
    }

    /**
     * Builds the same radio as playTrackRadio but only replaces the queue. It does not start
     * playback and does not start play timing.
     */
    public void queueTrackRadio(Track track, FragmentManager fragmentManager) {
        createTrackRadio(track, fragmentManager, new Action2<Tracks, PlayQueueTrackMetadata>() {
            @Override
            public void call(Tracks tracks, PlayQueueTrackMetadata playQueueTrackMetadata) {
                PlayQueueFactory.getInstance().clearQueuedAndAdd(tracks.toList(), playQueueTrackMetadata);
            }
        });
    }

    /**
     * Shared by both track-radio entry points. It shows a progress dialog titled "artist - title",
     * fetches the radio tracks and filters them. It then builds the radio metadata and gives both
     * to the callback, which decides whether playback starts. The dialog is dismissed on
     * completion or error.
     */
    private void createTrackRadio(Track track, FragmentManager fragmentManager, final Action2<Tracks, PlayQueueTrackMetadata> callback) {
        final DialogFragment progressDialogFragment =
                DialogFactory.getInstance().showProgressDialog(fragmentManager,
                        StringUtils.getString(R.string.creating_radio),
                        track.getArtist() + " - " + track.getTitle());

        TrackFactory.getInstance().getTrackRadioObservable(track, 100)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnTerminate(new ActionDismissDialog(progressDialogFragment))
                .subscribe(new BaseObserver<List<Track>>() {
                    @Override
                    public void onNext(List<Track> trackList) {
                        Tracks tracks = Tracks.from(trackList);
                        tracks.filter();
                        PlayQueueTrackMetadata playQueueTrackMetadata = createPlayQueueTrackMetadataForRadio();
                        callback.call(tracks, playQueueTrackMetadata);
                    }

                    @Override
                    public void onError(RestError restError) {
                        super.onError(restError);
                        if (!restError.isHandled()) {
                            ToastUtils.showNetworkError();
                        }
                    }
                });
    }

    /*
     * END - Radio funtionality
     */

    private void addToQueueAndPlayTracks(Tracks tracks, PlayQueueTrackMetadata playQueueTrackMetadata) {
        // An empty list leaves the queue and the player untouched. Otherwise the queue is replaced
        // first, and then the player is asked for the entry one past the position the queue
        // reports. For example, a reported position of 3 plays index 4. Reversing the order would
        // read the position from before the replacement.
        if (!tracks.isEmpty()) {
            PlayQueueFactory.getInstance().clearQueuedAndAdd(tracks.toList(), playQueueTrackMetadata);
            audioPlayer.play(PlayQueueFactory.getInstance().getPosition() + 1);
        }
    }

    /**
     * Stamps queued tracks with the analytics screen and section current at the moment they are
     * queued, plus the given context. The context and id may be null, as playTrack(Track) passes.
     */
    private PlayQueueTrackMetadata createPlayQueueTrackMetadata(PlayContext playContext, String playContextId) {
        return new PlayQueueTrackMetadata.Builder()
                .setCurrentScreen(LocalyticsService.getInstance().getCurrentScreen())
                .setCurrentSection(LocalyticsService.getInstance().getCurrentSection())
                .setPlayContext(playContext)
                .setPlayContextId(playContextId)
                .build();
    }

    /**
     * Radio metadata sets no play context or id and adds "/Radio" to the section, so a section
     * "Home" is recorded as "Home/Radio".
     */
    private PlayQueueTrackMetadata createPlayQueueTrackMetadataForRadio() {
        return new PlayQueueTrackMetadata.Builder()
                .setCurrentScreen(LocalyticsService.getInstance().getCurrentScreen())
                .setCurrentSection(LocalyticsService.getInstance().getCurrentSection() + "/Radio")
                .build();
    }

    /**
     * Plays a queue entry by its position directly, without changing the queue.
     */
    public void playTrackFromQueue(int position) {
        GoogleAnalyticsFactory.startPlayTiming("play_timing_queue");
        audioPlayer.play(position);
    }
}
