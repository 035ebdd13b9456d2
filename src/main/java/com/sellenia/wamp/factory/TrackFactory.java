/*
 * Gathers track operations in one singleton, mostly thin wrappers around DAOs, remote services and
 * RuntimeCache. Remote work is wrapped in Observables built with Observable.create, so it runs at
 * each subscription, on the subscribing thread unless the caller sets a scheduler, and a RestError
 * reaches onError. Album tracks come from the runtime cache, then the database, then the album
 * service, with results written back. Removing offline tracks pauses a running DownloadManager,
 * removes rows, files and unused album artwork, then restarts it; two inner tasks move queue reads
 * and removal off the calling thread.
 */
package com.sellenia.wamp.factory;

import android.widget.Toast;

import com.sellenia.wamp.R;
import com.sellenia.wamp.async.ParallelAsyncTask;
import com.sellenia.wamp.cache.RuntimeCache;
import com.sellenia.wamp.database.dao.AlbumTracksDao;
import com.sellenia.wamp.database.dao.EncryptedTracksDao;
import com.sellenia.wamp.database.dao.OfflineTracksDao;
import com.sellenia.wamp.database.dao.TrackDao;
import com.sellenia.wamp.enums.DownloadServiceState;
import com.sellenia.wamp.enums.OfflineTrackState;
import com.sellenia.wamp.enums.SoundQuality;
import com.sellenia.wamp.enums.StorageLocation;
import com.sellenia.wamp.interfaces.OfflineTracksRetrievedListener;
import com.sellenia.wamp.model.Artist;
import com.sellenia.wamp.model.Contributor;
import com.sellenia.wamp.model.FavoriteTrack;
import com.sellenia.wamp.model.JsonList;
import com.sellenia.wamp.model.OfflineTrack;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.offline.ArtworkDownloadManager;
import com.sellenia.wamp.offline.DownloadManager;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.service.AlbumService;
import com.sellenia.wamp.service.ArtistService;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.service.TrackService;
import com.sellenia.wamp.service.UserService;
import com.sellenia.wamp.util.ToastUtils;

import java.util.List;

import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action1;

public class TrackFactory
{
    private static TrackFactory instance;

    private TrackFactory()
    {
    }

    public static TrackFactory getInstance()
    {
        if (instance == null)
        {
            instance = new TrackFactory();
        }

        return instance;
    }

