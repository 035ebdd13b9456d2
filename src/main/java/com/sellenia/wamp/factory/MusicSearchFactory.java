/*
 * Recognizes music heard through the microphone with the GN SDK, then looks the best match up in
 * the catalogue. It also reads and clears the saved search history. A lazily created singleton
 * holds the SDK config and the latest recognition task. The recognition task pauses the player and
 * starts listening; the SDK then calls back with status changes and a result. A matched response
 * starts a second task that fetches the track, saves it to history and hands it to the listener.
 * Playback is resumed after recording, on cancel or on failure, but only if it was playing before
 * the search began.
 */
package com.sellenia.wamp.factory;

import com.sellenia.wamp.App;
import com.sellenia.wamp.async.ParallelAsyncTask;
import com.sellenia.wamp.database.dao.MusicSearchHistoryDao;
import com.sellenia.wamp.enums.MusicServiceState;
import com.sellenia.wamp.interfaces.MusicSearchHistoryRetrievedListener;
import com.sellenia.wamp.interfaces.MusicSearchListener;
import com.sellenia.wamp.model.MusicSearchResult;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.service.SearchService;
import com.sellenia.wamp.util.ToastUtils;
import com.ixdavan.mmid.MobileSDK.GNConfig;
import com.ixdavan.mmid.MobileSDK.GNOperationStatusChanged;
import com.ixdavan.mmid.MobileSDK.GNOperations;
import com.ixdavan.mmid.MobileSDK.GNSearchResponse;
import com.ixdavan.mmid.MobileSDK.GNSearchResult;
import com.ixdavan.mmid.MobileSDK.GNSearchResultReady;
import com.ixdavan.mmid.MobileSDK.GNStatus;
import com.ixdavan.mmid.MobileSDK.GNStatusEnum;

import java.util.List;

public class MusicSearchFactory {

    private static MusicSearchFactory instance;
    /**
     * Stays null until GNConfig.init succeeds; the recognition task checks it before starting and
     * fails at once when it is null.
     */
    private GNConfig config;
    private RecognizeMusicFromMicrophoneTask recognizeMusicFromMicrophoneTask;

    private MusicSearchFactory() {
        initConfig();
    }

