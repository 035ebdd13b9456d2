/*
 * Publishes the track now playing as a music.listens post through the Facebook Graph API and keeps
 * that post in step with playback. After start() registers the object on EventBusImpl, track and
 * state events pass through canScrobble and then pick create, replace, update or delete. Each
 * choice runs as a ParallelAsyncTask, off the event thread. The tasks call the synchronized
 * create, update and delete methods, which share lastTrack, lastResponse and createdTime, so
 * requests from tasks that overlap run one after another. stop() unregisters the object so that no
 * more events arrive.
 */
package com.sellenia.wamp.facebook;

import android.os.Bundle;

import com.sellenia.wamp.async.ParallelAsyncTask;
import com.sellenia.wamp.core.EventBusImpl;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.enums.MusicServiceState;
import com.sellenia.wamp.enums.PlayContext;
import com.sellenia.wamp.event.MusicStateUpdatedEvent;
import com.sellenia.wamp.event.MusicTrackUpdatedEvent;
import com.sellenia.wamp.factory.FacebookFactory;
import com.sellenia.wamp.factory.MusicFactory;
import com.sellenia.wamp.factory.PlayQueueFactory;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.PlayQueueTrack;
import com.sellenia.wamp.model.PlayQueueTrackMetadata;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.util.SecurePreferences;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import java.io.EOFException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MusicListensController
{
    /**
     * A 15000 ms window that starts when a post is created. Inside it, a track change replaces the
     * post and a pause deletes it. After it, a track change creates a new post and a pause updates
     * the old one.
     */
    private static final int CREATE_THRESHOLD_MS = 15000;

    /**
     * Track of the last successful post. It is cleared when createMusicListens starts, so a failed
     * post leaves it null. Fields are volatile because the event thread reads them and task
     * threads write them.
     */
    private volatile Track lastTrack;
    /**
     * Graph id of the last created post; update and delete do nothing while it is null.
     */
    private volatile String lastResponse;
    /**
     * Time the last create request returned, set whether it succeeded or not. It starts at 0, so
     * the first track change always exceeds the threshold.
     */
    private volatile long createdTime;
    /**
     * Pause state last seen by handleStateUpdated; updateMusicListens sends it as the paused
     * parameter.
     */
    private volatile boolean paused;

    public void start()
    {
        EventBusImpl.register(this);
    }

    public void stop()
    {
        EventBusImpl.unregister(this);
    }

    public void onEvent(MusicStateUpdatedEvent event)
    {
        if (canScrobble())
        {
            handleStateUpdated(event.state);
        }
    }

    public void onEvent(MusicTrackUpdatedEvent event)
    {
        if (canScrobble())
        {
            handleTrackUpdated(event.track);
        }
    }

    /**
     * Posting needs the "facebook_show_activities" preference, which defaults to false, and a
     * session that is neither private nor offline.
     */
    private boolean canScrobble()
    {
        return SecurePreferences.getInstance().getBoolean("facebook_show_activities", false) && !UserSession.getInstance().isPrivateSession() && !UserSession.getInstance().isOffline();
    }

    /**
     * Example: the first track comes 20 s after the last create, so timeFromSent is 20000 and a
     * new post is made. If it comes after 5 s while lastTrack is set, the old post is deleted and
     * a new one created. The same track does nothing.
     */
    private void handleTrackUpdated(Track track)
    {
        long timeFromSent = System.currentTimeMillis() - createdTime;
        boolean trackChanged = !track.equals(lastTrack);

        //creates new post
        if (timeFromSent > CREATE_THRESHOLD_MS && trackChanged)
        {
            new CreateNewMusicListensTask(track).executeParallel();
        }
        //deletes last post, creates new post
        else if (lastTrack != null && trackChanged && timeFromSent < CREATE_THRESHOLD_MS)
        {
            new ReplaceLastMusicListensTask(track).executeParallel();
        }
    }

    /**
     * Only a change in pause state for the same track does anything. Example: the track was posted
     * 20 s ago and a PAUSED event comes, so paused changes from false to true and 20000 is over
     * 15000, which leads to an update. At 10 s it leads to a delete instead.
     */
    private void handleStateUpdated(MusicServiceState currentState)
    {
        Track track = PlayQueueFactory.getInstance().getCurrent();

        if (track != null)
        {
            boolean pauseStateChanged = paused != currentState.equals(MusicServiceState.PAUSED);
            boolean trackChanged = !track.equals(lastTrack);

            // updates existing or creates new
            if (pauseStateChanged && !trackChanged)
            {
                long timeDiff = System.currentTimeMillis() - createdTime;
                // paused is set before the update task starts, so the request sends the new state.
                paused = currentState.equals(MusicServiceState.PAUSED);
                //updates existing listen
                if (lastResponse != null && timeDiff > CREATE_THRESHOLD_MS && timeDiff < track.getDuration() * 1000)
                {
                    new UpdateMusicListensTask(track, MusicFactory.getAudioPlayer()
                            .getCurrentPosition()).executeParallel();
                }
                //deletes existing listen
                else if (lastResponse != null && timeDiff <= CREATE_THRESHOLD_MS && paused)
                {
                    new DeleteMusicListensTask().executeParallel();
                }
                //creates new listen
                else if (lastResponse == null && !paused)
                {
                    new CreateNewMusicListensTask(track).executeParallel();
                }
            }
        }
    }

    /**
     * Clearing both fields first means that a failed or retried request leaves no earlier post for
     * update or delete to use.
     */
    public synchronized void createMusicListens(Track track, int retries)
    {
        lastTrack = null;
        lastResponse = null;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        Bundle params = new Bundle();
        params.putString("song", Utils.getTrackUrl(track.getTrackId()));

        if (track instanceof PlayQueueTrack)
        {
            PlayQueueTrackMetadata metadata = ((PlayQueueTrack) track).getPlayQueueTrackMetadata();
            PlayContext playContext = metadata.getPlayContext();

            if (playContext != null)
            {
                switch (playContext)
                {
                    case PLAYLIST:
                        params.putString("playlist", Utils.getPlaylistUrl(metadata.getPlayContextId()));
                        break;
                    case ALBUM:
                        // The album context id must parse as an int, or parseInt throws
                        // NumberFormatException.
                        params.putString("album", Utils.getAlbumUrl(Integer.parseInt(metadata.getPlayContextId())));
                        break;
                }
            }
        }

        params.putString("start_time", sdf.format(new Date(System.currentTimeMillis())));
        // end_time is start plus getDuration()*1000 ms; a 200-second duration ends 200000 ms after
        // start_time.
        params.putString("end_time", sdf.format(new Date(System.currentTimeMillis() + track.getDuration() * 1000)));

        Session activeSession = FacebookFactory.getInstance().getSession();
        Request request = new Request(activeSession, "me/music.listens", params, HttpMethod.POST);

        // executeAndWait blocks the calling thread, so this method runs only on task threads.
        Response response = request.executeAndWait();
        createdTime = System.currentTimeMillis();

        if (response.getError() == null)
        {
            lastResponse = response.getGraphObject().getProperty("id").toString();
            lastTrack = track;
        }
        // retry when the response ended early (EOFException)
        else if (retries > 0 && response.getError().getException().getCause() instanceof EOFException)
        {
            createMusicListens(track, retries - 1);
        }
    }

    public synchronized void deleteMusicListens()
    {
        if (lastResponse == null)
        {
            return;
        }
        Session activeSession = FacebookFactory.getInstance().getSession();
        Request request = new Request(activeSession, lastResponse, null, HttpMethod.DELETE);
        request.executeAndWait();
        // The id is cleared even if the DELETE failed, since the response is not checked.
        lastResponse = null;
    }

    public synchronized void updateMusicListens(Track track, int position)
    {
        if (lastResponse == null)
        {
            return;
        }
        Bundle params = new Bundle();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

        // position is subtracted from the millisecond sum to move end_time back by the part
        // already played.
        params.putString("end_time", sdf.format(new Date(System.currentTimeMillis() + track.getDuration() * 1000 - position)));
        params.putString("paused", Boolean.toString(paused));

        Session activeSession = FacebookFactory.getInstance().getSession();
        Request request = new Request(activeSession, lastResponse, params, HttpMethod.POST);
        request.executeAndWait();
    }

    /**
     * Deletes the previous post and then creates the new one, in that order, so the deleted post's
     * id is used before createMusicListens clears it.
     */
    private class ReplaceLastMusicListensTask extends ParallelAsyncTask<Void, Void, Void>
    {
        private final Track track;

        public ReplaceLastMusicListensTask(Track track)
        {
            this.track = track;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            deleteMusicListens();
            createMusicListens(track, 1);
            return null;
        }
    }

    private class UpdateMusicListensTask extends ParallelAsyncTask<Void, Void, Void>
    {
        private final Track track;
        private final int position;

        public UpdateMusicListensTask(Track track, int position)
        {
            this.track = track;
            this.position = position;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            updateMusicListens(track, position);
            return null;
        }
    }

    private class DeleteMusicListensTask extends ParallelAsyncTask<Void, Void, Void>
    {
        public DeleteMusicListensTask()
        {
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            deleteMusicListens();
            return null;
        }
    }

    /**
     * Passes 1 retry to createMusicListens, which allows at most two requests.
     */
    private class CreateNewMusicListensTask extends ParallelAsyncTask<Void, Void, Void>
    {
        private final Track track;

        public CreateNewMusicListensTask(Track track)
        {
            this.track = track;
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            createMusicListens(track, 1);
            return null;
        }
    }
}
