package com.sellenia.wamp.fragment.nowPlaying;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sellenia.wamp.R;
import com.sellenia.wamp.adapter.ArtworkViewPagerAdapter;
import com.sellenia.wamp.core.EventBusImpl;
import com.sellenia.wamp.enums.MusicServiceState;
import com.sellenia.wamp.event.MusicProgressUpdatedEvent;
import com.sellenia.wamp.event.MusicStateUpdatedEvent;
import com.sellenia.wamp.event.MusicTrackUpdatedEvent;
import com.sellenia.wamp.event.PlayQueueUpdatedEvent;
import com.sellenia.wamp.event.ShuffleModeChangedEvent;
import com.sellenia.wamp.factory.MusicFactory;
import com.sellenia.wamp.factory.PlayQueueFactory;
import com.sellenia.wamp.fragment.BaseFragment;
import com.sellenia.wamp.misc.Utils;
import com.sellenia.wamp.model.Track;
import com.sellenia.wamp.service.LocalyticsService;
import com.sellenia.wamp.widgets.FontTextView;

/**
 * Main part of Now Playing: a pager over the artworks of the play queue (swiping plays that
 * track), the seek bar with elapsed and total time, and previous, play/pause and next.
 * Player positions are in milliseconds, track durations in seconds.
 */
public class NowPlayingPlayerFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener {
    public static final String TAG = NowPlayingPlayerFragment.class.getSimpleName();

    private ViewPager artworkViewPager;
    private ArtworkViewPagerAdapter artworkAdapter;
    private SeekBar seekBar;
    private TextView elapsedTime;
    private TextView totalTime;
    private FontTextView previousButton;
    private FontTextView playPauseButton;
    private FontTextView nextButton;

    /**
     * While the user drags the seek bar, player progress does not move it.
     */
    private boolean isTrackingTouch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.now_playing_player, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
    }

    private void initView() {
        artworkViewPager = (ViewPager) getView().findViewById(R.id.artworkViewPager);
        seekBar = (SeekBar) getView().findViewById(R.id.seekBar);
        elapsedTime = (TextView) getView().findViewById(R.id.elapsedTime);
        totalTime = (TextView) getView().findViewById(R.id.totalTime);
        previousButton = (FontTextView) getView().findViewById(R.id.previousButton);
        playPauseButton = (FontTextView) getView().findViewById(R.id.playPauseButton);
        nextButton = (FontTextView) getView().findViewById(R.id.nextButton);

        // The artwork pages are children of this fragment.
        artworkAdapter = new ArtworkViewPagerAdapter(getChildFragmentManager());
        artworkViewPager.setAdapter(artworkAdapter);
        artworkViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Pages follow the queue order, so a page other than the current queue position
                // was swiped to by the user and its track is played.
                if (position != PlayQueueFactory.getInstance().getPosition()) {
                    LocalyticsService.getInstance().addEventAttribute("Skip", "Source", "Now Playing");
                    MusicFactory.getAudioPlayer().play(position);
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(this);
        previousButton.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBusImpl.register(this);

        // Events posted while unregistered were not received, so the queue, track, buttons and
        // position are read directly here.
        updateArtworkPager();
        setCurrentTrack(MusicFactory.getAudioPlayer().getCurrentTrack());
        updateButtons();
        setProgress(MusicFactory.getAudioPlayer().getCurrentPosition());
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBusImpl.unregister(this);
    }

    @Override
    public void onClick(View v) {
        LocalyticsService.getInstance().setCurrentSection("Now Playing");

        if (v.equals(previousButton)) {
            LocalyticsService.getInstance().addEventAttribute("Skip", "Source", "Now Playing");
            MusicFactory.getAudioPlayer().playPrevious();
        } else if (v.equals(playPauseButton)) {
            MusicFactory.getAudioPlayer().togglePlayback();
        } else if (v.equals(nextButton)) {
            LocalyticsService.getInstance().addEventAttribute("Skip", "Source", "Now Playing");
            MusicFactory.getAudioPlayer().playNext();
        } else {
            super.onClick(v);
        }
    }

    public void onEventMainThread(MusicProgressUpdatedEvent musicProgressUpdatedEvent) {
        if (!isTrackingTouch) {
            setProgress(musicProgressUpdatedEvent.position);
        }
    }

    public void onEventMainThread(MusicStateUpdatedEvent musicStateUpdatedEvent) {
        updateButtons();
    }

    public void onEventMainThread(MusicTrackUpdatedEvent musicTrackUpdatedEvent) {
        setCurrentTrack(musicTrackUpdatedEvent.track);
        updateButtons();
    }

    public void onEventMainThread(PlayQueueUpdatedEvent playQueueUpdatedEvent) {
        updateArtworkPager();
        setCurrentTrack(MusicFactory.getAudioPlayer().getCurrentTrack());
        updateButtons();
    }

    public void onEventMainThread(ShuffleModeChangedEvent shuffleModeChangedEvent) {
        // Shuffling reorders the queue, so every artwork page is rebuilt.
        updateArtworkPager();
        updateButtons();
    }

    // SeekBar.OnSeekBarChangeListener
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            elapsedTime.setText(Utils.formatDuration(progress / 1000));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isTrackingTouch = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        isTrackingTouch = false;
        MusicFactory.getAudioPlayer().seekTo(seekBar.getProgress());
    }

    /**
     * Called by the host activity when the repeat mode changed: with repeat on, the last track has
     * a next one.
     */
    public void updateNextButton() {
        nextButton.setEnabled(PlayQueueFactory.getInstance().hasNext());
    }

    private void updateArtworkPager() {
        artworkAdapter.setCount(PlayQueueFactory.getInstance().getCount());
        showCurrentArtwork();
    }

    private void showCurrentArtwork() {
        int position = PlayQueueFactory.getInstance().getPosition();

        if (position >= 0 && position < artworkAdapter.getCount() && position != artworkViewPager.getCurrentItem()) {
            artworkViewPager.setCurrentItem(position, false);
        }
    }

    private void setCurrentTrack(Track track) {
        // With no track, the progress and times are reset.
        if (track == null) {
            seekBar.setMax(0);
            totalTime.setText(Utils.formatDuration(0));
            setProgress(0);
        } else {
            // The duration is in seconds and the positions in ms, e.g. 215 gives a max of 215000.
            seekBar.setMax(track.getDuration() * 1000);
            totalTime.setText(Utils.formatDuration(track.getDuration()));
            showCurrentArtwork();
        }
    }

    private void setProgress(int position) {
        seekBar.setProgress(position);
        elapsedTime.setText(Utils.formatDuration(position / 1000));
    }

    private void updateButtons() {
        if (MusicFactory.getAudioPlayer().getState() == MusicServiceState.PLAYING) {
            playPauseButton.setText('b');
            playPauseButton.setContentDescription(getString(R.string.pause));
        } else {
            playPauseButton.setText('a');
            playPauseButton.setContentDescription(getString(R.string.play));
        }

        boolean isEmpty = PlayQueueFactory.getInstance().isEmpty();
        previousButton.setEnabled(!isEmpty);
        playPauseButton.setEnabled(!isEmpty);

        updateNextButton();
    }
}
