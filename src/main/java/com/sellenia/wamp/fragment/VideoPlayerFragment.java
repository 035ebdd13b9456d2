/*
 * Full-screen video playback screen that acts as the view side of a VideoPlayerPresenter.
 * Lifecycle callbacks are forwarded to the presenter, and the presenter drives playback, buttons
 * and progress through the VideoPlayerView methods. The on-screen controls follow system UI
 * visibility: when the bars appear the controls fade in and progress updates start, and when the
 * bars hide the controls fade out and updates stop. A Handler hides the bars HIDE_DELAY ms after
 * being armed, and that timer is cancelled while the seek bar is dragged or focus is lost. Views
 * are injected in onCreateView, then initView and loadData run in onActivityCreated, after
 * onCreate has built the presenter.
 */
package com.sellenia.wamp.fragment;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.sellenia.wamp.App;
import com.sellenia.wamp.R;
import com.sellenia.wamp.cache.ArtworkCache;
import com.sellenia.wamp.factory.MiscFactory;
import com.sellenia.wamp.fragment.dialog.QualitySelectorDialog;
import com.sellenia.wamp.interfaces.SimpleAnimationListener;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.Video;
import com.sellenia.wamp.presenter.VideoPlayerPresenter;
import com.sellenia.wamp.util.ViewUtils;
import com.sellenia.wamp.views.VideoPlayerView;
import com.sellenia.wamp.widgets.FontTextView;

import java.lang.ref.WeakReference;
import java.util.List;

public class VideoPlayerFragment extends BaseFragment implements VideoPlayerView, SeekBar.OnSeekBarChangeListener {
    /**
     * Auto-hide delay in milliseconds, so 3000 is three seconds.
     */
    private static final int HIDE_DELAY = 3000;
    public static final String TAG = VideoPlayerFragment.class.getSimpleName();

    @InjectView(R.id.artistName)
    TextView mArtistName;
    @InjectView(R.id.controlsView)
    View mControlsView;
    @InjectView(R.id.elapsedTime)
    TextView mElapsedTime;
    @InjectView(R.id.infoView)
    View mInfoView;
    @InjectView(R.id.loadingProgress)
    ProgressBar mLoadingProgress;
    @InjectView(R.id.nextButton)
    FontTextView mNextButton;
    @InjectView(R.id.playPauseButton)
    FontTextView mPlayPauseButton;
    @InjectView(R.id.previousButton)
    FontTextView mPreviousButton;
    @InjectView(R.id.progressView)
    View mProgressView;
    @InjectView(R.id.seekBar)
    SeekBar mSeekBar;
    @InjectView(R.id.title)
    TextView mTitle;
    @InjectView(R.id.totalTime)
    TextView mTotalTime;
    @InjectView(R.id.videoView)
    VideoView mVideoView;

