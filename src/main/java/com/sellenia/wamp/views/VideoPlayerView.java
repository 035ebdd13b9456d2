/*
 * Callbacks a video player screen implements: set the Video and its URL, seek in milliseconds,
 * start or pause playback with matching buttons, progress and duration updates, quality choices
 * with a selected index, previous and next buttons, system UI hiding and loading state.
 */
package com.sellenia.wamp.views;

import com.sellenia.wamp.model.Video;

public interface VideoPlayerView {

    void setVideo(Video video);

    void setVideoUrl(String url);

    void seekTo(int positionMs);

    void cancelSystemUiHide();

    void hideSystemUiWithDelay();

    void startPlayback();

    void pausePlayback();

    void showPlayButton();

    void onBackPressed();

    void showPauseButton();

    void updateProgress();

    void setDuration();

    void setQualityItems(String[] qualityItems, int selectedItemIndex);

    void showPreviousButton(boolean show);

    void showNextButton(boolean show);

    void hidePreviousButton();

    void hideNextButton();

    void hideLoading();

    void showLoading();
}
