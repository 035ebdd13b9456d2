/*
 * Runs offline downloads of queued tracks as an Android service whose volatile state field is
 * shared between the main thread and a background DownloadTask. Start, pause and stop commands
 * arrive as intents in onStartCommand or from a receiver that watches connectivity. These commands
 * only change the state, the Wi-Fi lock and the foreground status. The task reads that state
 * between tracks and after each buffer, and then ends itself. For each track, the task loop takes
 * the queue's current entry, fetches a stream URL, resumes a partial file with a Range request,
 * writes the bytes to storage and records progress through TrackFactory and DownloadManager. When
 * the task ends, onPostExecute decides whether the service pauses, stops or starts a fresh task.
 */
package com.sellenia.wamp.offline;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import com.sellenia.wamp.App;
import com.sellenia.wamp.OfflineContentFragmentActivity;
import com.sellenia.wamp.R;
import com.sellenia.wamp.async.ParallelAsyncTask;
import com.sellenia.wamp.enums.DownloadResponse;
import com.sellenia.wamp.enums.DownloadServiceState;
import com.sellenia.wamp.enums.OfflineTrackState;
import com.sellenia.wamp.enums.SoundQuality;
import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.factory.StorageFactory;
import com.sellenia.wamp.factory.TrackFactory;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.DownloadQueue;
import com.sellenia.wamp.model.OfflineTrack;
import com.sellenia.wamp.model.StreamUrl;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.security.EncryptionManager;
import com.sellenia.wamp.service.TrackService;
import com.sellenia.wamp.util.StringUtils;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class DownloadService extends Service {

    /**
     * Intent actions for onStartCommand (start, pause, stop) and for broadcasts the service sends.
     * ACTION_OFFLINING_NOT_ALLOWED is also received by the service's own receiver.
     */
    public static final String ACTION_PAUSE = "com.sellenia.wamp.offline.action.PAUSE";
    public static final String ACTION_STOP = "com.sellenia.wamp.offline.action.STOP";
    public static final String ACTION_START = "com.sellenia.wamp.offline.action.START";
    public static final String ACTION_NO_AVAILABLE_SPACE = "com.sellenia.wamp.offline.action.NO_AVAILABLE_SPACE";
    public static final String ACTION_OFFLINING_NOT_ALLOWED = "com.sellenia.wamp.offline.action.OFFLINING_NOT_ALLOWED";

    /**
     * Each read from the response stream fills at most this many bytes (16 KiB), and the stop and
     * pause state is checked after each one.
     */
    private static final int BUFFER_SIZE = 16 * 1024;
    private static final int NOTIFICATION_ID = 200;
    /**
     * A track gets its first attempt plus up to this many retries: retryCount goes 0, 1, ... 5,
     * and the sixth consecutive failure takes the give-up branch.
     */
    private static final int MAX_RETRY_COUNT = 5;
    /**
     * Used for both the connect and the read timeout, 20 seconds each. A stalled read throws, and
     * that counts as a failed attempt.
     */
    private static final int SOCKET_TIMEOUT = 20 * 1000;

    /**
     * Acquired in start() and released in relaxResources(), so the lock is held only between a
     * start and the next pause or stop.
     */
    private WifiManager.WifiLock wifiLock;
    /**
     * The last task started. start() leaves it alone while it is still running instead of
     * launching a second one.
     */
    private DownloadTask task;

    /**
     * Volatile because the background task polls it while the main thread changes it through
     * setState.
     */
    private volatile DownloadServiceState state = DownloadServiceState.INIT;

    private NotificationManager notificationManager;

    /**
     * When the network changes during a download and offlining is no longer allowed, the receiver
     * pauses and sends the not-allowed broadcast, which this same receiver turns into a
     * notification. When offlining is allowed and the current track is still marked DOWNLOADING,
     * it calls start().
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            OfflineTrack currentTrack = getDownloadManager().getCurrentTrack();

            if (intent.getAction().equals(ACTION_OFFLINING_NOT_ALLOWED)) {
                showOffliningNotAllowedNotification();

            } else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                if (state == DownloadServiceState.DOWNLOADING && !Utils.isOffliningAllowed()) { // pause
                    pause();

                    // Ordered broadcast delivered to every receiver registered for it, including
                    // this one, which then shows the notification.
                    sendOrderedBroadcast(new Intent(ACTION_OFFLINING_NOT_ALLOWED), null);

                } else if (currentTrack != null
                        && currentTrack.getState() == OfflineTrackState.DOWNLOADING
                        && Utils.isOffliningAllowed()) { // start
                    start();
                }
            }
        }
    };

    private DownloadManager getDownloadManager() {
        return DownloadManager.getInstance();
    }

    private DownloadQueue getDownloadQueue() {
        return DownloadManager.getInstance().getDownloadQueue();
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so the receiver lives as long as the
     * service.
     */
    private void initBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_OFFLINING_NOT_ALLOWED);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(receiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only as a started service; binding returns no binder.
        return null;
    }

    @Override
    public void onCreate() {
        initBroadcastReceiver();

        // initialize the wifi lock
        wifiLock = ((WifiManager) getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "wimp_offline_wifi_lock");

        // get notification manager
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onDestroy() {
        // Relaxes resources only if not already stopped, so a stop() that led here does not
        // release twice. STOPPED also tells a running task to end.
        unregisterReceiver(receiver);

        if (state != DownloadServiceState.STOPPED) {
            setState(DownloadServiceState.STOPPED);

            relaxResources();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or action is ignored. START_NOT_STICKY means the system does not recreate
        // the service after killing it.
        if (intent != null && intent.getAction() != null) {
            String action = intent.getAction();

            switch (action) {

                case ACTION_START:
                    start();
                    break;

                case ACTION_PAUSE:
                    pause();
                    break;

                case ACTION_STOP:
                    // An explicit stop always ends the service, whatever the state.
                    stop(true);
                    break;
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Only a DOWNLOADING service pauses. The task is not cancelled; it sees PAUSED at its next
     * state check, after the current buffer or before the next track.
     */
    public void pause() {
        if (state == DownloadServiceState.DOWNLOADING) {
            setState(DownloadServiceState.PAUSED);
            relaxResources();
        }
    }

    /**
     * Drops foreground status, which removes its notification, and releases the Wi-Fi lock if it
     * is held.
     */
    private void relaxResources() {
        stopForeground(true);

        if (wifiLock.isHeld())
            wifiLock.release();

        // The task is kept, so a start() while it is still running does not create a second one.
    }

    /**
     * Mirrors the state into DownloadManager, so its listeners see the same value the task polls.
     */
    public void setState(DownloadServiceState state) {
        this.state = state;
        getDownloadManager().setState(state);
    }

    // foreground service start
    private void setUpAsForeground() {
        // Without a current track there is nothing to show, and the service is not made
        // foreground.
        if (getDownloadQueue() == null
                || getDownloadQueue().getCurrent() == null) return;

        Intent actionIntent = new Intent(this, OfflineContentFragmentActivity.class);
        actionIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Track track = getDownloadQueue().getCurrent();
        // The text is the downloading message filled with the current track's artist and title.
        String contentText = StringUtils.format(R.string.downloading_notification, track.getArtist(), track.getTitle());

        Notification.Builder builder = new Notification.Builder(this)
                .setContentIntent(contentIntent)
                .setContentText(contentText)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true)
                .setSmallIcon(android.R.drawable.stat_sys_download);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(getResources().getColor(R.color.notification_color));
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        // Called from onProgressUpdate at the start of each track, so the notification is rebuilt
        // with each new title.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    /**
     * Shares NOTIFICATION_ID with the foreground notification, so posting it replaces whatever is
     * shown under that ID. It cancels itself when tapped, and its intent carries the
     * show_3g_prompt extra.
     */
    private void showOffliningNotAllowedNotification() {
        Intent actionIntent = new Intent(this, OfflineContentFragmentActivity.class);
        actionIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        actionIntent.putExtra("show_3g_prompt", true);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(this)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setContentText(getString(R.string.mobile_offlining_not_allowed))
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(R.drawable.notification_icon)
                .setTicker(getString(R.string.offlining_not_allowed));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setColor(getResources().getColor(R.color.notification_color));
            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Does nothing while DOWNLOADING. Otherwise it takes the Wi-Fi lock and sets DOWNLOADING
     * before it looks at the task, so a task that has not yet returned keeps going. A new task
     * runs on the parallel executor only when none exists or the last one has finished.
     */
    public void start() {
        if (state == DownloadServiceState.DOWNLOADING) return;

        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }

        setState(DownloadServiceState.DOWNLOADING);

        if (task == null || task.getStatus() == AsyncTask.Status.FINISHED) {
            task = new DownloadTask();
            task.executeParallel();
        }
    }

    /**
     * With forceStop false, only an active or paused service stops; both callers here pass true.
     */
    private void stop(boolean forceStop) {
        if (state == DownloadServiceState.DOWNLOADING
                || state == DownloadServiceState.PAUSED
                || forceStop) {
            setState(DownloadServiceState.STOPPED);

            relaxResources();
            // stopSelf ends the service and leads to onDestroy. The state is already STOPPED
            // there, so resources are not relaxed twice.
            stopSelf();
        }
    }

    /**
     * Background worker that downloads queue entries one after another until the queue is empty,
     * the state leaves DOWNLOADING, or storage runs out. Progress values are Booleans: true marks
     * the start of a track, false a percent step.
     */
    private class DownloadTask extends ParallelAsyncTask<Void, Boolean, DownloadResponse> {

        private OfflineTrack offlineTrack;
        /**
         * Counts consecutive failures on the current track. It is reset by any received bytes, by
         * finishing or failing the track, and after an INVALID_SESSION or a network give-up.
         */
        private int retryCount;
        /**
         * The last percent reported. A new report needs more than UPDATE_DELAY_PERCENT above it,
         * or exactly 100.
         */
        private int percentDownloaded;
        private static final int UPDATE_DELAY_PERCENT = 2;

        @Override
        protected DownloadResponse doInBackground(Void... params) {

            InputStream bis = null;
            BufferedOutputStream bos = null;
            Response response = null;

            // One client per task run, shared by every track that run downloads.
            OkHttpClient client = new OkHttpClient();
            client.setConnectTimeout(SOCKET_TIMEOUT, TimeUnit.MILLISECONDS);
            client.setReadTimeout(SOCKET_TIMEOUT, TimeUnit.MILLISECONDS);

            main:
            while (true) {
                // The track is re-read from the queue on every pass, so a retry repeats the same
                // track and a removal moves on to the next one.
                offlineTrack = getDownloadQueue().getCurrent();

                if (offlineTrack == null) {
                    return DownloadResponse.OK;
                }

                // The state is checked before each track. An empty queue wins over a pause and
                // returns OK.
                switch (state) {
                    case STOPPED:
                        return DownloadResponse.STOPPED;
                    case PAUSED:
                        return DownloadResponse.PAUSED;
                }

                offlineTrack.setState(OfflineTrackState.DOWNLOADING);
                TrackFactory.getInstance().setOfflineTrackState(offlineTrack);
                getDownloadManager().notifyTrackUpdated();

                // Makes the service foreground for this track and resets percentDownloaded on the
                // main thread.
                publishProgress(true);

                // A quality stored for the track takes precedence over the current offline
                // default.
                SoundQuality soundQuality = TrackFactory.getInstance().getOfflineTrackSoundQuality(offlineTrack.getTrackId());
                if (soundQuality == null) {
                    soundQuality = Utils.getSoundQualityForOffline();
                }

                StreamUrl streamUrl;

                try {
                    streamUrl = TrackService.getOfflineUrl(offlineTrack.getTrackId(), soundQuality);
                } catch (RestError e) {
                    e.printStackTrace();
                    // The error is wrapped so the switch below treats it like any other stream
                    // response.
                    streamUrl = new StreamUrl(e);
                }

                switch (streamUrl.getStreamResponseType()) {
                    // The loop goes on, but pause() has set PAUSED, so the next pass returns
                    // PAUSED unless the queue is empty.
                    case INVALID_SESSION:
                        retryCount = 0;
                        pause();
                        continue main;

                    case OK:
                        // An OK reply without a URL counts as a failed attempt. After five retries
                        // the track goes to the failed list.
                        if (streamUrl.getUrl() == null) {
                            if (retryCount < MAX_RETRY_COUNT) {
                                ++retryCount;
                                continue main;
                            }

                            moveCurrentToFailedQueue();
                            continue main;

                        } else {
                            // The quality the server granted is stored with the track, and the
                            // next lookup for this track reads it back.
                            offlineTrack.setSoundQuality(streamUrl.getSoundQuality());
                            TrackFactory.getInstance().setOfflineTrackSoundQuality(offlineTrack);
                        }

                        // with an url, go on and download the stream
                        break;

                    case BAD_NETWORK:
                    case NO_NETWORK:

                        // Network errors retry up to the limit and then pause the whole service,
                        // leaving the track current in the queue rather than failing it.
                        if (retryCount < MAX_RETRY_COUNT) {
                            ++retryCount;
                            continue main;
                        }

                        // download is stopped here

                        retryCount = 0;

                        // pause the offlining
                        pause();

                        continue main;

                    default:

                        // Any other response type retries and then moves the track to the failed
                        // list.
                        if (retryCount < MAX_RETRY_COUNT) {
                            ++retryCount;
                            continue main;
                        }

                        // download is stopped here
                        moveCurrentToFailedQueue();
                        continue main;
                }

                // try to download audio stream

                try {

                    // Artwork is requested through the async artwork method before the audio
                    // transfer begins.
                    ArtworkDownloadManager.getInstance().addTrackArtworkAsync(offlineTrack);

                    // The file name is the MD5 of the track ID, so the same track always maps to
                    // the same file and a partial download is found again on the next attempt.
                    String id = Utils.md5(offlineTrack.getTrackId());
                    File file = StorageFactory.getInstance().getFile("/offline", id);

                    if (file == null) {
                        file = StorageFactory.getInstance().createFile("/offline", id);
                    }

                    // The storage location is persisted before any bytes are written.
                    offlineTrack.setStorageLocation(StorageFactory.getInstance().getStorageLocation(file.getAbsolutePath()));
                    TrackFactory.getInstance().setOfflineTrackStorageLocation(offlineTrack);

                    // Bytes already on disk are the resume offset. On a partial reply the file is
                    // opened in append mode below, so with 1048576 bytes present the request asks for
                    // "bytes=1048576-" and new data follows the old.
                    long preLength = file.length(); // length of the current file on the storage
                    offlineTrack.setDownloadedBytes((int) preLength);

                    Request.Builder builder = new Request.Builder()
                            .url(streamUrl.getUrl());

                    if (preLength > 0)
                        builder.header("Range", "bytes=" + preLength + "-");

                    Request request = builder.build();
                    response = client.newCall(request).execute();

                    // An error status is retried like any other failed attempt.
                    if (!response.isSuccessful()) {
                        throw new IOException("Unexpected response code " + response.code());
                    }

                    long contentLength = response.body().contentLength();

                    // Only a 206 reply continues the partial file. Any other success holds the
                    // whole file, which then replaces what is on disk.
                    boolean append = response.code() == 206;
                    // Example: with 1048576 bytes on disk, a 206 with 2000000 remaining gives
                    // 3048576. A 200 with 3048576 also gives 3048576, and the old bytes are
                    // overwritten.
                    long totalLength = append ? preLength + contentLength : contentLength;

                    // file size of the server is the same as the local file size: file is already downloaded
                    if (preLength == totalLength) {
                        offlineTrack.setState(OfflineTrackState.DOWNLOADED);
                        TrackFactory.getInstance().setOfflineTrackState(offlineTrack);
                        removeCurrent();
                        continue main;
                    }

                    // check if there is enough space to download the stream
                    if (contentLength > MiscFactory.getInstance().getAvailableBytes(offlineTrack.getStorageLocation().getPath())) {
                        StorageFactory.getInstance().deleteFile(offlineTrack.getTrackId());

                        // The track is marked PAUSED and the task returns NO_AVAILABLE_SPACE,
                        // which onPostExecute turns into a pause and a broadcast.
                        offlineTrack.setState(OfflineTrackState.PAUSED);
                        TrackFactory.getInstance().setOfflineTrackState(offlineTrack);
                        return DownloadResponse.NO_AVAILABLE_SPACE;
                    }

                    //Content length not known: retry later
                    if (contentLength == -1) {
                        if (retryCount < MAX_RETRY_COUNT) {
                            ++retryCount;
                            continue main;
                        }

                        // download is stopped here
                        moveCurrentToFailedQueue();
                        continue main;
                    }

                    // store the larger size when the server reports more bytes than known
                    if (offlineTrack.getFileSize() < contentLength) {
                        offlineTrack.setFileSize((int) contentLength);
                        TrackFactory.getInstance().setOfflineTrackFileSize(offlineTrack);
                    }

                    // A full reply restarts the count at zero because the file is rewritten from
                    // its start.
                    if (!append) {
                        offlineTrack.setDownloadedBytes(0);
                    }

                    bis = new BufferedInputStream(response.body().byteStream());
                    // Append mode keeps the old bytes only for a 206. Otherwise FileOutputStream
                    // truncates the file.
                    bos = new BufferedOutputStream(new FileOutputStream(file, append));

                    byte[] data = new byte[BUFFER_SIZE];
                    int read;

                    while ((read = bis.read(data)) > 0) {
                        bos.write(data, 0, read);
                        offlineTrack.addDownloadedBytes(read);
                        // Any received bytes restart the failure count.
                        retryCount = 0;

                        // Example: 1500000 of 3000000 bytes gives 50.0.
                        float percent = offlineTrack.getDownloadedBytes() / (float) offlineTrack.getFileSize() * 100;

                        // With percentDownloaded at 10, the next report comes on the first chunk
                        // above 12 percent, and percentDownloaded becomes the truncated value.
                        if ((percent > (percentDownloaded + UPDATE_DELAY_PERCENT)) || (percent == 100)) {
                            percentDownloaded = (int) percent;
                            publishProgress(false);
                        }

                        // STOPPED leaves the track's state as it is, while PAUSED marks it PAUSED.
                        // In both cases the bytes so far stay on disk, and the next attempt
                        // resumes from them with a Range request.
                        switch (state) {
                            case STOPPED:
                                return DownloadResponse.STOPPED;
                            case PAUSED:
                                offlineTrack.setState(OfflineTrackState.PAUSED);
                                TrackFactory.getInstance().setOfflineTrackState(offlineTrack);
                                return DownloadResponse.PAUSED;
                        }
                    }

                    // Encryption is requested only after the stream has been read to its end.
                    EncryptionManager.getInstance().requestEncryption(offlineTrack.getTrackId());

                    offlineTrack.setState(OfflineTrackState.DOWNLOADED);
                    TrackFactory.getInstance().setOfflineTrackState(offlineTrack);
                    removeCurrent();

                } catch (Exception e) {
                    // Catches any failure in the block above, including the error status, timeouts
                    // and storage errors.
                    e.printStackTrace();

                    // retry download
                    if (retryCount < MAX_RETRY_COUNT) {
                        ++retryCount;
                        continue main;
                    }

                    // download is stopped here
                    moveCurrentToFailedQueue();

                } finally {

                    // Runs on every exit from the try, including continue main and return. Closing
                    // the buffered stream writes its pending bytes to the file. Close errors are
                    // only logged.
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (bis != null) {
                        try {
                            bis.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // close the response

                    try {
                        if (response != null && response.body() != null)
                            response.body().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Used when a track is complete: it leaves the queue and the list listeners are told.
         */
        private void removeCurrent() {
            retryCount = 0;

            getDownloadQueue().removeCurrent();
            getDownloadManager().notifyTracksListUpdated();
        }

        /**
         * Gives up on the current track for this run. It is marked QUEUED, persisted and moved to
         * the queue's failed list, so the loop's next getCurrent returns another entry.
         */
        private void moveCurrentToFailedQueue() {
            retryCount = 0;

            offlineTrack.setState(OfflineTrackState.QUEUED);
            TrackFactory.getInstance().setOfflineTrackState(offlineTrack);

            getDownloadQueue().moveCurrentToFailed();
            getDownloadManager().notifyTracksListUpdated();
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {
            // Runs on the main thread. true arrives once at the start of each track; false carries
            // a percent step to DownloadManager's listeners.
            if (values[0]) {
                percentDownloaded = 0;
                setUpAsForeground();
            } else {
                getDownloadManager().notifyProgressUpdated();
            }
        }

        @Override
        protected void onPostExecute(DownloadResponse response) {
            // Runs for every response before the switch, so any new task started below sees the
            // queue after moveFailedToAll.
            getDownloadQueue().moveFailedToAll();

            switch (response) {
                case NO_AVAILABLE_SPACE:
                    // pause() acts only if the state is still DOWNLOADING. The ordered broadcast
                    // goes out through the application instance.
                    pause();
                    App.getInstance().sendOrderedBroadcast(new Intent(ACTION_NO_AVAILABLE_SPACE), null);
                    break;

                // An empty queue ends the task with OK, so the service stops itself.
                case OK:
                    stop(true);
                    break;

                // A start() that came while this task was ending found it still running, so a
                // new task takes over.
                case PAUSED:
                case STOPPED:
                    // The task == this check keeps an older task that is finishing from replacing
                    // a newer one.
                    if (state == DownloadServiceState.DOWNLOADING && task == this) {
                        task = new DownloadTask();
                        task.executeParallel();
                    }
                    break;
            }
        }
    }

}
