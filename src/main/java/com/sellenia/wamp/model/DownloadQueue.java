/*
 * A queue of tracks to download that keeps a second list of tracks whose download failed. The
 * current track is always the head of items. moveCurrentToFailed moves that head to the failed
 * list, and moveFailedToAll appends the failed tracks back to the end of items so they can be
 * tried again. Count, getAll and iteration cover both lists, pending items first.
 */
package com.sellenia.wamp.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DownloadQueue extends Queue<OfflineTrack> {

    private List<OfflineTrack> failedTracks = new ArrayList<>();

    public DownloadQueue() {
        position = 0;
    }

    @Override
    public void clearAll() {
        items.clear();
        failedTracks.clear();
        position = 0;
    }

    @Override
    public List<OfflineTrack> getAll() {
        List<OfflineTrack> allTracks = new ArrayList<>();
        allTracks.addAll(items);
        allTracks.addAll(failedTracks);
        return allTracks;
    }

    @Override
    public int getCount() {
        return items.size() + failedTracks.size();
    }

    /**
     * Returns the head of items whatever the value of position, or null when nothing is pending.
     */
    @Override
    public OfflineTrack getCurrent() {
        return items != null && !items.isEmpty() ? items.get(0) : null;
    }

    @Override
    public Iterator<OfflineTrack> iterator() {
        return new DownloadQueueIterator();
    }

    public void moveCurrentToFailed() {
        if (failedTracks != null && items != null && !items.isEmpty()) {
            failedTracks.add(items.remove(0));
        }
    }

    /**
     * Failed tracks go after every pending item, so they are retried last.
     */
    public void moveFailedToAll() {
        if (items != null && failedTracks != null && !failedTracks.isEmpty()) {
            items.addAll(failedTracks);
            failedTracks.clear();
        }
    }

    // Iterates the pending items first, then the failed tracks
    private class DownloadQueueIterator extends Queue<OfflineTrack>.QueueIterator<OfflineTrack> {

        /**
         * lastRet indexes the two lists as one sequence: with 3 items and 2 failed tracks, index 4
         * reads failedTracks.get(1).
         */
        @Override
        public OfflineTrack getNext() {
            return lastRet < DownloadQueue.this.items.size()
                    ? DownloadQueue.this.items.get(lastRet)
                    : DownloadQueue.this.failedTracks.get(lastRet - DownloadQueue.this.items.size());
        }

        /**
         * Pending entries are removed through the queue's own remove, while failed entries are
         * removed from failedTracks by their offset past items.
         */
        @Override
        public void removeCurrent() {
            if (lastRet < DownloadQueue.this.items.size()) {
                DownloadQueue.this.remove(lastRet);
            } else {
                DownloadQueue.this.failedTracks.remove(lastRet - DownloadQueue.this.items.size());
            }
        }
    }
}
