/*
 * Holds one app-wide in-memory store of albums, reviews, track lists and playlists, plus the
 * favorite, offline and user collections. The first getInstance builds it and seeds favorite and
 * offline albums and playlists from AlbumDao and PlaylistDao; callers fill everything else through
 * the add methods. Each operation locks only the collection it touches, so work on different
 * collections does not block. Lookup caches are weak-keyed maps, while favorite, offline and user
 * collections hold their entries strongly until removed or cleared. List getters return fresh
 * copies, or null when the collection is empty.
 */
package com.sellenia.wamp.cache;

import android.util.SparseArray;

import com.sellenia.wamp.database.dao.AlbumDao;
import com.sellenia.wamp.database.dao.PlaylistDao;
import com.sellenia.wamp.enums.CriticsFavoritesItemType;
import com.sellenia.wamp.enums.DataSource;
import com.sellenia.wamp.model.Album;
import com.sellenia.wamp.model.AlbumReview;
import com.sellenia.wamp.model.FavoriteAlbum;
import com.sellenia.wamp.model.FavoriteArtist;
import com.sellenia.wamp.model.FavoritePlaylist;
import com.sellenia.wamp.model.FavoriteTrack;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.model.popyoular.AggregatedReview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class RuntimeCache {
    private static RuntimeCache instance;

    /**
     * Weak-keyed map: an entry can disappear once its boxed key is no longer strongly reachable,
     * so a get here or in the other WeakHashMap fields may return null even right after
     * containsKey returned true.
     */
    private Map<Integer, AggregatedReview> aggregatedReviews = new WeakHashMap<>();
    private Map<Integer, Album> albums = new WeakHashMap<>();
    private Map<Integer, AlbumReview> albumReviews = new WeakHashMap<>();
    private Map<Integer, List<Track>> albumTracks = new WeakHashMap<>();
    /**
     * Strong map from item type to the review map passed in; that inner map is stored by reference
     * as given.
     */
    private Map<CriticsFavoritesItemType, Map<Integer, AggregatedReview>> criticsFavorites = new HashMap<>();
    /**
     * Keyed by album id; SparseArray keeps keys sorted, so toList returns these favorites in
     * ascending id order.
     */
    private SparseArray<FavoriteAlbum> favoriteAlbums = new SparseArray<>();
    private SparseArray<FavoriteArtist> favoriteArtists = new SparseArray<>();
    private Map<String, FavoritePlaylist> favoritePlaylists = new HashMap<>();
    private SparseArray<FavoriteTrack> favoriteTracks = new SparseArray<>();
    private SparseArray<Album> offlineAlbums = new SparseArray<>();
    private Map<String, Playlist> offlinePlaylists = new HashMap<>();
    /**
     * Weak cache of fetched playlists keyed by UUID; addPlaylist also refreshes matching entries
     * in the user, favorite and offline maps.
     */
    private Map<String, Playlist> playlists = new WeakHashMap<>();
    private Map<String, Playlist> userPlaylists = new HashMap<>();

    /**
     * Seeding happens here, so the DAO calls run on whatever thread first calls getInstance.
     */
    private RuntimeCache() {
        initializeCache();
    }

    /**
     * Synchronized so concurrent first calls create and seed a single instance.
     */
    public static synchronized RuntimeCache getInstance() {
        if (instance == null) {
            instance = new RuntimeCache();
        }

        return instance;
    }

    /**
     * Runs once from the constructor while every collection is empty; null lists returned by a DAO
     * are ignored by the add methods.
     */
    private void initializeCache() {
        if (favoriteAlbums == null || favoriteAlbums.size() == 0) {
            addAlbumsToFavorites(AlbumDao.getFavoriteAlbums());
        }

        if (offlineAlbums == null || offlineAlbums.size() == 0) {
            addAlbumsToOffline(AlbumDao.getOfflineAlbums());
        }

        if (favoritePlaylists == null || favoritePlaylists.isEmpty()) {
            addPlaylistsToFavorites(PlaylistDao.getFavoritePlaylists());
        }

        if (offlinePlaylists == null || offlinePlaylists.isEmpty()) {
            addPlaylistsToOffline(PlaylistDao.getOfflinePlaylists());
        }
    }

    /**
     * Null reviews are ignored; a review with an id already present replaces the earlier one.
     */
    public void addAggregatedReview(AggregatedReview aggregatedReview) {
        if (aggregatedReview != null) {
            synchronized (aggregatedReviews) {
                aggregatedReviews.put(aggregatedReview.getId(), aggregatedReview);
            }
        }
    }

    public void addAlbum(Album album) {
        if (album != null) {
            synchronized (albums) {
                albums.put(album.getAlbumId(), album);
            }
        }
    }

    /**
     * Only reviews with non-empty text are stored, so getAlbumReview returns null for an album
     * whose review was null or blank.
     */
    public void addAlbumReview(int albumId, AlbumReview albumReview) {
        if (albumReview != null) {
            if (albumReview.getReview() != null && !albumReview.getReview().equals("")) {
                synchronized (albumReviews) {
                    albumReviews.put(albumId, albumReview);
                }
            }
        }
    }

    /**
     * Adds item by item, locking per item and skipping null entries inside the list.
     */
    public void addAlbumsToFavorites(List<FavoriteAlbum> favoriteAlbums) {
        if (favoriteAlbums != null) {
            for (FavoriteAlbum favoriteAlbum : favoriteAlbums) {
                addAlbumToFavorites(favoriteAlbum);
            }
        }
    }

    public void addAlbumToFavorites(FavoriteAlbum favoriteAlbum) {
        if (favoriteAlbum != null) {
            synchronized (favoriteAlbums) {
                favoriteAlbums.put(favoriteAlbum.getAlbumId(), favoriteAlbum);
            }
        }
    }

    public void addAlbumToOffline(Album album) {
        if (album != null) {
            synchronized (offlineAlbums) {
                offlineAlbums.put(album.getAlbumId(), album);
            }
        }
    }

    public void addAlbumsToOffline(List<Album> albums) {
        if (albums != null) {
            for (Album album : albums) {
                addAlbumToOffline(album);
            }
        }
    }

    /**
     * The list is kept by reference, so later changes to the caller's list show up in the cache.
     */
    public void addAlbumTracks(int albumId, List<Track> tracks) {
        if (tracks != null) {
            synchronized (albumTracks) {
                albumTracks.put(albumId, tracks);
            }
        }
    }

    public void addArtistsToFavorites(List<FavoriteArtist> artists) {
        if (artists != null) {
            for (FavoriteArtist artist : artists) {
                addArtistToFavorites(artist);
            }
        }
    }

    public void addArtistToFavorites(FavoriteArtist artist) {
        if (artist != null) {
            synchronized (favoriteArtists) {
                favoriteArtists.put(artist.getArtistId(), artist);
            }
        }
    }

    /**
     * A null map is ignored, but a null item type is accepted as a HashMap key.
     */
    public void addCriticsFavorites(CriticsFavoritesItemType criticsFavoritesItemType, Map<Integer, AggregatedReview> aggregatedReviews) {
        if (aggregatedReviews != null) {
            synchronized (criticsFavorites) {
                criticsFavorites.put(criticsFavoritesItemType, aggregatedReviews);
            }
        }
    }

    public void addPlaylistToOffline(Playlist playlist) {
        if (playlist != null) {
            synchronized (offlinePlaylists) {
                offlinePlaylists.put(playlist.getUuid(), playlist);
            }
        }
    }

    public void addPlaylistsToOffline(List<Playlist> offlinePlaylists) {
        if (offlinePlaylists != null) {
            for (Playlist playlist : offlinePlaylists) {
                addPlaylistToOffline(playlist);
            }
        }
    }

    /**
     * Needs a non-null UUID. The weak cache is always updated, but the user, favorite and offline
     * maps only have existing entries replaced, never new ones added. Each map is locked
     * separately, so another thread may see some maps updated and others not yet.
     */
    public void addPlaylist(Playlist playlist) {
        if (playlist != null && playlist.getUuid() != null) {
            synchronized (playlists) {
                playlists.put(playlist.getUuid(), playlist);
            }

            synchronized (userPlaylists) {
                if (userPlaylists.containsKey(playlist.getUuid())) {
                    userPlaylists.put(playlist.getUuid(), playlist);
                }
            }

            synchronized (favoritePlaylists) {
                if (favoritePlaylists.containsKey(playlist.getUuid())) {
                    // This map holds FavoritePlaylist values, so a new wrapper is built around the
                    // playlist instead of storing it directly.
                    favoritePlaylists.put(playlist.getUuid(), new FavoritePlaylist(playlist));
                }
            }

            synchronized (offlinePlaylists) {
                if (offlinePlaylists.containsKey(playlist.getUuid())) {
                    offlinePlaylists.put(playlist.getUuid(), playlist);
                }
            }
        }
    }

    public void addPlaylistsToFavorites(List<FavoritePlaylist> favoritePlaylists) {
        if (favoritePlaylists != null) {
            for (FavoritePlaylist favoritePlaylist : favoritePlaylists) {
                addPlaylistToFavorites(favoritePlaylist);
            }
        }
    }

    public void addPlaylistToFavorites(FavoritePlaylist favoritePlaylist) {
        if (favoritePlaylist != null) {
            synchronized (favoritePlaylists) {
                favoritePlaylists.put(favoritePlaylist.getUuid(), favoritePlaylist);
            }
        }
    }

    public void addTracksToFavorites(List<FavoriteTrack> favoriteTracks) {
        if (favoriteTracks != null) {
            for (FavoriteTrack favoriteTrack : favoriteTracks) {
                addTrackToFavorites(favoriteTrack);
            }
        }
    }

    public void addTrackToFavorites(FavoriteTrack favoriteTrack) {
        if (favoriteTrack != null) {
            synchronized (favoriteTracks) {
                favoriteTracks.put(favoriteTrack.getTrackId(), favoriteTrack);
            }
        }
    }

    /**
     * Unlike addPlaylist, the UUID is not checked, so a null UUID becomes a HashMap key.
     */
    public void addUserPlaylist(Playlist playlist) {
        if (playlist != null) {
            synchronized (userPlaylists) {
                userPlaylists.put(playlist.getUuid(), playlist);
            }
        }
    }

    public void addUserPlaylists(List<Playlist> playlists) {
        if (playlists != null) {
            for (Playlist playlist : playlists) {
                addUserPlaylist(playlist);
            }
        }
    }

    public void clearAlbums() {
        synchronized (albums) {
            albums.clear();
        }
    }

    public void clearAlbumTracks() {
        synchronized (albumTracks) {
            albumTracks.clear();
        }
    }

    /**
     * Only the three album collections are cleared; albumReviews, aggregatedReviews and
     * albumTracks keep their entries.
     */
    public void clearAllAlbums() {
        clearAlbums();
        clearFavoriteAlbums();
        clearOfflineAlbums();
    }

    public void clearAllArtists() {
        clearFavoriteArtists();
    }

    /**
     * Clears the four playlist maps one lock at a time, so the whole clear is not atomic across
     * them.
     */
    public void clearAllPlaylists() {
        clearFavoritePlaylists();
        clearOfflinePlaylists();
        clearPlaylists();
        clearUserPlaylists();
    }

    public void clearAllTracks() {
        clearAlbumTracks();
        clearFavoriteTracks();
    }

    public void clearFavoriteAlbums() {
        synchronized (favoriteAlbums) {
            favoriteAlbums.clear();
        }
    }

    public void clearFavoriteArtists() {
        synchronized (favoriteArtists) {
            favoriteArtists.clear();
        }
    }

    public void clearFavoritePlaylists() {
        synchronized (favoritePlaylists) {
            favoritePlaylists.clear();
        }

    }

    public void clearFavoriteTracks() {
        synchronized (favoriteTracks) {
            favoriteTracks.clear();
        }
    }

    public void clearOfflineAlbums() {
        synchronized (offlineAlbums) {
            offlineAlbums.clear();
        }
    }

    public void clearOfflinePlaylists() {
        synchronized (offlinePlaylists) {
            offlinePlaylists.clear();
        }
    }

    public void clearPlaylists() {
        synchronized (playlists) {
            playlists.clear();
        }
    }

    public void clearUserPlaylists() {
        synchronized (userPlaylists) {
            userPlaylists.clear();
        }
    }

    public boolean containsAlbum(int albumId) {
        synchronized (albums) {
            return albums.containsKey(albumId);
        }
    }

    public boolean containsAlbumTracks(int albumId) {
        synchronized (albumTracks) {
            return albumTracks.containsKey(albumId);
        }
    }

    /**
     * Checks only the weak cache, not the user, favorite or offline playlists.
     */
    public boolean containsPlaylist(String playlistUuid) {
        synchronized (playlists) {
            return playlists.containsKey(playlistUuid);
        }
    }

    /**
     * Removes the playlist from the weak cache alone; user, favorite and offline entries stay.
     */
    public void deletePlaylist(String playlistUuid) {
        synchronized (playlists) {
            playlists.remove(playlistUuid);
        }
    }

    /**
     * Removes only the user entry; the weak cache and the favorite and offline maps are untouched.
     */
    public void deleteUserPlaylist(String playlistUuid) {
        synchronized (userPlaylists) {
            userPlaylists.remove(playlistUuid);
        }
    }

    public AggregatedReview getAggregatedReview(int albumId) {
        synchronized (aggregatedReviews) {
            return aggregatedReviews.get(albumId);
        }
    }

    public Album getAlbum(int albumId) {
        synchronized (albums) {
            return albums.get(albumId);
        }
    }

    public AlbumReview getAlbumReview(int albumId) {
        synchronized (albumReviews) {
            return albumReviews.get(albumId);
        }
    }

    public List<Track> getAlbumTracks(int albumId) {
        synchronized (albumTracks) {
            return albumTracks.get(albumId);
        }
    }

    /**
     * Returns the stored map itself, so changes made by the caller alter the cached data.
     */
    public Map<Integer, AggregatedReview> getCriticsFavorites(CriticsFavoritesItemType criticsFavoritesItemType) {
        synchronized (criticsFavorites) {
            return criticsFavorites.get(criticsFavoritesItemType);
        }
    }

    /**
     * Returns null rather than an empty list when nothing is held; otherwise a new list in
     * ascending album id order.
     */
    public List<FavoriteAlbum> getFavoriteAlbums() {
        synchronized (favoriteAlbums) {
            return (favoriteAlbums.size() == 0) ? null : toList(favoriteAlbums);
        }
    }

    public List<FavoriteArtist> getFavoriteArtists() {
        synchronized (favoriteArtists) {
            return (favoriteArtists.size() == 0) ? null : toList(favoriteArtists);
        }
    }

    public List<FavoritePlaylist> getFavoritePlaylists() {
        synchronized (favoritePlaylists) {
            // HashMap values come back in no defined order, unlike the SparseArray-backed getters.
            return (favoritePlaylists.isEmpty()) ? null : new ArrayList<>(favoritePlaylists.values());
        }
    }

    public List<FavoriteTrack> getFavoriteTracks() {
        synchronized (favoriteTracks) {
            return (favoriteTracks.size() == 0) ? null : toList(favoriteTracks);
        }
    }

    public List<Album> getOfflineAlbums() {
        synchronized (offlineAlbums) {
            return (offlineAlbums.size() == 0) ? null : toList(offlineAlbums);
        }
    }

    public List<Playlist> getOfflinePlaylists() {
        synchronized (offlinePlaylists) {
            return (offlinePlaylists.isEmpty()) ? null : new ArrayList<>(offlinePlaylists.values());
        }
    }

    /**
     * Sets the data source on the cached object itself, so every holder of that instance sees it
     * marked as coming from memory.
     */
    public Playlist getPlaylist(String playlistUuid) {
        synchronized (playlists) {
            Playlist playlist = playlists.get(playlistUuid);

            if (playlist != null) {
                playlist.setDataSource(DataSource.MEMORY);
            }

            return playlist;
        }
    }

    public List<Playlist> getUserPlaylists() {
        synchronized (userPlaylists) {
            return userPlaylists.isEmpty() ? null : new ArrayList<>(userPlaylists.values());
        }
    }

    /**
     * Removing an id that is absent leaves the array unchanged.
     */
    public void removeAlbumFromFavorites(int albumId) {
        synchronized (favoriteAlbums) {
            favoriteAlbums.remove(albumId);
        }
    }

    public void removeAlbumFromOffline(int albumId) {
        synchronized (offlineAlbums) {
            offlineAlbums.remove(albumId);
        }
    }

    public void removeArtistFromFavorites(int artistId) {
        synchronized (favoriteArtists) {
            favoriteArtists.remove(artistId);
        }
    }

    public void removePlaylistFromFavorites(String playlistUuid) {
        synchronized (favoritePlaylists) {
            favoritePlaylists.remove(playlistUuid);
        }
    }

    public void removePlaylistFromOffline(String playlistUuid) {
        synchronized (offlinePlaylists) {
            offlinePlaylists.remove(playlistUuid);
        }
    }

    public void removeTrackFromFavorites(int trackId) {
        synchronized (favoriteTracks) {
            favoriteTracks.remove(trackId);
        }
    }

    /**
     * Copies values in index order, which for a SparseArray is ascending key order; callers invoke
     * it while holding that array's lock.
     */
    private <T> ArrayList<T> toList(SparseArray<T> input) {
        ArrayList<T> output = new ArrayList<>();

        for (int i = 0; i < input.size(); i++) {
            output.add(input.valueAt(i));
        }

        return output;
    }
}
