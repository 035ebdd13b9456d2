/*
 * Drives a video player view: it picks the video to show, either fetched by id, given directly, or
 * taken from a list at a current index. It then caps the chosen quality to what that video offers,
 * fetches the stream URL for that quality and hands it to the view. MediaPlayer callbacks start
 * playback, show buffering and move on to the next video, and a handler loop asks the view to
 * update progress every 250 ms while playing. Playing music is paused whenever a video is shown or
 * played and resumed on destroy if this presenter paused it; while resumed, the presenter pauses
 * the video when music starts.
 */
package com.sellenia.wamp.presenter;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;

import com.sellenia.wamp.async.BaseObserver;
import com.sellenia.wamp.core.EventBusImpl;
import com.sellenia.wamp.enums.MusicServiceState;
import com.sellenia.wamp.enums.VideoQuality;
import com.sellenia.wamp.event.MusicStateUpdatedEvent;
import com.sellenia.wamp.factory.MusicFactory;
import com.sellenia.wamp.model.Video;
import com.sellenia.wamp.module.VideoModule;
import com.sellenia.wamp.rest.RestError;
import com.sellenia.wamp.service.VideoService;
import com.sellenia.wamp.util.ToastUtils;
import com.sellenia.wamp.views.VideoPlayerView;

import java.lang.ref.WeakReference;
import java.util.List;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class VideoPlayerPresenter extends Presenter<VideoPlayerView> implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener {
    private ProgressUpdateHandler mProgressUpdateHandler = new ProgressUpdateHandler(this);

    private VideoQuality mVideoQuality = VideoQuality.loadFromPreferences();
    /**
     * Set only by pauseMusic when it actually pauses playing music; onDestroy reads it to decide
     * whether to resume music.
     */
    private boolean mMusicWasPlaying;

    /**
     * Playback position to restore after a quality switch; onPrepared seeks to it once and clears
     * it, and 0 means no seek.
     */
    private int mInitialSeekPosition;

    private List<Video> mVideos;
    private int mCurrentIndex;
    private Video mVideo;

    private Subscription mSubscription;

    public VideoPlayerPresenter(VideoPlayerView view) {
        super(view);
    }

    public void setVideoId(int videoId) {
        mSubscription = VideoService.getVideo(videoId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Video>() {
                    @Override
                    public void onNext(Video video) {
                        super.onNext(video);
                        setVideo(video);
                    }
                });
    }

    public void setVideos(List<Video> videos, int currentIndex) {
        mVideos = videos;
        mCurrentIndex = currentIndex;

        // An out-of-range index keeps the list but shows no video.
        if (mVideos != null && mCurrentIndex >= 0 && mCurrentIndex < mVideos.size()) {
            setVideo(mVideos.get(mCurrentIndex));
        }
    }

    public void setVideo(Video video) {
        mVideo = video;
        showVideo();
    }

    public VideoQuality getVideoQuality() {
        return mVideoQuality;
    }

    @Override
    public String getUniqueId() {
        return null;
    }

    @Override
    public boolean hasData() {
        return false;
    }

    public void pause() {
        stopUpdateProgress();
        view.pausePlayback();
        view.showPlayButton();
        view.cancelSystemUiHide();
    }

    public void play() {
        pauseMusic();
        startUpdateProgress();
        view.startPlayback();
        view.showPauseButton();
        view.hideSystemUiWithDelay();
    }

    public void playPrevious() {
        if (hasPrevious()) {
            // Pre-decrement moves the index before reading, so the shown video and mCurrentIndex
            // stay in step.
            mVideo = mVideos.get(--mCurrentIndex);
            showVideo();
        }
    }

    private boolean hasPrevious() {
        return mVideos != null && mCurrentIndex > 0;
    }

    public void playNext() {
        if (hasNext()) {
            mVideo = mVideos.get(++mCurrentIndex);
            showVideo();
        }
    }

    private boolean hasNext() {
        // True while a later item exists, e.g. with three videos index 1 has a next and index 2
        // does not.
        return mVideos != null && mCurrentIndex < mVideos.size() - 1;
    }

    public void switchQuality(int index, int currentPosition) {
        // Picking the quality already in use does nothing; otherwise the choice is saved as the
        // preference and the current position is kept so the reloaded stream resumes there.
        if (index == mVideoQuality.ordinal()) {
            return;
        }

        view.pausePlayback();
        mVideoQuality = VideoQuality.values()[index];
        VideoQuality.writeToPreferences(mVideoQuality);
        mInitialSeekPosition = currentPosition;
        showVideo();
    }

    private void showVideo() {
        pauseMusic();
        view.showLoading();

        // Previous and next buttons are offered only for a list of two or more videos, each shown
        // according to whether that direction exists.
        if (mVideos != null && mVideos.size() > 1) {
            view.showPreviousButton(hasPrevious());
            view.showNextButton(hasNext());
        } else {
            view.hidePreviousButton();
            view.hideNextButton();
        }

        view.setVideo(mVideo);
        setVideoQuality();
        loadVideoUrl();
    }

    public void pauseMusic() {
        if (MusicFactory.getAudioPlayer().getState() == MusicServiceState.PLAYING) {
            MusicFactory.getAudioPlayer().pause();
            mMusicWasPlaying = true;
        }
    }

    private void setVideoQuality() {
        // Caps the quality at the highest the video offers, using MP4_240P's ordinal when the
        // video reports none; e.g. a preference at ordinal 3 with a video maximum at ordinal 1
        // becomes ordinal 1, and the view gets two choices, for ordinals 0 and 1.
        final VideoQuality videoQuality = mVideo.getQuality();
        final int maxVideoQualityIndex = videoQuality != null ? videoQuality.ordinal() : VideoQuality.MP4_240P.ordinal();
        mVideoQuality = VideoQuality.values()[Math.min(mVideoQuality.ordinal(), maxVideoQualityIndex)];

        String[] items = new String[maxVideoQualityIndex + 1];

        for (int i = 0; i <= maxVideoQualityIndex; ++i) {
            items[i] = VideoQuality.values()[i].getDisplayName();
        }

        view.setQualityItems(items, mVideoQuality.ordinal());
    }

    private void loadVideoUrl() {
        mSubscription = VideoModule.getInstance()
                .getVideoStreamObservable(mVideo.getId(), mVideoQuality)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Pair<Integer, String>>() {
                    @Override
                    public void onNext(Pair<Integer, String> videoUrlPair) {
                        int videoId = videoUrlPair.first;
                        String stream = videoUrlPair.second;

                        // Drops a response for a video other than the current one, so a slow reply
                        // after a previous or next switch does not replace the new stream, and
                        // ignores a null or empty URL.
                        if (mVideo.getId() == videoId && stream != null && !stream.equals("")) {
                            view.setVideoUrl(stream);
                        }
                    }

                    @Override
                    public void onError(RestError error) {
                        super.onError(error);

                        // The generic network toast appears only for errors not already marked as
                        // handled.
                        if (!error.isHandled()) {
                            ToastUtils.showNetworkError();
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Music is resumed only if this presenter paused it and it is not already playing again;
        // togglePlayback serves as the resume call.
        if (mMusicWasPlaying && MusicFactory.getAudioPlayer().getState() != MusicServiceState.PLAYING) {
            MusicFactory.getAudioPlayer().togglePlayback();
        }

        if (mSubscription != null && !mSubscription.isUnsubscribed()) {
            mSubscription.unsubscribe();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here and registering in onResume means music state events arrive only
        // while the presenter is resumed.
        EventBusImpl.unregister(this);
        pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBusImpl.register(this);
    }

    public void onEventMainThread(MusicStateUpdatedEvent event) {
        // Music starting elsewhere pauses the video so the two do not play together.
        if (event.state == MusicServiceState.PLAYING) {
            pause();
        }
    }


    @Override
    public void onCompletion(MediaPlayer mp) {
        if (hasNext()) {
            // The player is reset before the next video so it can take a new data source; with no
            // next video the view is sent back.
            mp.reset();
            playNext();
        } else {
            view.onBackPressed();
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Returns true only for the buffering start and end events, which toggle the loading
        // indicator.
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                view.showLoading();
                return true;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                view.hideLoading();
                return true;
        }

        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Seeks once after a quality switch and clears the position so later preparations start
        // from the beginning.
        if (mInitialSeekPosition > 0) {
            view.seekTo(mInitialSeekPosition);
            mInitialSeekPosition = 0;
        }

        view.startPlayback();
        // The info listener is attached only after preparation, so buffering events are tracked
        // from this point on.
        mp.setOnInfoListener(VideoPlayerPresenter.this);

        view.hideLoading();
        view.showPauseButton();
        view.setDuration();
        view.hideSystemUiWithDelay();
        startUpdateProgress();
    }

    public void startUpdateProgress() {
        // Removing pending messages first keeps a single update loop running even when this is
        // called repeatedly.
        mProgressUpdateHandler.removeMessages(0);
        mProgressUpdateHandler.sendEmptyMessage(0);
    }

    public void stopUpdateProgress() {
        mProgressUpdateHandler.removeMessages(0);
    }

    private static class ProgressUpdateHandler extends Handler {
        private static final int PROGRESS_UPDATE_DELAY = 250;

        /**
         * Weak so queued messages do not keep the presenter from being garbage collected; the loop
         * ends once the presenter is gone or its messages are removed.
         */
        private final WeakReference<VideoPlayerPresenter> mPresenter;

        private ProgressUpdateHandler(VideoPlayerPresenter presenter) {
            mPresenter = new WeakReference<>(presenter);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoPlayerPresenter presenter = mPresenter.get();

            if (presenter != null) {
                presenter.view.updateProgress();
                sendEmptyMessageDelayed(0, PROGRESS_UPDATE_DELAY);
            }
        }
    }
}