    private void initConfig() {
        try {
            // If init throws, config stays null and init is tried again on the next recognition
            // request.
            config = GNConfig.init("YOUR_IXDAVAN_CLIENT_ID", App.getInstance());
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static MusicSearchFactory getInstance() {
        // Created on the first call and reused afterwards, so the factory is created only once.
        if (instance == null) {
            instance = new MusicSearchFactory();
        }

        return instance;
    }

    public void recognizeMusicFromMicrophoneAsync(MusicSearchListener listener) {
        if (config == null) {
            initConfig();
        }

        // Only the most recent recognition task is kept, and it is the only one
        // cancelMusicSearch reaches. Without a config the task reports a failed fingerprint.
        recognizeMusicFromMicrophoneTask = new RecognizeMusicFromMicrophoneTask(listener);
        recognizeMusicFromMicrophoneTask.executeParallel();
    }

    /**
     * Cancels the SDK operation first, which tells the listener and resumes playback, then cancels
     * the AsyncTask with interruption. A catalogue lookup that has already been started is not
     * reached from here.
     */
    public void cancelMusicSearch() {
        if (recognizeMusicFromMicrophoneTask != null) {
            recognizeMusicFromMicrophoneTask.cancelSearchOperation();
            recognizeMusicFromMicrophoneTask.cancel(true);
        }
    }

    public void getMusicSearchHistoryAsync(MusicSearchHistoryRetrievedListener listener) {
        new GetMusicSearchHistoryTask(listener).executeParallel();
    }

    public void clearMusicSearchHistoryAsync() {
        new ClearMusicSearchHistoryTask().executeParallel();
    }

    /**
     * Acts as its own SDK callback receiver, so the instance passed to recognizeMIDStreamFromMic
     * is the same one GNOperations.cancel targets.
     */
    private class RecognizeMusicFromMicrophoneTask extends ParallelAsyncTask<Void, Void, Boolean> implements GNSearchResultReady, GNOperationStatusChanged {

        private MusicSearchListener listener;
        private MusicServiceState previousState;

        public RecognizeMusicFromMicrophoneTask(MusicSearchListener listener) {
            this.listener = listener;
        }

        @Override
        protected void onPreExecute() {
            // The state is read before pausing, so resumePlay can tell whether the user was
            // listening to something.
            previousState = MusicFactory.getAudioPlayer().getState();
            MusicFactory.getAudioPlayer().pause();
        }

        public void cancelSearchOperation() {
            GNOperations.cancel(this);

            if (listener != null) {
                listener.onMusicSearchCancelled();
            }

            resumePlay();
        }

        /**
         * Only starts recognition; the match arrives later through GNResultReady. So true means
         * the operation was launched, not that music was found.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            if (config == null) {
                return false;
            }

            try {
                GNOperations.recognizeMIDStreamFromMic(this, config);
            } catch (Exception e) {
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean isSuccessful) {
            // Success needs no handling here because the listener hears from the SDK callbacks
            // instead; only a failed start is reported as a failed fingerprint.
            if (!isSuccessful) {
                LocalyticsService.getInstance().tagEventAudioSearchError();

                if (listener != null) {
                    listener.onFingerprintResultReady(false);
                }

                resumePlay();
            }
        }

        @Override
        public void GNResultReady(GNSearchResult gnSearchResult) {
            // A null best response means the fingerprint matched nothing, so no catalogue lookup
            // is started.
            boolean recognizedMusic = gnSearchResult.getBestResponse() != null;

            if (recognizedMusic) {
                new SearchForTrackFromIxdaVanInfoTask(gnSearchResult.getBestResponse(), listener).executeParallel();
            } else {
                // Error code 5001 is treated as a network failure
                if (gnSearchResult.getErrCode() == 5001) {
                    LocalyticsService.getInstance().tagEventAudioSearchError();
                    ToastUtils.showNetworkError();
                } else {
                    LocalyticsService.getInstance().tagEventAudioSearchNotFound();
                }
            }

            // The listener learns the fingerprint outcome right away, while the catalogue lookup
            // may still be running and reports later through onMusicSearchResultRetrieved.
            if (listener != null) {
                listener.onFingerprintResultReady(recognizedMusic);
            }
        }

        @Override
        public void GNStatusChanged(GNStatus gnStatus) {
            if (listener != null && gnStatus != null) {
                // LISTENING at 100 percent marks the end of the recording. Playback resumes here
                // rather than after the result, which can take longer to arrive.
                if (gnStatus.getStatus() == GNStatusEnum.LISTENING && gnStatus.getPercentDone() == 100) {
                    listener.onRecordFromMicFinished();
                    resumePlay();
                }
            }
        }

        /**
         * Toggles only when the player was playing before the search and is still paused, so it
         * never starts playback the user had stopped. Clearing previousState makes repeated calls
         * from status, cancel and failure toggle at most once. For example, a cancel after
         * recording has finished leaves playback running instead of pausing it again.
         */
        private void resumePlay() {
            if (previousState == MusicServiceState.PLAYING && MusicFactory.getAudioPlayer().getState() == MusicServiceState.PAUSED) {
                MusicFactory.getAudioPlayer().togglePlayback();
                previousState = null;
            }
        }
    }

    private class GetMusicSearchHistoryTask extends ParallelAsyncTask<Void, Void, List<MusicSearchResult>> {

        private MusicSearchHistoryRetrievedListener listener;

        public GetMusicSearchHistoryTask(MusicSearchHistoryRetrievedListener listener) {
            this.listener = listener;
        }

        @Override
        protected List<MusicSearchResult> doInBackground(Void... params) {
            // Reads the history off the main thread; onPostExecute delivers the list on the main
            // thread.
            return MusicSearchHistoryDao.getMusicSearchResults();
        }

        @Override
        protected void onPostExecute(List<MusicSearchResult> musicSearchResults) {
            if (listener != null) {
                listener.onMusicSearchHistoryRetrieved(musicSearchResults);
            }
        }
    }

    /**
     * Turns the SDK's best response into a catalogue track and records it. It runs in parallel
     * with the recognition task that spawned it.
     */
    private class SearchForTrackFromIxdaVanInfoTask extends ParallelAsyncTask<Void, Void, MusicSearchResult> {

        private GNSearchResponse searchResponse;
        private MusicSearchListener listener;

        public SearchForTrackFromIxdaVanInfoTask(GNSearchResponse searchResponse, MusicSearchListener listener) {
            this.listener = listener;
            this.searchResponse = searchResponse;
        }

        @Override
        protected MusicSearchResult doInBackground(Void... params) {
            MusicSearchResult musicSearchResult = null;
            Track track = null;

            try {
                track = SearchService.getTrack(searchResponse.getArtist(),
                        searchResponse.getAlbumArtist(),
                        searchResponse.getTrackTitle(),
                        searchResponse.getAlbumTitle(),
                        searchResponse.getAlbumReleaseYear(),
                        searchResponse.getAlbumTrackCount(),
                        searchResponse.getTrackNumber());
            } catch (RestError restError) {
                // A REST failure leaves track null, so it is reported the same way as a song
                // missing from the catalogue.
                restError.printStackTrace();
            }

            // Only tracks found in the catalogue are saved to history; unmatched responses are
            // just tagged for analytics.
            if (track == null) {
                LocalyticsService.getInstance().tagEventAudioSearchFoundButNotInCatalogue(searchResponse);
            } else {
                musicSearchResult = new MusicSearchResult(track);
                MusicSearchHistoryDao.addMusicSearchResult(musicSearchResult);
                LocalyticsService.getInstance().tagEventAudioSearchFound(track);
            }

            // A null result reaches the listener, meaning the song was recognized but is not in
            // the catalogue.
            return musicSearchResult;
        }

        @Override
        protected void onCancelled() {
            if (listener != null) {
                listener.onMusicSearchCancelled();
            }
        }

        @Override
        protected void onPostExecute(MusicSearchResult musicSearchResult) {
            if (listener != null) {
                listener.onMusicSearchResultRetrieved(musicSearchResult);
            }
        }
    }

    /**
     * Has no onPostExecute, so the caller is not told when clearing finishes.
     */
    private class ClearMusicSearchHistoryTask extends ParallelAsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            MusicSearchHistoryDao.clearMusicSearchResults();
            return null;
        }
    }
}
