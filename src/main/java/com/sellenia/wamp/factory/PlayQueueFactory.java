/*
 * Keeps the single in-memory play queue for the app and mirrors its changes into the database and
 * shared preferences. Public methods change the PlayQueue model on the caller's thread, post a
 * PlayQueueUpdatedEvent, RepeatModeChangedEvent or ShuffleModeChangedEvent, then start background
 * tasks that rewrite the stored tracks, so memory leads and the database catches up later.
 * initialize() must run before getInstance() returns anything but null, and construction starts an
 * async load that replaces the empty queue once the read finishes. After most position changes
 * storePlayQueuePosition saves the index and trims or restores stored rows so that about
 * PLAY_QUEUE_HISTORY_LIMIT tracks before the current one stay in the database.
 */
package com.sellenia.wamp.factory;

import android.content.Intent;
import android.widget.Toast;

import com.sellenia.wamp.App;
import com.sellenia.wamp.R;
import com.sellenia.wamp.async.ParallelAsyncTask;
import com.sellenia.wamp.core.EventBusImpl;
import com.sellenia.wamp.database.dao.PlayQueueTracksDao;
import com.sellenia.wamp.enums.PlayQueuePosition;
import com.sellenia.wamp.enums.RepeatMode;
import com.sellenia.wamp.event.PlayQueueUpdatedEvent;
import com.sellenia.wamp.event.RepeatModeChangedEvent;
import com.sellenia.wamp.event.ShuffleModeChangedEvent;
import com.sellenia.wamp.interfaces.PlayQueueRetrievedListener;
import com.sellenia.wamp.model.PlayQueue;
import com.sellenia.wamp.model.PlayQueueTrack;
import com.sellenia.wamp.model.PlayQueueTrackMetadata;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.util.SecurePreferences;
import com.sellenia.wamp.util.ToastUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PlayQueueFactory {
    /**
     * Most tracks before the current position that stay stored; storePlayQueuePosition trims or
     * refills rows against it, and GetPlayQueueTask caps a loaded position at it.
     */
    private static final int PLAY_QUEUE_HISTORY_LIMIT = 500;

    public static final String ACTION_REPEAT_MODE_CHANGED = "com.sellenia.wamp.player.action.REPEAT_MODE_CHANGED";

    private static PlayQueueFactory instance;

    /**
     * Starts empty so calls made before the constructor's load finishes still have a queue to work
     * on; the loaded queue replaces it in the load callback.
     */
    private PlayQueue playQueue = new PlayQueue();

    private PlayQueueFactory() {

        // Retrieve the PlayQueue from the database
        getPlayQueueAsync(new PlayQueueRetrievedListener() {
            @Override
            public void onPlayQueueRetrieved(PlayQueue pq) {
                PlayQueueFactory.this.playQueue = pq;

                EventBusImpl.post(new PlayQueueUpdatedEvent());
            }
        });
    }

    /**
     * Later calls keep the existing instance, so the database load runs only on the first call.
     */
    public static void initialize() {
        if (instance == null) {
            instance = new PlayQueueFactory();
        }
    }

    /**
     * Null until initialize has run.
     */
    public static PlayQueueFactory getInstance() {
        return instance;
    }

    protected void addToQueue(final Track track, final PlayQueuePosition position, final PlayQueueTrackMetadata metadata) {
        addToQueue(Collections.singletonList(track), position, metadata);
    }

    protected void addToQueue(final List<Track> trackList, final PlayQueuePosition position, final PlayQueueTrackMetadata metadata) {
        if (trackList == null || trackList.isEmpty()) {
            return;
        }

        // NEXT inserts right after the playing track, e.g. position 3 gives index 4; LAST appends
        // at getCount(). Any other PlayQueuePosition value leaves 0, the front of the queue.
        int insertPosition = 0;

        switch (position) {
            case NEXT:
                insertPosition = playQueue.getPosition() + 1;
                break;
            case LAST:
                insertPosition = playQueue.getCount();
                break;
        }

        List<PlayQueueTrack> tracks = PlayQueueTrack.convertList(trackList, metadata);

        playQueue.add(tracks, insertPosition);

        // A negative position means nothing was playing before, e.g. on an empty queue, so the
        // first track becomes current and the player is told.
        if (playQueue.getPosition() < 0) {
            // No track was set as playing yet, so point the position at the first track
            setPosition(0);

            // Notify the player that the current track has changed
            MusicFactory.getAudioPlayer().notifyTrackUpdated();
        }

        EventBusImpl.post(new PlayQueueUpdatedEvent());
        // Only the new tracks are written, at the same index used in memory, rather than rewriting
        // the whole stored queue.
        storePlayQueueAsync(tracks, insertPosition);
        storePlayQueuePosition();

        ToastUtils.show(R.string.added_to_play_queue, Toast.LENGTH_SHORT);
    }

    /**
     * Drops history and queued tracks but keeps the playing one; ClearTask then wipes every stored
     * row and re-adds that track at index 0.
     */
    public void clear() {
        playQueue.clearHistory();
        playQueue.clearQueued();

        EventBusImpl.post(new PlayQueueUpdatedEvent());

        // Store the playing track in the database
        PlayQueueTrack playingTrack = playQueue.getCurrent();
        clearAsync(playingTrack);
        storePlayQueuePosition();
    }

    public void clearAll() {
        playQueue.clearAll();

        EventBusImpl.post(new PlayQueueUpdatedEvent());

        clearAllAsync();
        storePlayQueuePosition();
    }

    /**
     * Replaces everything after the current track: memory appends the new tracks after clearing
     * the queued ones, and ClearQueuedAndAddTask deletes stored rows from position + 1 and writes
     * the new tracks from there. No position is stored here.
     */
    protected void clearQueuedAndAdd(final List<Track> trackList, final PlayQueueTrackMetadata metadata) {
        if (trackList == null || trackList.isEmpty()) {
            return;
        }

        playQueue.clearQueued();

        List<PlayQueueTrack> tracks = PlayQueueTrack.convertList(trackList, metadata);

        playQueue.add(tracks);

        EventBusImpl.post(new PlayQueueUpdatedEvent());
        clearQueuedAndAddAsync(tracks, playQueue.getPosition());
    }

    public RepeatMode cycleRepeat() {
        RepeatMode repeatMode = playQueue.cycleRepeat();

        EventBusImpl.post(new RepeatModeChangedEvent(repeatMode));
        // The Intent broadcast reaches receivers that do not listen on the event bus; setRepeat
        // sends the same pair.
        App.getInstance().sendBroadcast(new Intent(ACTION_REPEAT_MODE_CHANGED));

        return repeatMode;
    }

    /**
     * Removes tracks that TrackFactory does not report as offline, then clamps the position.
     * Example: five tracks, position 4, two removed, leaves three tracks and position 2; an
     * emptied queue gets -1. Removals can be anywhere, so the stored queue is rewritten whole
     * through RefreshTask.
     */
    public void filterForOffline() {
        Iterator<PlayQueueTrack> iterator = playQueue.iterator();
        while (iterator.hasNext()) {
            PlayQueueTrack track = iterator.next();

            if (!TrackFactory.getInstance().isOfflineTrack(track.getTrackId())) {
                iterator.remove();
            }
        }

        if (playQueue.isEmpty()) {
            setPosition(-1);
        } else {
            if (getCount() <= getPosition()) {
                setPosition(getCount() - 1);
            }
        }

        // Notify the player that the current track may have changed
        MusicFactory.getAudioPlayer().notifyTrackUpdated();

        // Refresh PlayQueue
        refreshAsync(playQueue.getAll());

        storePlayQueuePosition();
    }

    public Track get(int index) {
        return playQueue.get(index);
    }

    /**
     * The position is persisted only when a track came back and the caller asked to move to it.
     */
    public Track get(int index, boolean setAsNewPosition) {
        Track track = playQueue.get(index, setAsNewPosition);

        if (track != null && setAsNewPosition) {
            storePlayQueuePosition();
        }

        return track;
    }

    public List<PlayQueueTrack> getAll() {
        return playQueue.getAll();
    }

    public int getCount() {
        return playQueue.getCount();
    }

    public Track getCurrent() {
        return playQueue.getCurrent();
    }

    /**
     * Advancing changes the position, so it is stored on every call even if no next track exists.
     */
    public Track getNext() {
        Track track = playQueue.getNext();

        storePlayQueuePosition();

        return track;
    }

    public int getPosition() {
        return playQueue.getPosition();
    }

    public Track getPrevious() {
        Track track = playQueue.getPrevious();

        storePlayQueuePosition();

        return track;
    }

    public RepeatMode getRepeat() {
        return playQueue.getRepeat();
    }

    public boolean hasNext() {
        return playQueue.hasNext();
    }

    public boolean hasPrevious() {
        return playQueue.hasPrevious();
    }

    public boolean isEmpty() {
        return playQueue.isEmpty();
    }

    public boolean isShuffle() {
        return playQueue.getShuffle();
    }

    /**
     * Every index between the two positions shifts, so the whole stored queue is rewritten instead
     * of patched.
     */
    public void move(int currentIndex, int newIndex) {
        // Move track in the PlayQueue
        playQueue.move(currentIndex, newIndex);

        // Refresh PlayQueue
        refreshAsync(playQueue.getAll());

        storePlayQueuePosition();
    }

    public Track peekNext() {
        return playQueue.peekNext();
    }

    public void remove(int position) {
        int currentPosition = getPosition();

        // The playing track cannot be removed; the user gets a toast and nothing changes.
        if (position == currentPosition) {
            ToastUtils.show(R.string.remove_playing_track_warning, Toast.LENGTH_SHORT);
            return;
        }

        playQueue.remove(position);

        EventBusImpl.post(new PlayQueueUpdatedEvent());
        // Deletes the stored row at the same index removed in memory.
        removeAsync(position);
        storePlayQueuePosition();
    }

    public void setPosition(int position) {
        playQueue.setPosition(position);
        storePlayQueuePosition();
    }

    public void setRepeat(RepeatMode repeatMode) {
        playQueue.setRepeat(repeatMode);

        EventBusImpl.post(new RepeatModeChangedEvent(repeatMode));
        App.getInstance().sendBroadcast(new Intent(ACTION_REPEAT_MODE_CHANGED));
    }

    /**
     * Keeps stored history near PLAY_QUEUE_HISTORY_LIMIT. The lowest stored index is read
     * synchronously on the caller's thread. Example: position 620 with minPos 0 gives 620 > 500,
     * so rows 0 to 120 are removed. Position 300 with minPos 50 gives 250 < 500, so tracks from
     * max(300 - 500, 0) = 0 to 50 are re-added from memory. A gap of exactly 500, or minPos 0 with
     * fewer, writes no rows.
     */
    private void storePlayQueuePosition() {
        int minPos = getMinPositionFromDatabase();

        int removeCount = playQueue.getPosition() - minPos;

        if (removeCount > PLAY_QUEUE_HISTORY_LIMIT) {
            int start = minPos;
            int end = playQueue.getPosition() - PLAY_QUEUE_HISTORY_LIMIT;

            removeAsync(start, end);
        } else if (removeCount < PLAY_QUEUE_HISTORY_LIMIT && minPos > 0) {
            int start = Math.max(playQueue.getPosition() - PLAY_QUEUE_HISTORY_LIMIT, 0);
            int end = minPos;

            addAsync(playQueue.getAll(), start, end);
        }

        // GetPlayQueueTask reads this key back on the next load, defaulting to -1.
        SecurePreferences.getInstance().putInt("play_queue_position", playQueue.getPosition()).apply();
    }

    /**
     * Only turning shuffle on reorders the queue; turning it off leaves any reordering to
     * PlayQueue.setShuffle. Nothing is written to the database here.
     */
    public boolean toggleShuffle() {
        boolean shuffle = !playQueue.getShuffle();

        if (shuffle) {
            playQueue.shuffle();
        }

        playQueue.setShuffle(shuffle);

        EventBusImpl.post(new ShuffleModeChangedEvent(shuffle));

        return shuffle;
    }

    /**
     * Runs the DAO query directly, not in a task, so callers block on it.
     */
    private int getMinPositionFromDatabase() {
        return PlayQueueTracksDao.getMinPositionFromPlayQueue();
    }

    private void addAsync(List<PlayQueueTrack> tracks, int start, int end) {
        new AddTask(tracks, start, end).executeParallel();
    }

    private void storePlayQueueAsync(List<PlayQueueTrack> tracks, int position) {
        new StorePlayQueueTask(tracks, position).executeParallel();
    }

    private void clearAllAsync() {
        new ClearTask().executeParallel();
    }

    private void clearAsync(PlayQueueTrack track) {
        new ClearTask(track).executeParallel();
    }

    private void clearQueuedAndAddAsync(List<PlayQueueTrack> tracks, int position) {
        new ClearQueuedAndAddTask(tracks, position).executeParallel();
    }

    private PlayQueue getPlayQueue() {
        return playQueue;
    }

    public void getPlayQueueAsync(PlayQueueRetrievedListener listener) {
        new GetPlayQueueTask(listener).executeParallel();
    }

    private void refreshAsync(List<PlayQueueTrack> tracks) {
        new RefreshTask(tracks).executeParallel();
    }

    private void removeAsync(int position) {
        new RemoveTask(position).executeParallel();
    }

    private void removeAsync(int start, int end) {
        new RemoveTask(start, end).executeParallel();
    }

    /**
     * Re-inserts into the database the tracks of the full list from start to end, used to restore
     * trimmed history.
     */
    private class AddTask extends ParallelAsyncTask<Void, Void, Void> {
        private List<PlayQueueTrack> tracks;
        private int start;
        private int end;

        public AddTask(List<PlayQueueTrack> tracks, int start, int end) {
            this.tracks = tracks;
            this.start = start;
            this.end = end;
        }

        @Override
        protected Void doInBackground(Void... params) {
            PlayQueueTracksDao.addPlayQueueTracks(tracks, start, end);
            return null;
        }
    }

    private class StorePlayQueueTask extends ParallelAsyncTask<Void, Void, Void> {
        private List<PlayQueueTrack> tracks;
        private int position;

        public StorePlayQueueTask(List<PlayQueueTrack> tracks, int position) {
            this.tracks = tracks;
            this.position = position;
        }

        @Override
        protected Void doInBackground(Void... params) {
            PlayQueueTracksDao.addPlayQueueTracks(tracks, position);
            return null;
        }
    }

    /**
     * Without a track it leaves the stored queue empty; with one, that track is written back at
     * index 0 after the wipe.
     */
    private class ClearTask extends ParallelAsyncTask<Void, Void, Void> {

        private PlayQueueTrack track;

        public ClearTask() {
            this(null);
        }

        public ClearTask(PlayQueueTrack track) {
            this.track = track;
        }

        @Override
        protected Void doInBackground(Void... params) {
            PlayQueueTracksDao.clearAllPlayQueueTracks();

            if (track != null) {
                PlayQueueTracksDao.addPlayQueueTracks(Collections.singletonList(track), 0);
            }

            return null;
        }
    }

    /**
     * With currentPosition -1 the clear and insert both start at index 0, replacing every stored
     * row.
     */
    private class ClearQueuedAndAddTask extends ParallelAsyncTask<Void, Void, Void> {

        private List<PlayQueueTrack> tracks;
        private int currentPosition;

        public ClearQueuedAndAddTask(List<PlayQueueTrack> tracks, int currentPosition) {
            this.tracks = tracks;
            this.currentPosition = currentPosition;
        }

        @Override
        protected Void doInBackground(Void... params) {
            PlayQueueTracksDao.clearPlayQueueTracks(currentPosition + 1);
            PlayQueueTracksDao.addPlayQueueTracks(tracks, currentPosition + 1);
            return null;
        }
    }

    /**
     * Loads the stored queue in the background and hands it to the listener after the task
     * finishes.
     */
    private class GetPlayQueueTask extends ParallelAsyncTask<Void, Void, PlayQueue> {
        private PlayQueueRetrievedListener listener;

        public GetPlayQueueTask(PlayQueueRetrievedListener listener) {
            this.listener = listener;
        }

        @Override
        protected PlayQueue doInBackground(Void... params) {
            PlayQueue playQueue = getPlayQueue();

            // Check if playQueue has already been set
            if (playQueue != null && !playQueue.isEmpty()) {
                return playQueue;
            }

            // Retrieve the tracks in the PlayQueue from the database
            List<PlayQueueTrack> tracks = PlayQueueTracksDao.getPlayQueueTracks();

            PlayQueue pq = new PlayQueue();

            if (tracks != null && !tracks.isEmpty()) {
                // Add the tracks to the PlayQueue
                pq.add(tracks);

                // Retrieve the play queue position from the shared preferences
                int position = SecurePreferences.getInstance().getInt("play_queue_position", -1);

                // Cap the stored position at PLAY_QUEUE_HISTORY_LIMIT and rewrite the stored tracks from the start
                if (position > PLAY_QUEUE_HISTORY_LIMIT) {
                    // Example: a stored position of 700 becomes 500, and the tracks just read are
                    // rewritten from index 0 so stored rows start at 0 again.
                    position = PLAY_QUEUE_HISTORY_LIMIT;
                    SecurePreferences.getInstance().putInt("play_queue_position", position).apply();

                    PlayQueueTracksDao.clearAllPlayQueueTracks();
                    PlayQueueTracksDao.addPlayQueueTracks(tracks, 0);
                }

                // Set the "playing" track
                pq.setPosition(position);
            }

            return pq;
        }

        @Override
        protected void onPostExecute(PlayQueue playQueue) {
            if (listener != null) {
                listener.onPlayQueueRetrieved(playQueue);
            }
        }
    }

    private class RefreshTask extends ParallelAsyncTask<Void, Void, Void> {

        private List<PlayQueueTrack> tracks;

        public RefreshTask(List<PlayQueueTrack> tracks) {
            this.tracks = tracks;
        }

        @Override
        protected Void doInBackground(Void... params) {
            PlayQueueTracksDao.clearAllPlayQueueTracks();
            PlayQueueTracksDao.addPlayQueueTracks(tracks, 0);
            return null;
        }
    }

    /**
     * -1 marks an unused field; a single index of 0 or more takes priority, otherwise both range
     * bounds must be 0 or more or nothing is removed.
     */
    private class RemoveTask extends ParallelAsyncTask<Void, Void, Void> {

        private int position = -1;
        private int start = -1;
        private int end = -1;

        public RemoveTask(int position) {
            this.position = position;
        }

        public RemoveTask(int start, int end) {
            this.start = start;
            this.end = end;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (position > -1) {
                PlayQueueTracksDao.removePlayQueueTrack(position);
            } else if (start > -1 && end > -1) {
                PlayQueueTracksDao.removePlayQueueTracks(start, end);
            }

            return null;
        }
    }

}
