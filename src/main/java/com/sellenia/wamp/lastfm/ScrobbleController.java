/*
 * Decides when plays go to the scrobble service and sends them off the calling thread. One lazily
 * created instance holds the session key, loaded from SecurePreferences and replaced by
 * authentication or clearing, plus the now-playing and last-scrobbled tracks that block repeat
 * sends. Public methods check authentication and session flags, then subscribe a private
 * Observable on the io scheduler that calls the server. Plays made while offline, or whose send
 * hits an IOException, are stored through ScrobbleTracksDao and replayed by
 * scrobbleOfflinePlayedTracks.
 */
package com.sellenia.wamp.lastfm;

import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.database.dao.ScrobbleTracksDao;
import com.sellenia.wamp.factory.LastFmServerFactory;
import com.sellenia.wamp.model.ScrobbleTrack;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.util.SecurePreferences;

import java.io.IOException;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class ScrobbleController
{
    private static ScrobbleController instance;
    private LastFmScrobbleServer server;
    /**
     * Empty means not authenticated, since isAuthenticated tests only its length.
     */
    private String sessionKey = "";

    /**
     * Last track announced as now playing; updateNowPlaying skips a track equal to it.
     */
    private Track nowPlaying;
    /**
     * Last track scrobbled; isScrobbleCriteriaMet refuses a track equal to it, so a play is
     * scrobbled at most once until trackChanged clears it.
     */
    private Track lastScrobbled;

    private ScrobbleController()
    {
        if (server == null)
            server = LastFmServerFactory.getInstance().getServer();

        // Reusing the stored key keeps a saved session across restarts.
        SecurePreferences sp = SecurePreferences.getInstance();
        this.sessionKey = sp.getString("lastfm_sessionkey", "");
    }

    public static ScrobbleController getInstance()
    {
        if (instance == null)
            instance = new ScrobbleController();

        return instance;
    }

    /**
     * The password is not sent: the token is md5(username + md5(password)). On success the key is
     * kept in memory and in preferences, and the stored password is overwritten with an empty
     * string. Nothing runs until subscription.
     */
    public Observable<Void> getAuthenticateObservable(final String username, final String password)
    {
        return Observable.create(new Observable.OnSubscribe<Void>()
        {
            @Override
            public void call(Subscriber<? super Void> subscriber)
            {
                String corePassword = MD5.getInstance().hash(password);
                String token = MD5.getInstance().hash(username + corePassword);

                try
                {
                    SimpleLastFmServer secServer = LastFmServerFactory.getInstance().getSecureServer();
                    Session session = secServer.getMobileSession(username, token);

                    ScrobbleController.this.sessionKey = session.getKey();

                    SecurePreferences sp = SecurePreferences.getInstance();
                    sp.putString("lastfm_sessionkey", session.getKey());
                    sp.putString("lastfm_user", username);
                    sp.putString("lastfm_password", "");
                    sp.apply();

                    // A session whose key is empty counts as a failure, and onError then receives
                    // null rather than an exception.
                    if (isAuthenticated())
                    {
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                    }
                    else
                    {
                        subscriber.onError(null);
                    }
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                    subscriber.onError(t);
                }
            }
        });
    }

    public Observable<Void> getClearCredentialsObservable()
    {
        return Observable.create(new Observable.OnSubscribe<Void>()
        {
            @Override
            public void call(Subscriber<? super Void> subscriber)
            {
                clearCredentials();
                subscriber.onNext(null);
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Server errors are only logged, so the subscriber always completes.
     */
    private Observable<Void> getRemoveNowPlayingObservable(final Track track)
    {
        return Observable.create(new Observable.OnSubscribe<Void>()
        {
            @Override
            public void call(Subscriber<? super Void> subscriber)
            {
                if (server != null)
                {
                    try
                    {
                        server.removeNowPlaying(track.getArtist(),
                                track.getTitle(),
                                track.getAlbum(),
                                track.getDuration(),
                                null,
                                sessionKey);
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                    }
                }
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Stores the play under the current Unix time for a later offline pass.
     */
    private Observable<Void> getSaveScrobbleObservable(final Track track)
    {
        return Observable.create(new Observable.OnSubscribe<Void>()
        {
            @Override
            public void call(Subscriber<? super Void> subscriber)
            {
                // Seconds since the epoch cast to int; 1,700,000,000,000 ms gives 1,700,000,000.
                int timestamp = (int) (System.currentTimeMillis() / 1000);
                ScrobbleTracksDao.addTrack(new ScrobbleTrack(track, timestamp));
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Sends stored plays in list order with their saved timestamps, removing each only after its
     * scrobble returns, so the first failure stops the loop and leaves that track and later ones
     * stored for the next pass.
     */
    private Observable<Void> getScrobbleOfflinePlayedTracksObservable()
    {
        return Observable.create(new Observable.OnSubscribe<Void>()
        {
            @Override
            public void call(Subscriber<? super Void> subscriber)
            {
                List<ScrobbleTrack> scrobbleTracks = ScrobbleTracksDao.getScrobbleTracks();

                if (server != null && scrobbleTracks != null && scrobbleTracks.size() > 0)
                {
                    try
                    {
                        for (ScrobbleTrack track : scrobbleTracks)
                        {
                            server.scrobbleTrack(track.getArtist(),
                                    track.getTitle(),
                                    track.getAlbum(),
                                    track.getTimestamp(),
                                    track.getDuration(),
                                    null,
                                    "",
                                    sessionKey);
                            ScrobbleTracksDao.removeTrack(track);
                        }
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                    }
                }
                subscriber.onCompleted();
            }
        });
    }

    private Observable<Void> getScrobbleTrackObservable(final Track track)
    {
        return Observable.create(new Observable.OnSubscribe<Void>()
        {
            @Override
            public void call(Subscriber<? super Void> subscriber)
            {
                if (server != null)
                {
                    // The timestamp is taken when the send starts, which is when the scrobble
                    // criteria were met, and is reused if the play has to be stored.
                    int timestamp = (int) (System.currentTimeMillis() / 1000);
                    try
                    {
                        server.scrobbleTrack(track.getArtist(),
                                track.getTitle(),
                                track.getAlbum(),
                                timestamp,
                                track.getDuration(),
                                null,
                                "",
                                sessionKey);
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                        // A play that did not reach the server is kept for the offline scrobble pass.
                        if (t instanceof IOException)
                        {
                            ScrobbleTracksDao.addTrack(new ScrobbleTrack(track, timestamp));
                        }
                    }
                }
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Server errors are only logged, so the subscriber always completes.
     */
    private Observable<Void> getUpdateNowPlayingObservable(final Track track)
    {
        return Observable.create(new Observable.OnSubscribe<Void>()
        {
            @Override
            public void call(Subscriber<? super Void> subscriber)
            {
                if (server != null)
                {
                    try
                    {
                        server.updateNowPlaying(track.getArtist(), track.getTitle(), track.getAlbum(), track.getDuration(), null, sessionKey);
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                    }
                }
                subscriber.onCompleted();
            }
        });
    }

    /**
     * After this, isAuthenticated is false until authentication succeeds again.
     */
    public void clearCredentials()
    {
        sessionKey = "";

        SecurePreferences sp = SecurePreferences.getInstance();
        sp.putString("lastfm_sessionkey", "");
        sp.putString("lastfm_user", "");
        sp.putString("lastfm_password", "");
        sp.apply();
    }

    public boolean isAuthenticated()
    {
        return sessionKey.length() != 0;
    }

    public void clearAllOfflinePlayedTracks()
    {
        ScrobbleTracksDao.clearAllTracks();
    }

    /**
     * Position is in milliseconds and duration in seconds. A 200 s track qualifies at 100000 ms
     * since 100 >= 100; a 600 s track qualifies from 241000 ms, since 241 > 240, well before half.
     * Tracks under 30 s never qualify.
     */
    private boolean isScrobbleCriteriaMet(Track track, int position)
    {
        if (track.equals(lastScrobbled))
            return false;

        if (track.getDuration() < 30)
            return false;

        if (position / 1000 >= track.getDuration() / 2 ||
                position / 1000 > 240)
        {
            return true;
        }

        return false;
    }

    public void removeNowPlaying(Track track)
    {
        // Only sent when the track is the current now-playing one.
        if (track != null && track.equals(nowPlaying) && isAuthenticated())
        {
            getRemoveNowPlayingObservable(track)
                    .subscribeOn(Schedulers.io())
                    .subscribe();
            nowPlaying = null;
        }
    }

    public void scrobbleOfflinePlayedTracks()
    {
        // Without a session key the stored plays stay where they are.
        if (isAuthenticated())
        {
            getScrobbleOfflinePlayedTracksObservable()
                    .subscribeOn(Schedulers.io())
                    .subscribe();
        }
    }

    public void scrobbleTrack(Track track, int position)
    {
        if (isScrobbleCriteriaMet(track, position))
        {
            SecurePreferences sp = SecurePreferences.getInstance();
            // The lastfm_scrobble setting must be on, and a private session blocks scrobbling.
            boolean isEnabled = sp.getBoolean("lastfm_scrobble", false) && !UserSession.getInstance().isPrivateSession();

            if (isEnabled && isAuthenticated())
            {
                // While offline the play is only stored, to be sent by
                // scrobbleOfflinePlayedTracks.
                if (UserSession.getInstance().isOffline())
                {
                    getSaveScrobbleObservable(track)
                            .subscribeOn(Schedulers.io())
                            .subscribe();
                }
                else
                {
                    getScrobbleTrackObservable(track)
                            .subscribeOn(Schedulers.io())
                            .subscribe();
                }

                // Set as soon as the send is subscribed, before it finishes, so even a failed send
                // blocks a repeat for this track.
                lastScrobbled = track;
            }
        }
    }

    public void trackChanged()
    {
        // Resetting both tracks lets the next track be announced and scrobbled even if it equals
        // the previous one.
        lastScrobbled = null;
        nowPlaying = null;
    }

    public void updateNowPlaying(Track track)
    {
        // The track must not be null, since equals is called on it. nowPlaying is set at once, so
        // repeated calls for the same track send nothing more.
        if (!track.equals(nowPlaying) && isAuthenticated() && !UserSession.getInstance().isPrivateSession())
        {
            getUpdateNowPlayingObservable(track)
                    .subscribeOn(Schedulers.io())
                    .subscribe();
            nowPlaying = track;
        }
    }
}
