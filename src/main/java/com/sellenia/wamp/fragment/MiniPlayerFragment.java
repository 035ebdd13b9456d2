/*
 * Shows a compact player bar with the current track, its progress and transport controls, and
 * keeps it in step with the audio player and the play queue. Views are bound in initView. Several
 * views are null-checked because a layout may leave them out, while play/pause, next, the progress
 * bar, title and artist are used without checks. Clicks go through onClick to the player, the
 * queue or navigation, and each is tagged for Localytics under the "Playbar" section. The fragment
 * is registered on the event bus only between onResume and onPause. onResume also reads the
 * current track, button states and position directly, since events posted while paused are not
 * received here.
 */
package com.sellenia.wamp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.cache.ArtworkCache;
import com.sellenia.wamp.core.EventBusImpl;
import com.sellenia.wamp.enums.MusicServiceState;
import com.sellenia.wamp.enums.RepeatMode;
import com.sellenia.wamp.event.MusicProgressUpdatedEvent;
import com.sellenia.wamp.event.MusicStateUpdatedEvent;
import com.sellenia.wamp.event.MusicTrackUpdatedEvent;
import com.sellenia.wamp.event.PlayQueueUpdatedEvent;
import com.sellenia.wamp.event.RepeatModeChangedEvent;
import com.sellenia.wamp.event.ShuffleModeChangedEvent;
import com.sellenia.wamp.factory.MusicFactory;
import com.sellenia.wamp.factory.NavigationFactory;
import com.sellenia.wamp.factory.PlayQueueFactory;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.util.ImageUtils;
import com.sellenia.wamp.widgets.FontTextView;

public class MiniPlayerFragment extends BaseFragment {

