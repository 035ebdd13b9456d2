/*
 * Keeps a queue of playlist and track artwork to save for offline use, stores it through
 * ArtworkQueueDao, and downloads pending items on io threads while holding a Wi-Fi lock.
 * initialize() builds the single instance, and its constructor reloads the stored queue. The add
 * methods store an item in the database and then the in-memory list, then call start(), which runs
 * one download pass when the state is INIT or STOPPED and a user is logged in. The pass walks the
 * list under queueLock and tries each item up to MAX_RETRY_COUNT times. At the end it puts failed
 * items back and calls stop(), returning the state to STOPPED.
 */
package com.sellenia.wamp.offline;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;

import com.sellenia.wamp.App;
import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.core.UserSession;
import com.sellenia.wamp.database.dao.ArtworkQueueDao;
import com.sellenia.wamp.enums.ArtworkDownloadManagerState;
import com.sellenia.wamp.factory.StorageFactory;
import com.sellenia.wamp.model.ArtworkItem;
import com.sellenia.wamp.model.Playlist;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.util.ImageUtils;
import com.sellenia.wamp.util.SizeUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;

public class ArtworkDownloadManager {

    /**
     * Attempts per item in one download pass; after the last failed attempt the item moves to
     * failedQueue until the pass ends.
     */
    private static final int MAX_RETRY_COUNT = 3;

    /**
     * Set only by initialize(), so getInstance() returns null before that call.
     */
    private static ArtworkDownloadManager instance;

    /**
     * Besides the list's own synchronization, every addition, the clear and the download pass also
     * hold queueLock, so the pass's iterator never sees the list change while it walks it.
     */
    private List<ArtworkItem> queue = Collections.synchronizedList(new ArrayList<ArtworkItem>());
    /**
     * Volatile because stop() may be called from another thread while the pass reads the state on
     * an io thread.
     */
    private volatile ArtworkDownloadManagerState state = ArtworkDownloadManagerState.INIT;

    private final Object queueLock = new Object();

    /**
     * Acquired in start() and released in stop(), so it is held only while the state is
     * DOWNLOADING.
     */
    private WifiManager.WifiLock wifiLock;

    public static void initialize() {
        if (instance == null) {
            instance = new ArtworkDownloadManager();
        }
    }

    public static ArtworkDownloadManager getInstance() {
        return instance;
    }

    //This is called only once, from initialize()
    private ArtworkDownloadManager() {
        //used for background downloading of images
        WifiManager wm = (WifiManager) App.getInstance().getSystemService(Context.WIFI_SERVICE);
        // WIFI_MODE_FULL keeps the Wi-Fi radio active while the lock is held.
        wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "wimp_artwork_wifi_lock");

