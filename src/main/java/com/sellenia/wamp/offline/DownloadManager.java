package com.sellenia.wamp.offline;

import android.content.Intent;

import com.sellenia.wamp.App;
import com.sellenia.wamp.async.ParallelAsyncTask;
import com.sellenia.wamp.core.EventBusImpl;
import com.sellenia.wamp.enums.DownloadServiceState;
import com.sellenia.wamp.enums.OfflineTrackState;
import com.sellenia.wamp.event.DownloadProgressUpdatedEvent;
import com.sellenia.wamp.event.DownloadStateUpdatedEvent;
import com.sellenia.wamp.event.DownloadTrackUpdatedEvent;
import com.sellenia.wamp.event.DownloadTracksListUpdatedEvent;
import com.sellenia.wamp.factory.TrackFactory;
import com.sellenia.wamp.interfaces.OfflineTracksRetrievedListener;
import com.sellenia.wamp.model.DownloadQueue;
import com.sellenia.wamp.model.OfflineTrack;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.util.TrackUtils;

import java.util.Iterator;
import java.util.List;

/**
 * Manager to handle the offline downloading service
 */
public class DownloadManager {

    /**
     * Set by initialize; getInstance returns null until then.
     */
    private static DownloadManager instance;

    private DownloadServiceState state = DownloadServiceState.INIT;
    private DownloadQueue downloadQueue = new DownloadQueue();

    private DownloadManager() {
        TrackFactory.getInstance().getAllOfflineTracksInQueue(new OfflineTracksRetrievedListener() {
            @Override
            public void onQueuedOfflineTracksRetrieved(List<OfflineTrack> queuedOfflineTracks) {
                // Tracks still queued in the database are reloaded into the in-memory queue. Newly
                // added tracks are handled in addToQueue instead.
                downloadQueue.add(queuedOfflineTracks);
            }

            @Override
            public void onOfflineTracksAdded(List<OfflineTrack> addedTracks) {

            }
        });
    }

    public static void initialize() {
        if (instance == null) {
            instance = new DownloadManager();
        }
    }

    public static DownloadManager getInstance() {
        return instance;
    }

    /**
     * Adds the given {@link Track}s to the downloading queue asynchronously
     *
     * @param tracks
     */
    public void addToQueueAsync(List<Track> tracks) {
        // Runs addToQueue off the calling thread, since it writes to the database.
        new AddToQueueTask(tracks).executeParallel();
    }

    /**
     * Adds the given tracks to the db and the downloading queue and starts downloading if not already running.
     *
     * @param tracks the {@link Track}s which are added to the downloading queue
     */
    public void addToQueue(List<Track> tracks) {
        //Add to db, retrieve the identifiers from db and use these identifiers in the queue.
        List<OfflineTrack> addedTracks = TrackFactory
                .getInstance()
                .addOfflineTracks(OfflineTrack.convertExtendedList(TrackUtils.filterTracksForStreaming(tracks)));
        // A null result means nothing was stored. The queue, the event and the service start are
        // all skipped. Tracks removed by filterTracksForStreaming never reach the database.
        if (addedTracks != null) {
            downloadQueue.add(addedTracks);
            notifyTracksListUpdated();
            // Only INIT or STOPPED starts the service. In any other state the new tracks simply
            // extend the queue.
            if (state == DownloadServiceState.INIT || state == DownloadServiceState.STOPPED) {
                start();
            }
        }
    }

    /**
     * Clears the queue.
     */
    public void clearQueue() {
        // Only the queue object is cleared here. No event is posted and the state is left
        // unchanged.
        downloadQueue.clearAll();
    }

    public List<OfflineTrack> getAllQueuedTracks() {
        return downloadQueue.getAll();
    }

    /**
     * @return current {@link OfflineTrack} or null if there is no current track
     */
    public OfflineTrack getCurrentTrack() {
        return downloadQueue.getCurrent();
    }

    public DownloadQueue getDownloadQueue() {
        return downloadQueue;
    }

    public DownloadServiceState getState() {
        return state;
    }

    public void notifyProgressUpdated() {
        EventBusImpl.post(new DownloadProgressUpdatedEvent());
    }

    public void notifyTracksListUpdated() {
        EventBusImpl.post(new DownloadTracksListUpdatedEvent());
    }

    public void notifyTrackUpdated() {
        EventBusImpl.post(new DownloadTrackUpdatedEvent());
    }

    /**
     * Pauses the DownloadService
     */
    public void pause() {
        // Commands reach DownloadService as intent actions, and the service acts on them.
        Intent i = new Intent(App.getInstance(), DownloadService.class);
        i.setAction("com.sellenia.wamp.offline.action.PAUSE");
        App.getInstance().startService(i);
    }

    /**
     * Removes the given {@link List<Track>} from the download queue by comparing their track id's.
     *
     * @param tracks the {@link List<Track>} to be removed from the queue
     */
    public void removeFromQueue(List<Track> tracks) {
        // Each match is removed from both lists. So one entry in tracks removes at most one queued
        // track with that id, and later queue entries are not compared against it.
        Iterator<OfflineTrack> downloadQueueIterator = downloadQueue.iterator();
        Iterator<Track> toRemoveTracksIterator;
        while (downloadQueueIterator.hasNext()) {
            Track queuedTrack = downloadQueueIterator.next();
            toRemoveTracksIterator = tracks.iterator();
            while (toRemoveTracksIterator.hasNext()) {
                Track toRemoveTrack = toRemoveTracksIterator.next();
                if (toRemoveTrack.getTrackId() == queuedTrack.getTrackId()) {
                    downloadQueueIterator.remove();
                    toRemoveTracksIterator.remove();
                    break;
                }
            }
        }
        notifyTracksListUpdated();
        // An empty queue moves to STOPPED, so the next addToQueue starts the service again.
        if (downloadQueue.getCount() == 0) {
            setState(DownloadServiceState.STOPPED);
        }
    }

    public void setState(DownloadServiceState state) {
        this.state = state;
        // Every call posts an event, even when the state is unchanged.
        EventBusImpl.post(new DownloadStateUpdatedEvent(this.state));
    }

    /**
     * Starts the DownloadService
     */
    public void start() {
        Intent i = new Intent(App.getInstance(), DownloadService.class);
        i.setAction("com.sellenia.wamp.offline.action.START");
        App.getInstance().startService(i);
    }

    /**
     * Starts the downloading of tracks if the current to be downloaded OfflineTrack is in DOWNLOADING state.
     */
    public void startIfPreviouslyDownloading() {
        OfflineTrack offlineTrack = getCurrentTrack();
        // Resumes only when the head of the queue was interrupted mid-download.
        if (offlineTrack != null && offlineTrack.getState() == OfflineTrackState.DOWNLOADING) {
            start();
        }
    }

    /**
     * Stopping the DownloadService
     */
    public void stop() {
        Intent i = new Intent(App.getInstance(), DownloadService.class);
        i.setAction("com.sellenia.wamp.offline.action.STOP");
        App.getInstance().startService(i);
    }

    private class AddToQueueTask extends ParallelAsyncTask<Void, Void, Void> {
        private List<Track> tracks;

        public AddToQueueTask(List<Track> tracks) {
            this.tracks = tracks;
        }

        @Override
        protected Void doInBackground(Void... params) {
            addToQueue(tracks);
            return null;
        }
    }


}
