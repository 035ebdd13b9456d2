/*
 * Produces track data for favorites and playback as lazy Observables. For the logged-in user,
 * favorite tracks are fetched over REST, and a response that came from the network replaces the
 * copies in RuntimeCache and TrackDao. When the items list is null, the code falls back to
 * RuntimeCache and then to TrackDao. A stream URL comes either from a decrypted offline file or
 * from the online path. That path reuses a URL stored in StreamUrlDao and held by MediaProxy when
 * its sound quality is high enough, and otherwise requests a fresh one from TrackService and
 * stores it. Stream lookups report their timing and result to GoogleAnalyticsFactory.
 */
package com.sellenia.wamp.module;

import android.util.Pair;

import com.sellenia.wamp.cache.RuntimeCache;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.database.dao.StreamUrlDao;
import com.sellenia.wamp.database.dao.TrackDao;
import com.sellenia.wamp.enums.PlayContext;
import com.sellenia.wamp.enums.SoundQuality;
import com.sellenia.wamp.enums.StreamResponseType;
import com.sellenia.wamp.factory.GoogleAnalyticsFactory;
import com.sellenia.wamp.factory.TrackFactory;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.FavoriteTrack;
import com.sellenia.wamp.model.JsonList;
import com.sellenia.wamp.model.PlayQueueTrack;
import com.sellenia.wamp.model.PlayQueueTrackMetadata;
import com.sellenia.wamp.model.StreamUrl;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.player.MediaProxy;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.rest.RestUtils;
import com.sellenia.wamp.security.EncryptionManager;
import com.sellenia.wamp.security.EncryptionStrategy;
import com.sellenia.wamp.service.TrackService;
import com.sellenia.wamp.service.UserService;

import java.util.List;

import retrofit.client.Response;

import rx.Observable;
import rx.Subscriber;

public class TrackModule {
    private static TrackModule instance;

    private TrackModule() {
    }

    public static TrackModule getInstance() {
        if (instance == null) {
            instance = new TrackModule();
        }
        return instance;
    }

    /**
     * If the id matches the session login, the network result is cached and local fallbacks can
     * fill a null list. Any other id gets the network result only, with no caching. Errors are
     * held in error and delivered after both branches, so a RestError ends in onError with no
     * onNext.
     */
    public Observable<List<FavoriteTrack>> getFavoriteTracks(final int userId) {
        return Observable.create(new Observable.OnSubscribe<List<FavoriteTrack>>() {
            @Override
            public void call(Subscriber<? super List<FavoriteTrack>> subscriber) {
                RestError error = null;
                List<FavoriteTrack> favoriteTracks = null;

                if (userId == UserSession.getInstance().getLogin().getUserId()) {
                    try {
                        Response response = UserService.getFavoriteTracks(userId);
                        favoriteTracks = RestUtils.getBodyAs(response, JsonList.FavoriteTrack.class).getItems();

                        // The caches are replaced only for a fresh network response, so a response
                        // served from an HTTP cache leaves RuntimeCache and the database as they
                        // are. Each store is cleared before the tracks are added, so favorites
                        // removed on the server also disappear locally.
                        if (favoriteTracks != null && RestUtils.isResponseFromNetwork(response)) {
                            RuntimeCache.getInstance().clearFavoriteTracks();
                            RuntimeCache.getInstance().addTracksToFavorites(favoriteTracks);

                            TrackDao.clearFavoriteTracks();
                            TrackDao.addTracksToFavorites(favoriteTracks);
                        }

                        // Fall back to the in-memory cache, then to the database
                        if (favoriteTracks == null) {
                            favoriteTracks = RuntimeCache.getInstance().getFavoriteTracks();
                        }

                        if (favoriteTracks == null) {
                            favoriteTracks = TrackDao.getFavoriteTracks();
                        }
                    } catch (RestError e) {
                        e.printStackTrace();
                        error = e;
                    }
                } else {
                    try {
                        Response response = UserService.getFavoriteTracks(userId);
                        // Favorites of another user are never written to RuntimeCache or TrackDao.
                        favoriteTracks = RestUtils.getBodyAs(response, JsonList.FavoriteTrack.class).getItems();
                    } catch (RestError e) {
                        e.printStackTrace();
                        error = e;
                    }
                }

                if (error != null) {
                    subscriber.onError(error);
                } else {
                    subscriber.onNext(favoriteTracks);
                    subscriber.onCompleted();
                }
            }
        });
    }

    /**
     * Emits exactly one pair per subscription and never calls onError. When EncryptionManager
     * returns no strategy for the track, the StreamUrl in the pair is null, so subscribers must
     * handle a null first element.
     */
    public Observable<Pair<StreamUrl, Track>> getOfflineStreamObservable(final Track track) {
        return Observable.create(new Observable.OnSubscribe<Pair<StreamUrl, Track>>() {
            @Override
            public void call(Subscriber<? super Pair<StreamUrl, Track>> subscriber) {
                long start = System.currentTimeMillis();
                StreamUrl streamUrl = null;
                EncryptionStrategy encryptionStrategy = EncryptionManager.getInstance().requestDecryption(track.getTrackId());
                if (encryptionStrategy != null) {
                    streamUrl = StreamUrl.createFromOffline(track.getTrackId(), encryptionStrategy.getPath());
                    // A strategy alone does not make the file playable; a null URL from
                    // createFromOffline sends the code down the fallback branch.
                    if (streamUrl.getUrl() != null) {
                        SoundQuality soundQuality = TrackFactory.getInstance().getOfflineTrackSoundQuality(track.getTrackId());
                        // A track with no stored offline quality is reported as LOW.
                        soundQuality = soundQuality != null ? soundQuality : SoundQuality.LOW;
                        streamUrl.setSoundQuality(soundQuality);
                        GoogleAnalyticsFactory.trackRetrieveStreamTiming(System.currentTimeMillis() - start, "OFFLINE");
                    } else {
                        // While the session is offline there is no online fallback, so the offline
                        // StreamUrl is marked OFFLINE_NOT_AVAILABLE and still emitted.
                        if (UserSession.getInstance().isOffline()) {
                            streamUrl.setStreamResponseType(StreamResponseType.OFFLINE_NOT_AVAILABLE);
                        } else {
                            // No offline file available, request the stream online instead
                            streamUrl = getOnlineStreamUrl(track, Utils.getSoundQualityForStreaming());
                        }
                    }
                }

                // Online failures reach the subscriber only inside the StreamUrl that
                // getOnlineStreamUrl builds, never as an Rx error.
                subscriber.onNext(new Pair<StreamUrl, Track>(streamUrl, track));
                subscriber.onCompleted();
            }
        });
    }

