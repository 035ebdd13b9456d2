/*
 * Builds and handles long-press context menus for albums, artists, playlists and tracks. The
 * create methods inflate a menu resource, re-add every item under the caller's group id, and then
 * show or hide entries by login state and favorite or offline status. The handle methods take the
 * selected item id, start the matching playback, favorite, offline, navigation, share or delete
 * action, and then tag an analytics event with a fixed action label. They return false for ids
 * they do not know, so the caller can pass the item on.
 */
package com.sellenia.wamp.util;

import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.sellenia.wamp.R;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.enums.PlayContext;
import com.sellenia.wamp.factory.AlbumFactory;
import com.sellenia.wamp.factory.ArtistFactory;
import com.sellenia.wamp.factory.DialogFactory;
import com.sellenia.wamp.factory.MusicFactory;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.factory.PlaylistFactory;
import com.sellenia.wamp.factory.TrackFactory;
import com.sellenia.wamp.fragment.upgrade.UpgradeFullscreenDialog;
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.model.Artist;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.service.LocalyticsService;

import java.util.ArrayList;
import java.util.List;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class ContextMenuUtils {
    /**
     * A null album leaves the menu untouched. Otherwise the steps run in a fixed order: inflate,
     * then setGroupId, then the visibility changes, so the changes apply to the re-added items.
     */
    public static void createContextMenuForAlbum(MenuInflater inflater, ContextMenu menu, Album album, int groupId) {
        if (album != null) {
            menu.setHeaderTitle(album.getTitle());
            inflater.inflate(R.menu.album_actions, menu);
            setGroupId(menu, groupId);
            // Play Now is shown whether or not a user is logged in; for a logged-out user every
            // other item keeps the visibility it was inflated with.
            menu.findItem(R.id.action_play_now).setVisible(true);

            if (UserSession.getInstance().isLoggedIn()) {
                // Favorite and offline status are looked up by album id each time the menu opens,
                // so the add and remove entries reflect the current state.
                boolean isFavorite = AlbumFactory.getInstance().isFavoriteAlbum(album.getAlbumId());
                boolean isOffline = AlbumFactory.getInstance().isOfflineAlbum(album.getAlbumId());

                menu.findItem(R.id.action_add_to_playlist).setVisible(true);
                // Each add/remove pair is mutually exclusive: for example, isFavorite true hides
                // Add To Favorites and shows Remove From Favorites.
                menu.findItem(R.id.action_add_to_favorites).setVisible(!isFavorite);
                menu.findItem(R.id.action_remove_from_favorites).setVisible(isFavorite);
                menu.findItem(R.id.action_add_to_offline).setVisible(!isOffline);
                menu.findItem(R.id.action_remove_from_offline).setVisible(isOffline);
                // Go To Artist is hidden only when the album's artist id equals 2935.
                menu.findItem(R.id.action_show_artist).setVisible(album.getArtistId() != 2935);
            }
        }
    }

    /**
     * Unlike the album and playlist menus, this one does no login check, so the favorite toggles
     * are set for logged-out users too.
     */
    public static void createContextMenuForArtist(MenuInflater inflater, ContextMenu menu, Artist artist, int groupId) {
        if (artist != null) {
            menu.setHeaderTitle(artist.getArtistName());
            inflater.inflate(R.menu.artist_actions, menu);
            setGroupId(menu, groupId);

            boolean isFavorite = ArtistFactory.getInstance().isFavoriteArtist(artist.getArtistId());

            menu.findItem(R.id.action_add_to_favorites).setVisible(!isFavorite);
            menu.findItem(R.id.action_remove_from_favorites).setVisible(isFavorite);
        }
    }

    /**
     * Follows the same steps as the album menu but keys favorite and offline status by the
     * playlist's UUID instead of a numeric id; a null playlist leaves the menu untouched.
     */
    public static void createContextMenuForPlaylist(MenuInflater inflater, ContextMenu menu, Playlist playlist, int groupId) {
        if (playlist != null) {
            menu.setHeaderTitle(playlist.getPlaylistName());
            inflater.inflate(R.menu.playlist_actions, menu);
            setGroupId(menu, groupId);

            menu.findItem(R.id.action_play_now).setVisible(true);

            // Only logged-in users get Add To Playlist and the favorite and offline toggles; there
            // is no Go To Artist entry here.
            if (UserSession.getInstance().isLoggedIn()) {
                boolean isFavorite = PlaylistFactory.getInstance().isFavoritePlaylist(playlist.getUuid());
                boolean isOffline = PlaylistFactory.getInstance().isOfflinePlaylist(playlist.getUuid());

                menu.findItem(R.id.action_add_to_playlist).setVisible(true);
                menu.findItem(R.id.action_add_to_favorites).setVisible(!isFavorite);
                menu.findItem(R.id.action_remove_from_favorites).setVisible(isFavorite);
                menu.findItem(R.id.action_add_to_offline).setVisible(!isOffline);
                menu.findItem(R.id.action_remove_from_offline).setVisible(isOffline);
            }
        }
    }

    /**
     * Unlike the other create methods this overload has no null check: a null track throws
     * NullPointerException at getTrackId. The header uses the title together with its version.
     */
    public static void createContextMenuForTrack(MenuInflater inflater, ContextMenu menu, Track track, int groupId) {
        createContextMenuForTrack(inflater, menu, track.getTrackId(), track.getTitleAndVersion(), track.getArtistId(), track.isStreamReady(), groupId);
    }

    /**
     * Lets callers that have only loose track fields build the same menu without a Track object.
     * The menu is always inflated, even when trackTitle is null.
     */
    public static void createContextMenuForTrack(MenuInflater inflater, ContextMenu menu,
                                                 int trackId,
                                                 String trackTitle,
                                                 int artistId,
                                                 boolean isStreamReady,
                                                 int groupId) {
        menu.setHeaderTitle(trackTitle);
        inflater.inflate(R.menu.track_actions, menu);
        setGroupId(menu, groupId);

        // When the user is logged in, the two queue entries depend on stream readiness. When no
        // one is logged in, they depend on whether the track is stored offline.
        if (UserSession.getInstance().isLoggedIn()) {
            boolean isFavorite = TrackFactory.getInstance().isFavoriteTrack(trackId);

            // A track that is not stream-ready cannot be queued, so both queue entries are hidden;
            // its other entries still follow the login state.
            if (!isStreamReady) {
                menu.findItem(R.id.action_queue_as_next).setVisible(false);
                menu.findItem(R.id.action_queue_as_last).setVisible(false);
            }

            menu.findItem(R.id.action_track_radio).setVisible(true);
            menu.findItem(R.id.action_add_to_playlist).setVisible(true);
            menu.findItem(R.id.action_add_to_favorites).setVisible(!isFavorite);
            menu.findItem(R.id.action_remove_from_favorites).setVisible(isFavorite);
            menu.findItem(R.id.action_show_album).setVisible(true);
            // Go To Artist is hidden only when artistId equals 2935, the same rule as the album
            // menu.
            menu.findItem(R.id.action_show_artist).setVisible(artistId != 2935);
            menu.findItem(R.id.action_show_track_info).setVisible(true);
        } else {
            // A logged-out user may still queue a track that is available offline; for any other
            // track both queue entries are hidden.
            if (!TrackFactory.getInstance().isOfflineTrack(trackId)) {
                menu.findItem(R.id.action_queue_as_next).setVisible(false);
                menu.findItem(R.id.action_queue_as_last).setVisible(false);
            }
        }
    }

    /**
     * Re-creates each item under groupId, because items inflated from XML carry the resource's own
     * group. Only id, order, title and visibility are copied over; icons, check state and submenus
     * of the inflated items are not kept.
     */
    private static void setGroupId(ContextMenu menu, int groupId) {
        List<MenuItem> menuItems = new ArrayList<>();

        // Read current menu items and remove them
        for (int i = 0; i < menu.size(); i++) {
            // The items are collected first, since clearing the menu while indexing it would shift
            // positions.
            menuItems.add(menu.getItem(i));
        }
        menu.clear();

        // Add menu items with correct group ID
        for (MenuItem item : menuItems) {
            MenuItem newItem = menu.add(groupId, item.getItemId(), item.getOrder(), item.getTitle());
            // Keeps any visibility set by the XML, so items hidden in the resource stay hidden
            // until a caller changes them.
            newItem.setVisible(item.isVisible());
        }
    }

    /**
     * Each recognised id sets a label, starts its action and falls through to one shared analytics
     * call; for example R.id.action_share yields "Share", opens the share dialog and tags "Share"
     * for this album. Any other id returns false with no side effects.
     */
    public static boolean handleAlbumContextItem(int itemId, final Album album, final FragmentActivity activity) {
        String action;

        if (itemId == R.id.action_play_now) {
            action = "Play Now";
            MusicFactory.getInstance().playAlbum(album);
        } else if (itemId == R.id.action_queue_as_next) {
            action = "Add To Queue As Next";
            MusicFactory.getInstance().queueAlbumAsNext(album.getAlbumId());
        } else if (itemId == R.id.action_queue_as_last) {
            action = "Add To Queue As Last";
            MusicFactory.getInstance().queueAlbumAsLast(album.getAlbumId());
        } else if (itemId == R.id.action_add_to_playlist) {
            action = "Add To Playlist";
            PlaylistFactory.getInstance().addAlbumToPlaylist(album);
        } else if (itemId == R.id.action_add_to_favorites) {
            action = "Add To Favorites";

            // The favorite request runs on the IO scheduler and its callbacks on the main thread,
            // so the toasts can touch the UI.
            AlbumFactory.getInstance()
                    .getAddAlbumToFavoritesObservable(album)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<Void>() {
                        @Override
                        public void onNext(Void aVoid) {
                            ToastUtils.show(R.string.added_to_favorites, Toast.LENGTH_SHORT);
                        }

                        @Override
                        public void onError(RestError e) {
                            // The base observer runs first; a toast is shown only when the error
                            // still reports isHandled() as false, with a network-specific message
                            // when isNetworkError() is true.
                            super.onError(e);

                            if (!e.isHandled()) {
                                if (e.isNetworkError()) {
                                    ToastUtils.showNetworkError();
                                } else {
                                    ToastUtils.show(R.string.could_not_add_to_favorites, Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    });
        } else if (itemId == R.id.action_remove_from_favorites) {
            action = "Remove From Favorites";
            DialogFactory.getInstance().showRemoveFromFavoritesDialog(activity.getSupportFragmentManager(), album, null);
        } else if (itemId == R.id.action_add_to_offline) {
            action = "Add To Offline";
            // The activity and its fragment manager are passed on so the offline step can show its
            // own UI; the null last argument is handed through unchanged.
            AlbumFactory.getInstance().addAlbumToOfflineAsync(album, activity, activity.getSupportFragmentManager(), null);
        } else if (itemId == R.id.action_remove_from_offline) {
            action = "Remove From Offline";
            DialogFactory.getInstance().showRemoveFromOfflineDialog(activity.getSupportFragmentManager(), album, null);
        } else if (itemId == R.id.action_show_artist) {
            action = "Go To Artist";
            NavigationFactory.getInstance().showArtist(album, activity);
        } else if (itemId == R.id.action_share) {
            action = "Share";
            DialogFactory.getInstance().showShareAlbumDialog(activity, activity.getSupportFragmentManager(), album);
        } else {
            return false;
        }

        // This tag runs right after the action starts and does not wait for the asynchronous
        // favorite request, so it is recorded even if that request later fails.
        LocalyticsService.getInstance().tagEventContextMenuSummary(action,
                album.getAlbumId(),
                album.getTitle(),
                "Album");

        return true;
    }

    /**
     * Handles the same three actions the artist menu can show; playback, queue and offline ids
     * fall to the final branch and return false.
     */
    public static boolean handleArtistContextItem(int itemId, final Artist artist, FragmentActivity activity) {
        String action;

        if (itemId == R.id.action_add_to_favorites) {
            action = "Add To Favorites";

            ArtistFactory.getInstance()
                    .getAddArtistToFavoritesObservable(artist)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<Void>() {
                        @Override
                        public void onNext(Void aVoid) {
                            ToastUtils.show(R.string.added_to_favorites, Toast.LENGTH_SHORT);
                        }

                        @Override
                        public void onError(RestError e) {
                            super.onError(e);

                            if (!e.isHandled()) {
                                if (e.isNetworkError()) {
                                    ToastUtils.showNetworkError();
                                } else {
                                    ToastUtils.show(R.string.could_not_add_to_favorites, Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    });
        } else if (itemId == R.id.action_remove_from_favorites) {
            action = "Remove From Favorites";
            DialogFactory.getInstance().showRemoveFromFavoritesDialog(activity.getSupportFragmentManager(), artist, null);
        } else if (itemId == R.id.action_share) {
            action = "Share";
            DialogFactory.getInstance().showShareArtistDialog(activity, activity.getSupportFragmentManager(), artist);
        } else {
            return false;
        }

        LocalyticsService.getInstance().tagEventContextMenuSummary(action,
                artist.getArtistId(),
                artist.getArtistName(),
                "Artist");

        return true;
    }

    /**
     * Mirrors the album handler, with playlist-specific calls keyed by UUID and an extra Delete
     * action that opens a confirmation dialog instead of deleting directly.
     */
    public static boolean handlePlaylistContextItem(int itemId, final Playlist playlist, final FragmentActivity activity) {
        String action;

        if (itemId == R.id.action_play_now) {
            action = "Play Now";
            MusicFactory.getInstance().playPlaylist(playlist);
        } else if (itemId == R.id.action_queue_as_next) {
            action = "Add To Queue As Next";
            MusicFactory.getInstance().queuePlaylistAsNext(playlist.getUuid());
        } else if (itemId == R.id.action_queue_as_last) {
            action = "Add To Queue As Last";
            MusicFactory.getInstance().queuePlaylistAsLast(playlist.getUuid());
        } else if (itemId == R.id.action_add_to_playlist) {
            action = "Add To Playlist";
            PlaylistFactory.getInstance().addPlaylistToPlaylist(playlist);
        } else if (itemId == R.id.action_add_to_favorites) {
            action = "Add To Favorites";

            PlaylistFactory.getInstance()
                    .getAddPlaylistToFavoritesObservable(playlist)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<Void>() {
                        @Override
                        public void onNext(Void aVoid) {
                            ToastUtils.show(R.string.added_to_favorites, Toast.LENGTH_SHORT);
                        }

                        @Override
                        public void onError(RestError e) {
                            super.onError(e);

                            if (!e.isHandled()) {
                                if (e.isNetworkError()) {
                                    ToastUtils.showNetworkError();
                                } else {
                                    ToastUtils.show(R.string.could_not_add_to_favorites, Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    });
        } else if (itemId == R.id.action_remove_from_favorites) {
            action = "Remove From Favorites";
            DialogFactory.getInstance().showRemoveFromFavoritesDialog(activity.getSupportFragmentManager(), playlist, null);
        } else if (itemId == R.id.action_add_to_offline) {
            action = "Add To Offline";
            PlaylistFactory.getInstance().addPlaylistToOfflineAsync(playlist, activity, activity.getSupportFragmentManager(), null);
        } else if (itemId == R.id.action_remove_from_offline) {
            action = "Remove From Offline";
            DialogFactory.getInstance().showRemoveFromOfflineDialog(activity.getSupportFragmentManager(), playlist, null);
        } else if (itemId == R.id.action_share) {
            action = "Share";
            DialogFactory.getInstance().showSharePlaylistDialog(activity, activity.getSupportFragmentManager(), playlist);
        } else if (itemId == R.id.action_delete) {
            action = "Delete";
            DialogFactory.getInstance().showDeleteUserPlaylistDialog(activity.getSupportFragmentManager(), playlist, null);
        } else {
            return false;
        }

        // The playlist UUID is the identifier sent to analytics here, where the other handlers
        // send a numeric id.
        LocalyticsService.getInstance().tagEventContextMenuSummary(action,
                playlist.getUuid(),
                playlist.getPlaylistName(),
                "Playlist");

        return true;
    }

    /**
     * Convenience overload with no play context; both context arguments reach the queue calls as
     * null.
     */
    public static boolean handleTrackContextItem(int itemId, final Track track, final FragmentActivity activity) {
        return handleTrackContextItem(itemId, track, activity, null, null);
    }

    /**
     * playContext and playContextId are used only by the two queue actions; every other branch
     * ignores them.
     */
    public static boolean handleTrackContextItem(int itemId, final Track track, final FragmentActivity activity,
                                                 PlayContext playContext, String playContextId) {

        String action;

        if (itemId == R.id.action_queue_as_next) {
            action = "Add To Queue As Next";
            MusicFactory.getInstance().queueTrackAsNext(track, playContext, playContextId);
        } else if (itemId == R.id.action_queue_as_last) {
            action = "Add To Queue As Last";
            MusicFactory.getInstance().queueTrackAsLast(track, playContext, playContextId);
        } else if (itemId == R.id.action_track_radio) {
            action = "Radio";

            // On a basic subscription Radio opens the upgrade dialog instead of starting playback,
            // but the "Radio" event is still tagged below.
            if (UserSession.getInstance().getUserSubscription().isBasicSubscription()) {
                UpgradeFullscreenDialog.show(activity);
            } else {
                MusicFactory.getInstance().playTrackRadio(track, activity.getSupportFragmentManager());
            }
        } else if (itemId == R.id.action_add_to_playlist) {
            action = "Add To Playlist";
            PlaylistFactory.getInstance().addTrackToPlaylist(track);
        } else if (itemId == R.id.action_add_to_favorites) {
            action = "Add To Favorites";

            TrackFactory.getInstance()
                    .getAddTrackToFavoritesObservable(track)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<Void>() {
                        @Override
                        public void onNext(Void aVoid) {
                            ToastUtils.show(R.string.added_to_favorites, Toast.LENGTH_SHORT);
                        }

                        @Override
                        public void onError(RestError e) {
                            super.onError(e);

                            if (!e.isHandled()) {
                                if (e.isNetworkError()) {
                                    ToastUtils.showNetworkError();
                                } else {
                                    ToastUtils.show(R.string.could_not_add_to_favorites, Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    });
        } else if (itemId == R.id.action_remove_from_favorites) {
            action = "Remove From Favorites";
            DialogFactory.getInstance().showRemoveFromFavoritesDialog(activity.getSupportFragmentManager(), track, null);
        } else if (itemId == R.id.action_show_album) {
            action = "Go To Album";
            NavigationFactory.getInstance().showAlbum(track, activity);
        } else if (itemId == R.id.action_show_artist) {
            action = "Go To Artist";
            NavigationFactory.getInstance().showArtist(track, activity);
        } else if (itemId == R.id.action_show_track_info) {
            action = "Track Info";
            DialogFactory.getInstance().showContributorsForTrackDialog(activity.getSupportFragmentManager(), track.getTrackId());
        } else if (itemId == R.id.action_share) {
            action = "Share";

            DialogFactory.getInstance().showShareTrackDialog(activity, activity.getSupportFragmentManager(), track);
        } else {
            return false;
        }

        // Analytics gets the plain title, while the menu header shows the title with its version.
        LocalyticsService.getInstance().tagEventContextMenuSummary(action,
                track.getTrackId(),
                track.getTitle(),
                "Track");

        return true;
    }
}
