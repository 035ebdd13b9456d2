/*
 * Binds the views of a VideoPlayerFragment layout onto the fragment's fields and wires up its
 * click handlers. inject looks up each view by id inside source through the Finder. It casts the
 * view wherever the field type is narrower than View. For the four buttons it attaches a
 * DebouncingOnClickListener that calls the matching fragment method. reset later clears the same
 * thirteen field references. The quality button gets only a listener and no field, so reset has
 * nothing to clear for it.
 */
package com.sellenia.wamp.fragment;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.sellenia.wamp.R;
import com.sellenia.wamp.widgets.FontTextView;

public class VideoPlayerFragment$$ViewInjector<T extends com.sellenia.wamp.fragment.VideoPlayerFragment>
        implements ButterKnife.Injector<T> {
    @Override
    public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        // findRequiredView fails when the id is absent from source, and the quoted description
        // names the field in that error; castView uses the same description when the view has the
        // wrong type.
        view = finder.findRequiredView(source, R.id.videoView, "field 'mVideoView'");
        target.mVideoView = (VideoView) finder.castView(view, R.id.videoView, "field 'mVideoView'");
        view = finder.findRequiredView(source, R.id.controlsView, "field 'mControlsView'");
        // The controls container is kept as a plain View, so no cast is needed.
        target.mControlsView = view;
        view = finder.findRequiredView(source, R.id.infoView, "field 'mInfoView'");
        target.mInfoView = view;
        view = finder.findRequiredView(source, R.id.title, "field 'mTitle'");
        target.mTitle = (TextView) finder.castView(view, R.id.title, "field 'mTitle'");
        view = finder.findRequiredView(source, R.id.artistName, "field 'mArtistName'");
        target.mArtistName = (TextView) finder.castView(view, R.id.artistName, "field 'mArtistName'");
        // The description names both the field and the handler because this one lookup serves both
        // bindings.
        view = finder.findRequiredView(source, R.id.previousButton, "field 'mPreviousButton' and method 'previousButtonClicked'");
        target.mPreviousButton = (FontTextView) finder.castView(view, R.id.previousButton, "field 'mPreviousButton'");
        // The listener goes on the same view object just stored in the field; debouncing drops
        // repeated clicks that arrive in quick succession, so one tap triggers one
        // previousButtonClicked call.
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override
                    public void doClick(
                            View view) {
                        target.previousButtonClicked();
                    }
                });
        view = finder.findRequiredView(source, R.id.playPauseButton, "field 'mPlayPauseButton' and method 'playPauseButtonClicked'");
        target.mPlayPauseButton = (FontTextView) finder.castView(view, R.id.playPauseButton, "field 'mPlayPauseButton'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override
                    public void doClick(
                            View view) {
                        target.playPauseButtonClicked();
                    }
                });
        view = finder.findRequiredView(source, R.id.nextButton, "field 'mNextButton' and method 'nextButtonClicked'");
        target.mNextButton = (FontTextView) finder.castView(view, R.id.nextButton, "field 'mNextButton'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override
                    public void doClick(
                            View view) {
                        target.nextButtonClicked();
                    }
                });
        view = finder.findRequiredView(source, R.id.progressView, "field 'mProgressView'");
        target.mProgressView = view;
        view = finder.findRequiredView(source, R.id.elapsedTime, "field 'mElapsedTime'");
        target.mElapsedTime = (TextView) finder.castView(view, R.id.elapsedTime, "field 'mElapsedTime'");
        view = finder.findRequiredView(source, R.id.seekBar, "field 'mSeekBar'");
        target.mSeekBar = (SeekBar) finder.castView(view, R.id.seekBar, "field 'mSeekBar'");
        view = finder.findRequiredView(source, R.id.totalTime, "field 'mTotalTime'");
        target.mTotalTime = (TextView) finder.castView(view, R.id.totalTime, "field 'mTotalTime'");
        view = finder.findRequiredView(source, R.id.loadingProgress, "field 'mLoadingProgress'");
        target.mLoadingProgress = (ProgressBar) finder.castView(view, R.id.loadingProgress, "field 'mLoadingProgress'");
        // Only a click handler is bound here; the fragment keeps no reference to the quality
        // button.
        view = finder.findRequiredView(source, R.id.qualityButton, "method 'qualityButtonClicked'");
        view.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override
                    public void doClick(
                            View view) {
                        target.qualityButtonClicked();
                    }
                });
    }

    @Override
    public void reset(T target) {
        // Only the field references are nulled; click listeners stay on the views, whose lambdas
        // still hold target.
        target.mVideoView = null;
        target.mControlsView = null;
        target.mInfoView = null;
        target.mTitle = null;
        target.mArtistName = null;
        target.mPreviousButton = null;
        target.mPlayPauseButton = null;
        target.mNextButton = null;
        target.mProgressView = null;
        target.mElapsedTime = null;
        target.mSeekBar = null;
        target.mTotalTime = null;
        target.mLoadingProgress = null;
    }
}