    public Observable<Pair<StreamUrl, Track>> getOnlineStreamObservable(final Track track, final SoundQuality soundQuality) {
        return Observable.create(new Observable.OnSubscribe<Pair<StreamUrl, Track>>() {
            @Override
            public void call(Subscriber<? super Pair<StreamUrl, Track>> subscriber) {
                // Any network failure is wrapped in the returned StreamUrl, so this observable
                // always emits one pair and completes.
                StreamUrl streamUrl = getOnlineStreamUrl(track, soundQuality);
                subscriber.onNext(new Pair<StreamUrl, Track>(streamUrl, track));
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Works in up to three steps. First it reuses the cached URL if that covers the requested
     * quality. Otherwise it asks TrackService, and reuses the cache if it covers the quality the
     * server actually returned. Failing both, it stores the new URL. Example by ordinal: cached 1
     * and requested 2 misses the first check; if the server answers with 1, the cached URL is used
     * at ordinal 1 and nothing new is stored.
     */
    private StreamUrl getOnlineStreamUrl(Track track, SoundQuality soundQuality) {
        StreamUrl streamUrl;
        long start = System.currentTimeMillis();

        String urlFromCache = StreamUrlDao.getUrlForTrack(track.getTrackId());
        SoundQuality cachedSoundQuality = StreamUrlDao.getSoundQualityForTrack(track.getTrackId());
        // A URL row in StreamUrlDao is not enough by itself; the URL must also be held by
        // MediaProxy before it counts as cached.
        boolean urlFromCacheIsCached = MediaProxy.isUrlCached(urlFromCache);

        if (isCacheOk(urlFromCacheIsCached, cachedSoundQuality, soundQuality)) {
            streamUrl = StreamUrl.createFromCache(track.getTrackId(), soundQuality, urlFromCache);
        } else {
            try {
                streamUrl = TrackService.getStreamUrl(track.getTrackId(), soundQuality, getPlaylistUuid(track));

                // Prefer the cached stream if it satisfies the quality actually returned by the server
                if (isCacheOk(urlFromCacheIsCached, cachedSoundQuality, streamUrl.getSoundQuality())) {
                    streamUrl = StreamUrl.createFromCache(track.getTrackId(), streamUrl.getSoundQuality(), urlFromCache);
                } else {
                    StreamUrlDao.addStreamUrlToCache(streamUrl);
                }
            } catch (RestError restError) {
                restError.printStackTrace();
                // This fallback ignores quality: a cached stream of any quality is played rather
                // than failing. Without a cached stream, the error travels inside the StreamUrl.
                if (urlFromCacheIsCached) {
                    streamUrl = StreamUrl.createFromCache(track.getTrackId(), cachedSoundQuality, urlFromCache);
                } else {
                    streamUrl = new StreamUrl(restError);
                }
            }
        }

        // The timing covers cache hits as well, so a short time can simply mean the stored URL was
        // reused.
        GoogleAnalyticsFactory.trackRetrieveStreamTiming(System.currentTimeMillis() - start, "ONLINE");
        GoogleAnalyticsFactory.trackRetrieveStream(streamUrl, track);

        return streamUrl;
    }

    /**
     * Both conditions are needed: the URL must be held by MediaProxy and its stored quality must
     * be at least the required one.
     */
    private boolean isCacheOk(boolean urlFromCacheIsCached, SoundQuality soundQualityFromCache, SoundQuality soundQuality) {
        return urlFromCacheIsCached && isCachedSoundQualitySufficient(soundQualityFromCache, soundQuality);
    }

    /**
     * Only a PlayQueueTrack whose metadata shows it is played from a playlist sends its
     * play-context id with the stream request. Every other track sends null.
     */
    private String getPlaylistUuid(Track track) {
        if (track instanceof PlayQueueTrack) {
            PlayQueueTrackMetadata playQueueTrackMetadata = ((PlayQueueTrack) track).getPlayQueueTrackMetadata();
            if (playQueueTrackMetadata != null && playQueueTrackMetadata.getPlayContext() == PlayContext.PLAYLIST) {
                return playQueueTrackMetadata.getPlayContextId();
            }
        }
        return null;
    }

    /**
     * Relies on the declaration order of SoundQuality, where a higher ordinal counts as equal or
     * better. For example, a cached ordinal of 2 covers requests of 0, 1 or 2 but not 3. A null
     * cached quality never covers a request.
     */
    private boolean isCachedSoundQualitySufficient(SoundQuality cachedSoundQuality, SoundQuality requestedSoundQuality) {
        return cachedSoundQuality != null && cachedSoundQuality.ordinal() >= requestedSoundQuality.ordinal();
    }
}