    public Observable<Void> getAddTrackToFavoritesObservable(final Track track)
    {
        return Observable.create(new Observable.OnSubscribe<Void>()
        {
            @Override
            public void call(Subscriber<? super Void> subscriber)
            {
                // Tagging happens at subscription, before the remote call, so it is recorded even
                // when the call fails.
                LocalyticsService.getInstance().tagEventFavoriteContentTrack(track, "Add");

                try
                {
                    FavoriteTrack favoriteTrack = new FavoriteTrack(track);

                    // add to tidal
                    UserService.addFavoriteTrack(favoriteTrack.getTrackId());

                    // add to runtimeCache
                    List<FavoriteTrack> list = RuntimeCache.getInstance().getFavoriteTracks();
                    // An empty runtime cache is first filled from the database, so adding one
                    // entry does not leave the cache holding only that track.
                    if (list == null || list.isEmpty())
                    {
                        list = TrackDao.getFavoriteTracks();
                        if (list != null)
                        {
                            RuntimeCache.getInstance().addTracksToFavorites(list);
                        }
                    }
                    RuntimeCache.getInstance().addTrackToFavorites(favoriteTrack);

                    // add to persistence
                    TrackDao.addTrackToFavorites(favoriteTrack);

                    // The value is null because the type is Void; subscribers only learn that the
                    // add finished.
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                }
                catch (RestError e)
                {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Null input returns null without calling the DAO; otherwise the DAO's returned list is passed
     * on.
     */
    public List<OfflineTrack> addOfflineTracks(List<OfflineTrack> offlineTracks)
    {
        return offlineTracks == null ? null : OfflineTracksDao.addOfflineTracks(offlineTracks);
    }

    protected void clearAllTracks()
    {
        RuntimeCache.getInstance().clearAllTracks();
        TrackDao.clearAllTracks();
    }

    protected void clearOfflineTracks()
    {
        OfflineTracksDao.clearOfflineTracks();
    }

    /**
     * A list counts as ready when its first track is stream ready; only the first track is
     * checked. A cached ready list returns at once. When neither cache nor database has the album,
     * it is fetched and stored only in the runtime cache. A stored list that is not ready is
     * refetched and written back to the database. An empty list, cached or stored, is returned as
     * it is and never fetched.
     */
    public List<Track> getAlbumTracks(int albumId) throws RestError
    {
        // try first from cache
        List<Track> list = RuntimeCache.getInstance().getAlbumTracks(albumId);
        if (list == null || list.size() <= 0 || !list.get(0).isStreamReady())
        {
            // try from persistence
            if (list == null)
            {
                // The database is consulted only when the cache had nothing; a cached list that is
                // empty or not ready goes straight to the checks below.
                list = AlbumTracksDao.getAlbumTracks(albumId);
            }

            // Records whether cache and database both lacked the album, before the fetch replaces
            // list.
            boolean tracksInitiallyEmpty = list == null;

            // fetch from tidal when nothing is persisted or the tracks aren't stream ready
            boolean updateTrackCache = list == null || list.size() > 0 && !list.get(0).isStreamReady();

            // load from tidal if asked
            if (updateTrackCache)
            {
                try
                {
                    // try to load from tidal
                    list = AlbumService.getTracks(albumId).getItems();
                }
                catch (RestError retrofitError)
                {
                    retrofitError.printStackTrace();
                    // if its not an offline album throw the error
                    if (!AlbumFactory.getInstance().isOfflineAlbum(albumId))
                    {
                        throw retrofitError;
                    }
                }

                // update the persistence cache only if the tracks were already persisted
                if (!tracksInitiallyEmpty)
                {
                    TrackDao.updateTracks(list);
                }
            }

            // Runs on every path through this branch, including the swallowed-failure case, so a
            // null list can end up in the runtime cache.
            RuntimeCache.getInstance().addAlbumTracks(albumId, list);
        }

        return list;
    }

    /**
     * Calls getAlbumTracks at subscription, so its database and network work runs on the
     * subscribing thread; an error rethrown there, for an album that is not offline, reaches
     * onError.
     */
    public Observable<List<Track>> getAlbumTracksObservable(final int albumId)
    {
        return Observable.create(new Observable.OnSubscribe<List<Track>>()
        {
            @Override
            public void call(Subscriber<? super List<Track>> subscriber)
            {
                try
                {
                    List<Track> list = getAlbumTracks(albumId);
                    subscriber.onNext(list);
                    subscriber.onCompleted();
                }
                catch (RestError e)
                {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        });
    }

    public Observable<List<Track>> getArtistRadioObservable(final Artist artist, final int offset, final int limit)
    {
        return Observable.create(new Observable.OnSubscribe<List<Track>>()
        {
            @Override
            public void call(Subscriber<? super List<Track>> subscriber)
            {
                try
                {
                    // Tagged before the request, so failed requests are counted as well.
                    LocalyticsService.getInstance().tagEventRadioArtist(artist);
                    List<Track> tracks = ArtistService.getRadio(artist.getArtistId(), offset, limit).getItems();

                    if (tracks == null || tracks.isEmpty())
                    {
                        // No search results for this artist
                        ToastUtils.show(R.string.no_radio_results_for_artist, Toast.LENGTH_SHORT);
                    }

                    // An empty or null result is still emitted after the toast, so subscribers
                    // must handle null.
                    subscriber.onNext(tracks);
                    subscriber.onCompleted();
                }
                catch (RestError e)
                {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        });
    }

    public Observable<List<Contributor>> getContributorsForTrackObservable(final int trackId)
    {
        return Observable.create(new Observable.OnSubscribe<List<Contributor>>()
        {
            @Override
            public void call(Subscriber<? super List<Contributor>> subscriber)
            {
                try
                {
                    // The item list is emitted as it is, which may be empty.
                    List<Contributor> contributors = TrackService.getContributors(trackId).getItems();
                    subscriber.onNext(contributors);
                    subscriber.onCompleted();
                }
                catch (RestError e)
                {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * Returns at once; the listener is called later from onPostExecute with the DAO result.
     */
    public void getAllOfflineTracksInQueue(final OfflineTracksRetrievedListener listener)
    {
        new GetAllOfflineTracksInQueueTask(listener).executeParallel();
    }

    public SoundQuality getOfflineTrackSoundQuality(int trackId)
    {
        String soundQualityString = OfflineTracksDao.getOfflineTrackSoundQuality(trackId);
        // The stored text becomes a SoundQuality only when SoundQuality.isValid accepts it;
        // otherwise the result is null.
        return SoundQuality.isValid(soundQualityString) ? SoundQuality.getEnum(soundQualityString) : null;
    }

    public OfflineTrackState getOfflineTrackState(int trackId)
    {
        return OfflineTracksDao.getOfflineTrackState(trackId);
    }

    public StorageLocation getOfflineTrackStorageLocation(int trackId)
    {
        return OfflineTracksDao.getOfflineTrackStorageLocation(trackId);
    }

    public Observable<JsonList<Track>> getTopTracksByArtistObservable(final int artistId, final int offset, final int limit)
    {
        return Observable.create(new Observable.OnSubscribe<JsonList<Track>>()
        {
            @Override
            public void call(Subscriber<? super JsonList<Track>> subscriber)
            {
                try
                {
                    // Unlike the radio observables, this emits the whole JsonList rather than just
                    // its items.
                    JsonList<Track> tracks = ArtistService.getTopTracks(artistId, offset, limit);
                    subscriber.onNext(tracks);
                    subscriber.onCompleted();
                }
                catch (RestError restError)
                {
                    restError.printStackTrace();
                    subscriber.onError(restError);
                }
            }
        });
    }

    public Observable<Track> getTrackObservable(final int trackId)
    {
        return Observable.create(new Observable.OnSubscribe<Track>()
        {
            @Override
            public void call(Subscriber<? super Track> subscriber)
            {
                try
                {
                    // The database copy is preferred; the service is asked only when there is
                    // none, and its result is emitted without being stored.
                    Track track = TrackDao.getTrack(trackId);
                    if (track == null)
                    {
                        track = TrackService.getTrack(trackId);
                    }
                    subscriber.onNext(track);
                    subscriber.onCompleted();
                }
                catch (RestError e)
                {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        });
    }

    public Observable<List<Track>> getTrackRadioObservable(final Track track, final int limit)
    {
        return Observable.create(new Observable.OnSubscribe<List<Track>>()
        {
            @Override
            public void call(Subscriber<? super List<Track>> subscriber)
            {
                try
                {
                    // Tagged before the request, so a failed radio request is still counted.
                    LocalyticsService.getInstance().tagEventRadioTrack(track);
                    List<Track> tracks = TrackService.getRadio(track.getTrackId(), limit).getItems();

                    if (tracks == null || tracks.isEmpty())
                    {
                        // No search results for this track
                        ToastUtils.show(R.string.no_radio_results_for_track, Toast.LENGTH_SHORT);
                    }

                    // As with artist radio, an empty or null list is still emitted, after the
                    // toast.
                    subscriber.onNext(tracks);
                    subscriber.onCompleted();
                }
                catch (RestError e)
                {
                    e.printStackTrace();
                    subscriber.onError(e);
                }
            }
        });
    }

    public boolean encryptedTrackExists(int trackId)
    {
        return EncryptedTracksDao.encryptedTrackExists(trackId);
    }

    public boolean isFavoriteTrack(int trackId)
    {
        return TrackDao.isFavoriteTrack(trackId);
    }

    public boolean isOfflineTrack(int trackId)
    {
        return OfflineTracksDao.isOfflineTrack(trackId);
    }

    public boolean isOfflineTrackEncrypted(int trackId)
    {
        return EncryptedTracksDao.isOfflineTrackEncrypted(trackId);
    }

    /**
     * Unlike adding, the tag is sent when the Observable is built, not at subscription, and the
     * Observable comes straight from UserService. The caches are changed in doOnNext, so only
     * after the remote removal emits a response; an error leaves both cache and database
     * unchanged.
     */
    public Observable<Response> getRemoveTrackFromFavoritesObservable(final Track track)
    {
        // tag localytics
        LocalyticsService.getInstance().tagEventFavoriteContentTrack(track, "Remove");

        return UserService.removeFavoriteTrack(track.getTrackId()).doOnNext(new Action1<Response>()
        {
            @Override
            public void call(Response response)
            {
                RuntimeCache.getInstance().removeTrackFromFavorites(track.getTrackId());
                TrackDao.removeTrackFromFavorites(track.getTrackId());
            }
        });
    }

    protected void removeOfflineTracksAsync(List<Track> offlineTracks)
    {
        // Returns at once; the removal runs on a ParallelAsyncTask.
        new RemoveOfflineTracksTask(offlineTracks).executeParallel();
    }

    public byte[] getEncryptedTrackData(int trackId)
    {
        return EncryptedTracksDao.getEncryptedTrackData(trackId);
    }

    public void removeOfflineTracks(List<Track> offlineTracks)
    {
        if (offlineTracks == null)
        {
            return;
        }

        // stop manager while removing offline content
        DownloadServiceState downloadServiceState = DownloadManager.getInstance().getState();
        // The saved state decides the restart below too, so only a manager that was DOWNLOADING is
        // paused and started again, and one that was idle or paused stays that way.
        if (downloadServiceState == DownloadServiceState.DOWNLOADING)
        {
            DownloadManager.getInstance().pause();
        }

        // Files, artwork and queue entries are handled only for the tracks this returns, not for
        // the input list.
        List<Track> trackList = OfflineTracksDao.removeOfflineTracks(offlineTracks);
        if (trackList != null)
        {
            for (Track track : trackList)
            {
                // delete the offline track file
                StorageFactory.getInstance().deleteFile(track.getTrackId());

                // if we're not using this album artwork, delete it
                int count = OfflineTracksDao.getNumberOfOfflinedTracksUsingArtwork(track.getAlbumId());
                if (count == 0)
                {
                    ArtworkDownloadManager.getInstance().removeAlbumArtworkAsync(track.getAlbumId());
                }
            }

            // Queue entries are dropped after the files are gone and before any restart, so the
            // restarted manager does not pick these tracks up.
            DownloadManager.getInstance().removeFromQueue(trackList);
        }

        // start download manager service when done
        if (downloadServiceState == DownloadServiceState.DOWNLOADING)
        {
            DownloadManager.getInstance().start();
        }
    }

    public void setEncryptedTrackData(int trackId, byte[] encryptedTrackData, boolean isEncrypted)
    {
        EncryptedTracksDao.setEncryptedTrackData(trackId, encryptedTrackData, isEncrypted);
    }

    public void setEncryptedTrackEncrypted(int trackId, boolean isEncrypted)
    {
        EncryptedTracksDao.setEncryptedTrackEncrypted(trackId, isEncrypted);
    }

    public void setOfflineTrackSoundQuality(OfflineTrack offlineTrack)
    {
        // Each setter writes one field from the given OfflineTrack, keyed by its track id; the
        // object's other fields are ignored.
        OfflineTracksDao.setOfflineTrackSoundQuality(offlineTrack.getSoundQuality(), offlineTrack.getTrackId());
    }

    public void setOfflineTrackFileSize(OfflineTrack offlineTrack)
    {
        OfflineTracksDao.setOfflineTrackFileSize(offlineTrack.getFileSize(), offlineTrack.getTrackId());
    }

    public void setOfflineTrackState(OfflineTrack offlineTrack)
    {
        OfflineTracksDao.setOfflineTrackState(offlineTrack.getState(), offlineTrack.getTrackId());
    }

    public void setOfflineTrackStorageLocation(OfflineTrack offlineTrack)
    {
        OfflineTracksDao.setOfflineTrackStorageLocation(offlineTrack.getStorageLocation(), offlineTrack.getTrackId());
    }

    /**
     * The DAO read runs in doInBackground and its result goes to the listener in onPostExecute;
     * the listener is used without a null check.
     */
    private class GetAllOfflineTracksInQueueTask extends ParallelAsyncTask<Void, Void, List<OfflineTrack>>
    {
        private OfflineTracksRetrievedListener listener;

        public GetAllOfflineTracksInQueueTask(OfflineTracksRetrievedListener listener)
        {
            this.listener = listener;
        }

        @Override
        protected List<OfflineTrack> doInBackground(Void... values)
        {
            return OfflineTracksDao.getAllOfflineTracksInQueue();
        }

        @Override
        protected void onPostExecute(List<OfflineTrack> offlineTracks)
        {
            listener.onQueuedOfflineTracksRetrieved(offlineTracks);
        }
    }

    /**
     * A non-static inner class, so doInBackground can call the outer removeOfflineTracks; the
     * pause and restart of DownloadManager therefore happen on the background thread.
     */
    private class RemoveOfflineTracksTask extends ParallelAsyncTask<Void, Void, Void>
    {
        private List<Track> offlineTracks;

        public RemoveOfflineTracksTask(List<Track> offlineTracks)
        {
            this.offlineTracks = offlineTracks;
        }

        @Override
        protected Void doInBackground(Void... values)
        {
            removeOfflineTracks(offlineTracks);

            return null;
        }
    }
}