        //get the previous queue from the db
        getQueueObservable()
                .subscribeOn(Schedulers.io())
                .subscribe(new BaseObserver<List<ArtworkItem>>() {
                    @Override
                    public void onNext(List<ArtworkItem> queue) {
                        super.onNext(queue);
                        // This runs on an io thread. The lock orders it against additions and
                        // the download pass, which also run on io threads.
                        synchronized (queueLock) {
                            ArtworkDownloadManager.this.queue.addAll(queue);
                        }
                    }
                });
    }

    public void addPlaylistArtworkAsync(Playlist playlist) {
        getAddPlaylistArtworkObservable(playlist)
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    public void addTrackArtworkAsync(Track track) {
        getAddTrackArtworkObservable(track)
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    public void clearQueue() {
        getClearQueueObservable()
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    public void removeAlbumArtworkAsync(int albumId) {
        String id = String.valueOf(albumId);
        int width = SizeUtils.getAlbumSizeOffline();
        // These are the same sizes the add path uses, so the width and height passed on match
        // those of files a download wrote for this id.
        int[] sizes = ImageUtils.getAlbumImageSizes(width);

        getRemoveArtworkObservable(id, sizes)
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    public void removePlaylistArtworkAsync(String playlistUuid) {
        int width = SizeUtils.getPlaylistWidthOffline();
        int[] sizes = ImageUtils.getPlaylistImageSizes(width);

        getRemoveArtworkObservable(playlistUuid, sizes)
                .subscribeOn(Schedulers.io())
                .subscribe();
    }

    /**
     * If an item is added while a pass runs, addToQueue waits on queueLock until the pass ends. By
     * then the pass has set STOPPED, so the start() that follows begins a new pass for the new
     * item.
     */
    public void start() {
        //only start downloading when idle and a user is logged in
        if ((state == ArtworkDownloadManagerState.INIT || state == ArtworkDownloadManagerState.STOPPED) && UserSession.getInstance().isLoggedIn()) {
            setState(ArtworkDownloadManagerState.DOWNLOADING);

            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }

            getDownloadObservable()
                    .subscribeOn(Schedulers.io())
                    .subscribe(new BaseObserver());
        }
    }

    /**
     * Acts only while DOWNLOADING. Called during a pass, it sets STOPPED, which the pass checks
     * before each next item, so the item in progress still finishes its attempts.
     */
    public void stop() {
        if (state == ArtworkDownloadManagerState.DOWNLOADING) {
            setState(ArtworkDownloadManagerState.STOPPED);
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    private void setState(ArtworkDownloadManagerState state) {
        this.state = state;
    }

    private Observable<Void> getAddPlaylistArtworkObservable(final Playlist playlist) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                addPlaylistArtwork();
                // Runs after the item is queued, so a pass started here already contains it.
                start();

                subscriber.onCompleted();
            }

            private void addPlaylistArtwork() {
                int width = SizeUtils.getPlaylistWidthOffline();
                int[] sizes = ImageUtils.getPlaylistImageSizes(width);
                String url = ImageUtils.getPlaylistImageUrl(playlist, sizes);
                String id = playlist.getUuid();
                ArtworkItem artworkItem = new ArtworkItem(url, id, sizes[0], sizes[1]);

                addToQueue(artworkItem);
            }
        });
    }

    private Observable<Void> getAddTrackArtworkObservable(final Track track) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                addTrackArtwork();
                start();

                subscriber.onCompleted();
            }

            private void addTrackArtwork() {
                int width = SizeUtils.getAlbumSizeOffline();
                int[] sizes = ImageUtils.getAlbumImageSizes(width);
                String url = ImageUtils.getTrackImageUrl(track, sizes);
                // Track artwork is keyed by album id, so tracks from one album resolve to the same
                // file name and the second download is skipped because the file already exists.
                String id = String.valueOf(track.getAlbumId());
                ArtworkItem artworkItem = new ArtworkItem(url, id, sizes[0], sizes[1]);

                addToQueue(artworkItem);
            }
        });
    }

    private void addToQueue(ArtworkItem artworkItem) {
        // The item reaches the in-memory list only when the dao reports it was stored; a false
        // return leaves the list unchanged.
        if (ArtworkQueueDao.addToQueue(artworkItem)) {
            synchronized (queueLock) {
                queue.add(artworkItem);
            }
        }
    }

    private Observable<Void> getClearQueueObservable() {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                // The database is cleared before the in-memory list.
                ArtworkQueueDao.clearQueue();
                synchronized (queueLock) {
                    queue.clear();
                }

                subscriber.onCompleted();
            }
        });
    }

    private Observable<Void> getDownloadObservable() {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            // A field of the OnSubscribe made in each getDownloadObservable() call, so each
            // start() gets an empty failure list.
            private List<ArtworkItem> failedQueue = new ArrayList();

            @Override
            public void call(Subscriber<? super Void> subscriber) {
                synchronized (queueLock) {
                    Iterator<ArtworkItem> iterator = queue.iterator();

                    while (iterator.hasNext()) {
                        //break if the manager was stopped
                        if (state == ArtworkDownloadManagerState.STOPPED) {
                            stop(subscriber);
                            return;
                        }

                        ArtworkItem item = iterator.next();

                        //retry if item is not downloaded
                        for (int i = 0; i < MAX_RETRY_COUNT; i++) {
                            boolean downloaded = false;

                            try {
                                // The file name is built from the id and size; if a file with that
                                // name already exists, the item counts as downloaded without using
                                // the network.
                                String filename = ImageUtils.getOfflineFilename(item.getId(), item.getWidth(), item.getHeight());
                                File file = StorageFactory.getInstance().getFile("/artwork", filename);
                                if (file == null) {
                                    // get() blocks this io thread until the image has loaded,
                                    // while queueLock stays held.
                                    Bitmap bitmap = ImageUtils.loadImageUrl(item.getUrl()).get();
                                    downloaded = ImageUtils.saveCompressedBitmapToFile(bitmap, item.getId());
                                } else {
                                    downloaded = true;
                                }
                            } catch (IOException e) {
                                // An IOException leaves downloaded false, so it counts as a failed
                                // attempt and the loop tries again.
                                e.printStackTrace();
                            }

                            if (downloaded) {
                                iterator.remove();
                                ArtworkQueueDao.removeFromQueue(item);
                                break;
                            } else if (i + 1 == MAX_RETRY_COUNT) {//failed to download an item
                                iterator.remove();
                                failedQueue.add(item);
                                break;
                            }
                        }
                    }
                    // Reached once every item has been downloaded or moved to failedQueue.
                    stop(subscriber);
                }
            }

            private void stop(Subscriber<? super Void> subscriber) {
                //put failed items back in the queue so they are retried at the next start
                if (!failedQueue.isEmpty()) {
                    // This runs while the caller still holds queueLock. The failed items go to the
                    // end of the list and are retried only at the next start().
                    queue.addAll(failedQueue);
                }

                // Sets STOPPED and releases the Wi-Fi lock. If stop() was already called from
                // outside, the state is STOPPED and this call changes nothing.
                ArtworkDownloadManager.this.stop();
                subscriber.onCompleted();
            }
        });
    }

    private Observable<List<ArtworkItem>> getQueueObservable() {
        return Observable.create(new Observable.OnSubscribe<List<ArtworkItem>>() {
            @Override
            public void call(Subscriber<? super List<ArtworkItem>> subscriber) {
                // Emits the stored queue once. The constructor's observer adds it to the list.
                subscriber.onNext(ArtworkQueueDao.getQueue());
                subscriber.onCompleted();
            }
        });
    }

    private Observable<Void> getRemoveArtworkObservable(final String id, final int[] sizes) {
        return Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber<? super Void> subscriber) {
                // Only the saved file is deleted; queued items with this id stay in the queue.
                ImageUtils.removeOfflineArtwork(id, sizes[0], sizes[1]);
                subscriber.onCompleted();
            }
        });
    }
}