    /**
     * Posts message what=0 for a delayed hide; all scheduling and cancelling uses that single
     * message code.
     */
    private HideSystemUiHandler mHideSystemUiHandler = new HideSystemUiHandler(this);
    private GestureDetector mClickDetector;
    private Animation mControlsViewInAnimation;
    private Animation mControlsViewOutAnimation;
    /**
     * Runs at the start of the fade-in. It makes the controls visible and starts progress polling.
     * It shows play/pause only when the loading spinner is not VISIBLE, so the two never overlap;
     * for example, spinner VISIBLE gives button INVISIBLE.
     */
    private SimpleAnimationListener mControlsViewInAnimationListener = new SimpleAnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            mControlsView.setVisibility(View.VISIBLE);
            mPresenter.startUpdateProgress();
            mPlayPauseButton.setVisibility(mLoadingProgress.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
        }
    };
    /**
     * Hides the controls and stops polling at the end of the fade-out, so the fade itself stays
     * visible.
     */
    private SimpleAnimationListener mControlsViewOutAnimationListener = new SimpleAnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            mControlsView.setVisibility(View.GONE);
            mPresenter.stopUpdateProgress();
        }
    };
    /**
     * Decor view of the host window, assigned in initView; the system UI methods need it set
     * first.
     */
    View mDecorView;
    private QualitySelectorDialog mQualitySelectorDialog;
    private VideoPlayerPresenter mPresenter;

    /**
     * onActivityCreated reads getArguments() without a null check, so args must be non-null and
     * should carry one of the keys loadData looks for.
     */
    public static VideoPlayerFragment newInstance(Bundle args) {
        VideoPlayerFragment fragment = new VideoPlayerFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The presenter must exist before the dialog, because the dialog's initial checked item is
        // the ordinal of the presenter's current quality.
        mPresenter = new VideoPlayerPresenter(this);
        mQualitySelectorDialog = new QualitySelectorDialog(mPresenter.getVideoQuality().ordinal(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Hands over the chosen index together with the current playback position in
                // milliseconds.
                mPresenter.switchQuality(which, mVideoView.getCurrentPosition());
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_player, container, false);
        ButterKnife.inject(this, view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initView sets up mDecorView and the listeners before loadData gives the presenter its
        // source; showSystemUi then uses that decor view.
        initView();
        loadData();
        showSystemUi();
    }

    @Override
    public void onResume() {
        super.onResume();
        mPresenter.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mPresenter.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPresenter.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Margins depend on orientation, so they are recomputed for the new one.
        setMargins(newConfig.orientation);
    }

    // region init
    private void initView() {
        mDecorView = getActivity().getWindow().getDecorView();
        mDecorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Only a value of exactly 0 counts as visible; any set flag, such as
                // SYSTEM_UI_FLAG_FULLSCREEN, fades the controls out.
                boolean visible = (visibility == View.VISIBLE);
                if (visible) {
                    showControls();

                    // The auto-hide is re-armed only while playing, so a paused video keeps its
                    // bars and controls on screen.
                    if (mVideoView.isPlaying()) {
                        hideSystemUiWithDelay();
                    }
                } else {
                    hideControls();
                }
            }
        });

        mClickDetector = new GestureDetector(App.getInstance(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A single tap on the controls hides the bars, and the visibility listener then
                // fades the controls out.
                hideSystemUi();
                return true;
            }
        });
        mControlsViewInAnimation = AnimationUtils.loadAnimation(App.getInstance(), R.anim.fade_in);
        mControlsViewInAnimation.setAnimationListener(mControlsViewInAnimationListener);
        mControlsViewOutAnimation = AnimationUtils.loadAnimation(App.getInstance(), R.anim.fade_out);
        mControlsViewOutAnimation.setAnimationListener(mControlsViewOutAnimationListener);

        // The presenter implements both player callbacks and learns of preparation and completion
        // directly.
        mVideoView.setOnCompletionListener(mPresenter);
        mVideoView.setOnPreparedListener(mPresenter);
        // Touches on the controls reach onTouch, which feeds them to mClickDetector.
        mControlsView.setOnTouchListener(this);

        // The navigation buttons start disabled; showPreviousButton, showNextButton and
        // showPauseButton enable them later.
        mPreviousButton.setEnabled(false);
        mPlayPauseButton.setEnabled(false);
        mNextButton.setEnabled(false);

        mSeekBar.setOnSeekBarChangeListener(this);

        setMargins(getResources().getConfiguration().orientation);
    }

    private void showControls() {
        mControlsView.startAnimation(mControlsViewInAnimation);
    }

    private void hideControls() {
        mControlsView.startAnimation(mControlsViewOutAnimation);
    }

    private void loadData() {
        // The keys are checked in order: videoId first, then video, then video_list. With none of
        // them present, the presenter receives no source. A missing video_start_index reads as 0.
        if (getArguments().containsKey("videoId")) {
            int videoId = getArguments().getInt("videoId");
            mPresenter.setVideoId(videoId);
        } else if (getArguments().containsKey("video")) {
            Video video = Video.fromBundle(getArguments());
            mPresenter.setVideo(video);
        } else if (getArguments().containsKey("video_list")) {
            List<Video> videos = Video.listFromBundle(getArguments());
            int startIndex = getArguments().getInt("video_start_index");
            mPresenter.setVideos(videos, startIndex);
        }
    }
    // endregion

    // region system UI
    @Override
    public void cancelSystemUiHide() {
        mHideSystemUiHandler.removeMessages(0);
    }

    public void hideSystemUi() {
        // Hides both the status bar and the navigation bar, keeping the layout-stable and
        // layout-fullscreen flags so the content does not resize.
        mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION /* hide nav bar */);
    }

    @Override
    public void hideSystemUiWithDelay() {
        // Removing before sending makes repeated calls restart the three-second countdown instead
        // of queueing several hides.
        mHideSystemUiHandler.removeMessages(0);
        mHideSystemUiHandler.sendEmptyMessageDelayed(0, HIDE_DELAY);
    }

    private void showSystemUi() {
        // Clears the hide flags but keeps the layout flags set in hideSystemUi, so the content
        // stays laid out beneath the bars.
        mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
    }
    // end region

    private void setMargins(int orientation) {
        // The info view is always pushed below the status bar, whatever the orientation.
        ViewUtils.setTopMargin(mInfoView, ArtworkCache.getInstance().getStatusBarHeight());

        if (ViewUtils.hasNavigationBar()) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape, a tablet gets a bottom margin of the landscape bar height. Other
                // devices get right margins of the bar width on both progress and info views, with
                // no bottom margin.
                if (MiscFactory.getInstance().isTablet()) {
                    ViewUtils.setBottomMargin(mProgressView, ArtworkCache.getInstance().getNavigationBarHeightLandscape());
                } else {
                    ViewUtils.setBottomMargin(mProgressView, 0);
                    ViewUtils.setRightMargin(mProgressView, ArtworkCache.getInstance().getNavigationBarWidth());
                    ViewUtils.setRightMargin(mInfoView, ArtworkCache.getInstance().getNavigationBarWidth());
                }
            } else {
                // In portrait, the bottom margin equals the bar height and any right margins from
                // landscape are reset to 0.
                ViewUtils.setBottomMargin(mProgressView, ArtworkCache.getInstance().getNavigationBarHeight());
                ViewUtils.setRightMargin(mProgressView, 0);
                ViewUtils.setRightMargin(mInfoView, 0);
            }
        }
    }

    // region view logic
    @OnClick(R.id.nextButton)
    protected void nextButtonClicked() {
        mPresenter.playNext();
    }

    @OnClick(R.id.playPauseButton)
    protected void playPauseButtonClicked() {
        // The toggle follows the VideoView's actual state, not the button's label.
        if (mVideoView.isPlaying()) {
            mPresenter.pause();
        } else {
            mPresenter.play();
        }
    }

    @OnClick(R.id.previousButton)
    protected void previousButtonClicked() {
        mPresenter.playPrevious();
    }

    @OnClick(R.id.qualityButton)
    protected void qualityButtonClicked() {
        // The same dialog instance is reused, so the isAdded check keeps a second tap from showing
        // it while it is already shown.
        if (!mQualitySelectorDialog.isAdded()) {
            mQualitySelectorDialog.show(getFragmentManager(), QualitySelectorDialog.TAG);
        }
    }
    // endregion

    // region View interface
    @Override
    public void hideLoading() {
        ViewUtils.setViewGone(mLoadingProgress);
        ViewUtils.setViewVisible(mPlayPauseButton);
    }

    @Override
    public void hideNextButton() {
        ViewUtils.setViewGone(mNextButton);
    }

    @Override
    public void hidePreviousButton() {
        ViewUtils.setViewGone(mPreviousButton);
    }

    @Override
    public void onBackPressed() {
        getActivity().onBackPressed();
    }

    @Override
    public void pausePlayback() {
        if (mVideoView != null && mVideoView.isPlaying()) {
            mVideoView.pause();
        }
    }

    @Override
    public void seekTo(int msec) {
        if (mVideoView != null) {
            mVideoView.seekTo(msec);
        }
    }

    @Override
    public void setDuration() {
        // The seek bar works in milliseconds and the label in seconds; for example, 185000 ms
        // gives a max of 185000 and a label from formatDuration(185).
        int duration = mVideoView.getDuration();
        mSeekBar.setMax(duration);
        mTotalTime.setText(Utils.formatDuration(duration / 1000));
    }

    @Override
    public void setQualityItems(String[] items, int checkedItem) {
        mQualitySelectorDialog.setItems(items);
        mQualitySelectorDialog.setCheckedItem(checkedItem);
    }

    @Override
    public void setVideo(Video video) {
        mTitle.setText(video.getTitle());
        mArtistName.setText(video.getArtistName());

        // Progress readouts restart at zero for the new video until setDuration runs.
        mElapsedTime.setText(Utils.formatDuration(0));
        mSeekBar.setProgress(0);
        mTotalTime.setText(Utils.formatDuration(0));
    }

    @Override
    public void setVideoUrl(String url) {
        try {
            // On IllegalStateException the player is suspended and the path is set once more; a
            // second failure is not caught.
            mVideoView.setVideoPath(url);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            mVideoView.suspend();
            mVideoView.setVideoPath(url);
        }
    }

    @Override
    public void showLoading() {
        ViewUtils.setViewVisible(mLoadingProgress);
        ViewUtils.setViewInvisible(mPlayPauseButton);
    }

    @Override
    public void showNextButton(boolean enabled) {
        mNextButton.setEnabled(enabled);
        ViewUtils.setViewVisible(mNextButton);
    }

    @Override
    public void showPauseButton() {
        // Only the pause state enables the button; showPlayButton changes the label and
        // description but leaves enabled as it was.
        mPlayPauseButton.setEnabled(true);
        mPlayPauseButton.setText('b');
        mPlayPauseButton.setContentDescription(getString(R.string.pause));
    }

    @Override
    public void showPlayButton() {
        mPlayPauseButton.setText('a');
        mPlayPauseButton.setContentDescription(getString(R.string.play));
    }

    @Override
    public void showPreviousButton(boolean enabled) {
        mPreviousButton.setEnabled(enabled);
        ViewUtils.setViewVisible(mPreviousButton);
    }

    @Override
    public void startPlayback() {
        mVideoView.start();
    }

    @Override
    public void updateProgress() {
        // Reads progress only while playing. For example, a position of 65432 ms shows
        // formatDuration(65) and sets progress 65432.
        if (mVideoView.isPlaying()) {
            int currentPosition = mVideoView.getCurrentPosition();
            mElapsedTime.setText(Utils.formatDuration(currentPosition / 1000));
            mSeekBar.setProgress(currentPosition);
        }
    }
    // endregion

    // region listeners
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags seek; the setProgress calls from updateProgress report fromUser false
        // and so do not seek back into the video.
        if (fromUser) {
            mVideoView.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The bars stay visible while the thumb is dragged, and the countdown restarts on release.
        cancelSystemUiHide();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        hideSystemUiWithDelay();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return mClickDetector.onTouchEvent(event);
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            hideSystemUiWithDelay();
        } else {
            cancelSystemUiHide();
        }
    }
    // endregion

    private static class HideSystemUiHandler extends Handler {
        /**
         * A weak reference lets a pending delayed message outlive the fragment without keeping it
         * alive; once it is collected, the message does nothing.
         */
        private final WeakReference<VideoPlayerFragment> mFragment;

        private HideSystemUiHandler(VideoPlayerFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoPlayerFragment fragment = mFragment.get();
            if (fragment != null) {
                fragment.hideSystemUi();
            }
        }
    }
}
