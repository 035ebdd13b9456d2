/*
 * Runs a tap-to-listen music recognition screen. Tapping the circular progress button starts
 * recognition from the microphone through MusicSearchFactory and starts a Handler-driven progress
 * animation; tapping it again cancels. As a MusicSearchListener the fragment gets a callback for
 * each stage of the search, updates the status text and passes each stage on to the button.
 * isRunning records whether a search is in flight and isAnimating gates the frame loop; both are
 * cleared when a search finishes, is cancelled or the fragment pauses. The final outcome goes to
 * the hosting activity, which must implement MusicSearchFinishedListener.
 */
package com.sellenia.wamp.fragment.musicSearch;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.factory.FontFactory;
import com.sellenia.wamp.factory.MusicSearchFactory;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.interfaces.MusicSearchFinishedListener;
import com.sellenia.wamp.interfaces.MusicSearchListener;
import com.sellenia.wamp.model.MusicSearchResult;
import com.sellenia.wamp.widgets.CircularProgress;

public class MusicSearchFragment extends BaseFragment implements MusicSearchListener {

    /**
     * Message codes for the animation handler: START_MESSAGE resets the frame counter, and
     * FRAME_MESSAGE advances one frame and posts the next one.
     */
    private static final int START_MESSAGE = 1;
    private static final int FRAME_MESSAGE = 2;
    /**
     * keyFrame lives inside the callback and keeps its value between messages, so only a
     * START_MESSAGE sets it back to zero.
     */
    private Handler animationHandler = new Handler(new Handler.Callback() {

        private static final int FRAMES_PER_SECOND = 24;
        private static final double SECONDS_PER_ROTATION = 6.5;
        int keyFrame;

        @Override
        public boolean handleMessage(Message message) {

            switch (message.what) {
                case START_MESSAGE:
                    // Dropping any queued start means a start that is already waiting cannot reset
                    // the counter a second time.
                    animationHandler.removeMessages(START_MESSAGE);
                    keyFrame = 0;
                // There is no break above, so START_MESSAGE falls through into this case: a start
                // resets the counter and draws the first frame in the same call.
                case FRAME_MESSAGE:
                    // The loop ends once stopAnimation clears isAnimating; a frame message handled
                    // after that does nothing and posts no successor.
                    if (isAnimating) {
                        keyFrame++;
                        musicSearchProgressButton.setProgress(calculateProgress());

                        // Removing pending frames before posting keeps at most one frame message
                        // queued, so the rate cannot double; 1000 / 24 = 41.67 ms, which the cast
                        // truncates to 41 ms per frame.
                        animationHandler.removeMessages(FRAME_MESSAGE);
                        animationHandler.sendEmptyMessageDelayed(FRAME_MESSAGE, (long) ((1.0f / FRAMES_PER_SECOND) * 1000));
                    }
                    break;
            }
            return false;
        }

        // Progress grows by 2 per frame, so after 24 frames, about one second, it is 48; nothing
        // here caps it.
        private int calculateProgress() {
            return keyFrame * 2;
        }
    });
    private boolean isAnimating;
    private boolean isRunning;
    private MusicSearchFinishedListener musicSearchFinishedListener;
    private CircularProgress musicSearchProgressButton;
    private TextView statusText;

    public static MusicSearchFragment newInstance() {
        return new MusicSearchFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initView();
    }

    @Override
    public void onAttach(Activity activity) {
        // A host that does not implement the listener fails at attach time, with a message naming
        // both the activity class and the interface.
        try {
            musicSearchFinishedListener = (MusicSearchFinishedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.getClass().getSimpleName() + " must implement " + MusicSearchFinishedListener.class.getSimpleName());
        }

        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.music_search, container, false);
    }

    @Override
    public void onClick(View v) {
        // The first tap starts listening and a tap during a search cancels it; isRunning is
        // flipped only after the branch, so the branch reads the old state.
        if (v.equals(musicSearchProgressButton)) {
            if (isRunning) {
                cancelMusicSearch();
            } else {
                startAnimation();
                statusText.setText(getResources().getText(R.string.music_search_listening));

                MusicSearchFactory.getInstance().recognizeMusicFromMicrophoneAsync(this);
            }

            isRunning = !isRunning;
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pausing abandons any search, and isRunning is cleared so the next tap starts a new one.
        cancelMusicSearch();
        isRunning = false;
    }

    private void cancelMusicSearch() {
        // The button stays disabled until onMusicSearchCancelled enables it again, so no new
        // search can start while a cancel is still pending.
        musicSearchProgressButton.setEnabled(false);
        stopAnimation();

        MusicSearchFactory.getInstance().cancelMusicSearch();

        musicSearchProgressButton.onMusicSearchFinished(false);
    }

    private void hintRecordingFinishedOk() {
        ((Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(255);

        statusText.setText(getResources().getText(R.string.music_search_analyzing_music));
    }

    private void initStatusText() {
        statusText.setText(getResources().getText(R.string.music_search_touch_microphone_to_start));
    }

    private void initView() {
        musicSearchProgressButton = (CircularProgress) getView().findViewById(R.id.musicSearchProgressButton);
        statusText = (TextView) getView().findViewById(R.id.statusText);

        musicSearchProgressButton.setOnClickListener(this);
        statusText.setTypeface(FontFactory.getInstance().getRobotoLight());

        initStatusText();
    }

    private void musicSearchFinished(boolean foundMusic) {
        setStatusText(foundMusic);
        stopAnimation();

        // Clearing isRunning here means the next tap starts a new search instead of cancelling.
        isRunning = false;

        musicSearchFinishedListener.onMusicSearchFinished(foundMusic);
        musicSearchProgressButton.onMusicSearchFinished(foundMusic);
    }

    private void setStatusText(boolean foundMusic) {
        // A successful search restores the start prompt; a failed one shows the no-result text.
        if (foundMusic) {
            initStatusText();
        } else {
            statusText.setText(getResources().getText(R.string.music_search_no_result));
        }
    }

    private void startAnimation() {
        isAnimating = true;

        animationHandler.sendEmptyMessage(START_MESSAGE);
    }

    private void stopAnimation() {
        animationHandler.removeMessages(FRAME_MESSAGE);
        musicSearchProgressButton.setProgress(0);

        isAnimating = false;
    }

    @Override
    public void onFingerprintResultReady(boolean recognizedMusic) {
        // Callbacks can arrive after the fragment has left the screen; the guard skips view
        // updates then. On a recognized fingerprint the search goes on, and completion arrives
        // through onMusicSearchResultRetrieved.
        if (!isDetached() && isVisible()) {
            musicSearchProgressButton.onFingerprintResultReady(recognizedMusic);

            if (!recognizedMusic) {
                musicSearchFinished(false);
            }
        }
    }

    @Override
    public void onMusicSearchResultRetrieved(MusicSearchResult musicSearchResult) {
        if (!isDetached() && isVisible()) {
            // A null result is reported as no music found.
            musicSearchFinished(musicSearchResult != null);
        }
    }

    @Override
    public void onMusicSearchCancelled() {
        if (!isDetached() && isVisible()) {
            initStatusText();

            musicSearchProgressButton.onMusicSearchCancelled();
            // Enables the button again after cancelMusicSearch disabled it.
            musicSearchProgressButton.setEnabled(true);
        }
    }

    @Override
    public void onRecordFromMicFinished() {
        if (!isDetached() && isVisible()) {
            hintRecordingFinishedOk();

            musicSearchProgressButton.onRecordFromMicFinished();
        }
    }
}