    private FontTextView previousButton;
    private FontTextView playPauseButton;
    private FontTextView nextButton;
    private FontTextView shuffleButton;
    private FontTextView repeatButton;
    private FontTextView playQueueButton;
    private ProgressBar progressBar;
    private ImageView artwork;
    private LinearLayout trackInfoContainer;
    private TextView trackTitle;
    private TextView trackArtist;
    /**
     * Pixel size taken from ArtworkCache once in onCreate and reused for every track image
     * request.
     */
    private int artworkSize;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        artworkSize = ArtworkCache.getInstance().getSize(R.dimen.mini_player_artwork_size);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mini_player, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }

    private void initView() {
        progressBar = (ProgressBar) getView().findViewById(R.id.progressBar);
        artwork = (ImageView) getView().findViewById(R.id.artwork);
        trackInfoContainer = (LinearLayout) getView().findViewById(R.id.trackInfoContainer);
        trackTitle = (TextView) getView().findViewById(R.id.trackTitle);
        trackArtist = (TextView) getView().findViewById(R.id.trackArtist);
        previousButton = (FontTextView) getView().findViewById(R.id.previousButton);
        playPauseButton = (FontTextView) getView().findViewById(R.id.playPauseButton);
        nextButton = (FontTextView) getView().findViewById(R.id.nextButton);
        shuffleButton = (FontTextView) getView().findViewById(R.id.shuffleButton);
        repeatButton = (FontTextView) getView().findViewById(R.id.repeatButton);
        playQueueButton = (FontTextView) getView().findViewById(R.id.playQueueButton);

        // These two views are wired without a null check, so every layout used here must contain
        // them.
        playPauseButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        if (artwork != null) {
            artwork.setOnClickListener(this);
        }

        if (trackInfoContainer != null) {
            trackInfoContainer.setOnClickListener(this);
        }

        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        if (playQueueButton != null) {
            // Starts disabled. updateButtons enables it once the queue has items, and nothing in
            // this fragment disables it again.
            playQueueButton.setEnabled(false);
            playQueueButton.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // Set before dispatch, so clicks passed on to BaseFragment are also attributed to the
        // playbar.
        LocalyticsService.getInstance().setCurrentSection("Playbar");

        if (v.equals(artwork) || v.equals(trackInfoContainer)) {
            // Now Playing opens only while a track is current, so tapping an empty bar does
            // nothing.
            if (MusicFactory.getAudioPlayer().getCurrentTrack() != null) {
                NavigationFactory.getInstance().showNowPlaying(getActivity());
            }
        } else if (v.equals(previousButton)) {
            // The skip attribute is recorded before the skip itself is requested.
            LocalyticsService.getInstance().addEventAttribute("Skip", "Source", "Playbar");
            MusicFactory.getAudioPlayer().playPrevious();
        } else if (v.equals(playPauseButton)) {
            MusicFactory.getAudioPlayer().togglePlayback();
        } else if (v.equals(nextButton)) {
            LocalyticsService.getInstance().addEventAttribute("Skip", "Source", "Playbar");
            MusicFactory.getAudioPlayer().playNext();
        } else if (v.equals(shuffleButton)) {
            // toggleShuffle returns the new state, which drives both the icon colour and the
            // analytics event without waiting for a ShuffleModeChangedEvent.
            boolean isShuffle = PlayQueueFactory.getInstance().toggleShuffle();
            setShuffleButton(isShuffle);
            LocalyticsService.getInstance().tagEventShuffle(isShuffle);
        } else if (v.equals(repeatButton)) {
            // cycleRepeat returns the mode now in effect; setRepeatButton also refreshes the next
            // button.
            RepeatMode repeatMode = PlayQueueFactory.getInstance().cycleRepeat();
            setRepeatButton(repeatMode);
            LocalyticsService.getInstance().tagEventRepeat(repeatMode);
        } else if (v.equals(playQueueButton)) {
            NavigationFactory.getInstance().showPlayQueue(getActivity());
        } else {
            super.onClick(v);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the register call in onResume, so these handlers never run while the
        // fragment is not resumed.
        EventBusImpl.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBusImpl.register(this);

        // Catches up after registering, because the track, buttons and position may have changed
        // while events were not being received.
        setCurrentTrack(MusicFactory.getAudioPlayer().getCurrentTrack());
        updateButtons();
        updateProgress();
    }

    public void onEventMainThread(MusicProgressUpdatedEvent musicProgressUpdatedEvent) {
        // The position is passed straight in, so it must share the scale of the max set from the
        // track duration.
        progressBar.setProgress(musicProgressUpdatedEvent.position);
    }

    public void onEventMainThread(MusicStateUpdatedEvent musicStateUpdatedEvent) {
        updateButtons();
    }

    public void onEventMainThread(MusicTrackUpdatedEvent musicTrackUpdatedEvent) {
        setCurrentTrack(musicTrackUpdatedEvent.track);
    }

    public void onEventMainThread(PlayQueueUpdatedEvent playQueueUpdatedEvent) {
        // A queue change can replace or remove the current track, so the track is read again from
        // the player and the buttons are refreshed.
        setCurrentTrack(MusicFactory.getAudioPlayer().getCurrentTrack());
        updateButtons();
    }

    public void onEventMainThread(RepeatModeChangedEvent repeatModeChangedEvent) {
        updateButtons();
    }

    public void onEventMainThread(ShuffleModeChangedEvent shuffleModeChangedEvent) {
        updateButtons();
    }

    private void setCurrentTrack(Track track) {
        if (track == null) {
            // With no track, progress resets to 0, both texts are blanked and the small album
            // placeholder is loaded if the artwork view exists.
            progressBar.setProgress(0);
            trackTitle.setText("");
            trackArtist.setText("");

            if (artwork != null) {
                ImageUtils.loadImageResource(R.drawable.album_placeholder_small)
                        .fit()
                        .into(artwork);
            }
        } else {
            // The duration is multiplied by 1000, so a duration of 215 gives a max of 215000, and
            // player positions are measured against that scale.
            progressBar.setMax(track.getDuration() * 1000);

            trackTitle.setText(track.getTitleAndVersion());
            trackArtist.setText(track.getArtist());

            if (artwork != null) {
                // The placeholder shows until the track image, requested at artworkSize, has
                // loaded.
                ImageUtils.loadTrackImage(track, artworkSize)
                        .fit()
                        .placeholder(R.drawable.album_placeholder_small)
                        .into(artwork);
            }
        }
    }

    private void updateProgress() {
        progressBar.setProgress(MusicFactory.getAudioPlayer().getCurrentPosition());
    }

    private void updateButtons() {
        // Only the PLAYING state gets the pause glyph and description; every other state gets the
        // play ones.
        if (MusicFactory.getAudioPlayer().getState() == MusicServiceState.PLAYING) {
            playPauseButton.setText('b');
            playPauseButton.setContentDescription(getString(R.string.pause));
        } else {
            playPauseButton.setText('a');
            playPauseButton.setContentDescription(getString(R.string.play));
        }

        if (previousButton != null) {
            // Previous and play/pause are enabled whenever the queue has any item, while next
            // depends on hasNext.
            previousButton.setEnabled(!PlayQueueFactory.getInstance().isEmpty());
        }

        playPauseButton.setEnabled(!PlayQueueFactory.getInstance().isEmpty());

        updateNextButton();

        if (shuffleButton != null) {
            setShuffleButton(PlayQueueFactory.getInstance().isShuffle());
        }

        if (repeatButton != null) {
            setRepeatButton(PlayQueueFactory.getInstance().getRepeat());
        }

        if (playQueueButton != null) {
            if (!PlayQueueFactory.getInstance().isEmpty()) {
                playQueueButton.setEnabled(true);
            }
        }
    }

    private void updateNextButton() {
        nextButton.setEnabled(PlayQueueFactory.getInstance().hasNext());
    }

    private void setRepeatButton(RepeatMode repeatMode) {
        // NONE and ALL share one glyph and differ only by colour, while SINGLE uses its own glyph
        // with the selected colour. A mode outside these three leaves the button unchanged.
        switch (repeatMode) {
            case NONE: {
                repeatButton.setContentDescription(getString(R.string.repeat_off));
                repeatButton.setText('Q');
                repeatButton.setTextColor(getResources().getColor(R.color.player_overlay_icon));
                break;
            }
            case ALL: {
                repeatButton.setContentDescription(getString(R.string.repeat_all));
                repeatButton.setText('Q');
                repeatButton.setTextColor(getResources().getColor(R.color.player_overlay_icon_selected));
                break;
            }
            case SINGLE: {
                repeatButton.setContentDescription(getString(R.string.repeat_single));
                repeatButton.setText(':');
                repeatButton.setTextColor(getResources().getColor(R.color.player_overlay_icon_selected));
                break;
            }
        }

        // The next button is recomputed after each repeat update, because the click path calls
        // this method directly rather than through updateButtons.
        updateNextButton();
    }

    private void setShuffleButton(boolean isShuffle) {
        // Shuffle keeps one glyph and shows its state only through colour and content description.
        if (isShuffle) {
            shuffleButton.setContentDescription(getString(R.string.shuffle_on));
            shuffleButton.setTextColor(getResources().getColor(R.color.player_overlay_icon_selected));
        } else {
            shuffleButton.setContentDescription(getString(R.string.shuffle_off));
            shuffleButton.setTextColor(getResources().getColor(R.color.player_overlay_icon));
        }
    }
}
